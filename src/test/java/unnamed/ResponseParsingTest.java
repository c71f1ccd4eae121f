/*
 * Checks that TaskResponseParser turns SOAP replies, read from classpath resources under /soap/,
 * into task groups and tasks. It also checks that a fault reply keeps its code, message and detail
 * tree, and that SoapObjectMapper writes and reads annotated DTOs. readBody is the shared entry:
 * it runs the envelope's response reader over a resource and returns bodyIn, which each test casts
 * to SoapObject or SoapFault. The mapper tests build SoapObjects by hand instead, and the last
 * test checks ValueDescription equality inside a set.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.pelbefen.parser.mapper.SoapDeserialize;
import com.pelbefen.parser.mapper.SoapField;
import com.pelbefen.parser.mapper.SoapObjectMapper;
import com.pelbefen.parser.mapper.SoapSerialize;
import com.pelbefen.tasks.entity.ActionArgumentInfo;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.DetailInfo;
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.entity.TaskGroupInfo;
import com.pelbefen.tasks.entity.ValidateFieldResultDTO;
import com.pelbefen.tasks.entity.WorkflowLogEvent;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;
import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;

/** SOAP replies, read by the SOAP client, turned into the app's entities by its parsers. */
public class ResponseParsingTest {

    /**
     * Uses readResponse, the same call HttpTransport makes on an HTTP reply, so a fault reply
     * lands in bodyIn as a SoapFault instead of being thrown.
     */
    private static Object readBody(String name) throws Exception {
        SoapSerializationEnvelope envelope = new SoapSerializationEnvelope(110);
        // getResourceAsStream gives null for a name not on the classpath; try-with-resources then
        // skips close, and readResponse receives the null.
        try (InputStream in = ResponseParsingTest.class.getResourceAsStream("/soap/" + name)) {
            envelope.readResponse(in);
        }
        return envelope.bodyIn;
    }

    @Test
    public void taskGroupsBecomeGroupsWithTheirTasks() throws Exception {
        // The cast assumes a normal reply; a fault in bodyIn would fail here with
        // ClassCastException.
        List<TaskGroupInfo> groups = TaskResponseParser.parseTaskGroupsResult((SoapObject) readBody("GetTaskGroupsResponse.xml"));

        assertEquals("a group without tasks is dropped", 1, groups.size());
        TaskGroupInfo group = groups.get(0);
        assertEquals("Supplier invoices", group.label);
        assertEquals("INV", group.getGroupId().get(0).value);
        assertEquals(2, group.getTaskInfoList().size());
        assertEquals("Invoice 1001", group.getTaskInfoList().get(0).label);
        // getTaskId() is a list of entries, so index 1 is the second entry of the first task's id.
        assertEquals("AP", group.getTaskInfoList().get(0).getTaskId().get(1).value);
        // Path: first task, its first info-data list, then that list's first DisplayData item; the
        // amount is compared as the text "1250.50", not as a number.
        DisplayData amount = group.getTaskInfoList().get(0).getTaskInfoDataList().get(0).getItems().get(0);
        assertEquals("1250.50", amount.value);
    }

    @Test
    public void taskBecomesTaskWithDetailsActionsLogAndDocuments() throws Exception {
        Task task = TaskResponseParser.parseTaskResult((SoapObject) readBody("GetTaskResponse.xml"));

        assertEquals("Invoice 1001", task.label);
        assertEquals("Nordic Paper & Co", task.getTaskInfoDataList().get(0).getItems().get(0).value);
        assertEquals("a blank item is dropped", 1, task.getTaskHeaderDataList().get(0).getItems().size());

        DetailInfo detail = task.getDetailList().get(0);
        assertEquals("L1", detail.getDetailId().get(0).value);
        // Editability is checked at two levels, the detail line and a DisplayData field inside it,
        // which also carries triggerValidation.
        assertTrue(detail.editable);
        DisplayData costCentre = detail.getDetailDataList().get(0).getItems().get(0);
        assertTrue(costCentre.editable);
        assertTrue(costCentre.triggerValidation);
        assertEquals("50", detail.getSubDetailList().get(0).getSubDetailDataList().get(0).getItems().get(0).value);

        ActionInfo approve = task.getActions().get(0);
        assertEquals("APPROVE", approve.getActionId().get(0).value);
        List<ActionArgumentInfo> arguments = approve.getActionArgumentList();
        // Arguments keep the reply's order: the first is a mandatory text argument with maxLength
        // 40, and the second a single-choice list whose two choices come through getValueList.
        assertEquals(ActionArgumentInfo.ARGUMENT_KIND_TEXT, arguments.get(0).argumentKind);
        assertTrue(arguments.get(0).mandatory);
        assertEquals(40, arguments.get(0).maxLength);
        assertEquals(ActionArgumentInfo.ARGUMENT_KIND_SINGLECHOICELIST, arguments.get(1).argumentKind);
        assertEquals(2, arguments.get(1).getValueList().size());
        assertEquals("anna", arguments.get(1).getValueList().get(1).value);

        List<WorkflowLogEvent> log = task.getWorkflowLogEvent();
        assertEquals("an event with an unreadable time is dropped", 1, log.size());
        assertEquals("ben", log.get(0).userId);
        assertEquals("Task created", log.get(0).eventFriendlyText);
        // The expected Date is built through AppUtils.dateTimeFormat rather than as a fixed
        // instant, so the check follows that format's time zone.
        assertEquals(AppUtils.dateTimeFormat.parse("2026-12-01T09:30:00"), log.get(0).timeStamp);

        assertEquals("D1", task.attachedDocumentsInfo.primaryDocumentId);
        assertEquals(586, task.attachedDocumentsInfo.getDocuments().get(0).dataSize);
    }

    @Test
    public void faultKeepsItsCodeAndDetail() throws Exception {
        // The fault arrives as bodyIn rather than being thrown, even though SoapFault extends
        // IOException.
        SoapFault fault = (SoapFault) readBody("LicenceFault.xml");

        // The code keeps its prefix as written; getMessage returns the fault string.
        assertEquals("s.GeneralError", fault.faultCode);
        assertEquals("No licence", fault.getMessage());
        String ns = "http://www.coda.com/efinance/schemas/common";
        // getElement takes a namespace and a name: the empty namespace for detail, and ns for the
        // nested Reason and Text.
        Node detail = fault.detail.getElement("", "detail");
        Element text = detail.getElement(ns, "Reason").getElement(ns, "Text");
        assertEquals("LICENSING_NO_LICENCE_AVAILABLE", text.getAttributeValue(null, "code"));
    }

    /** A DTO of the kind the mapper writes and reads. */
    public static class ArgumentDTO {
        /**
         * Each mapped field names its element in SoapField and carries both direction markers;
         * String, Boolean, List<String> and Long cover one kind each.
         */
        @SoapField("Name") @SoapSerialize @SoapDeserialize
        public String name;
        @SoapField("Flag") @SoapSerialize @SoapDeserialize
        public Boolean flag;
        @SoapField("Values") @SoapSerialize @SoapDeserialize
        public List<String> values = new ArrayList<>();
        @SoapField("Count") @SoapSerialize @SoapDeserialize
        public Long count;
        /**
         * It carries none of the mapper annotations, and no assertion below looks at it.
         */
        public String notMapped = "kept";
    }

    @Test
    public void mapperWritesAndReadsADto() throws Exception {
        SoapObjectMapper mapper = new SoapObjectMapper();
        ArgumentDTO dto = new ArgumentDTO();
        dto.name = "Cost centre";
        dto.flag = true;
        dto.values = Arrays.asList("CC1", "CC2");
        dto.count = 7L;

        SoapObject written = mapper.serialize(new SoapObject("urn:tasks", "Argument"), dto, ArgumentDTO.class);
        // getPropertyAsString calls toString on the stored value, so these pass whether the mapper
        // stores Boolean and Long objects or their text.
        assertEquals("Cost centre", written.getPropertyAsString("Name"));
        assertEquals("true", written.getPropertyAsString("Flag"));
        assertEquals("7", written.getPropertyAsString("Count"));

        // Reading back what was just written checks the whole round trip, including the list,
        // which the written side does not assert on.
        ArgumentDTO read = mapper.deserialize(written, ArgumentDTO.class);
        assertEquals("Cost centre", read.name);
        assertEquals(Boolean.TRUE, read.flag);
        assertEquals(Arrays.asList("CC1", "CC2"), read.values);
        assertEquals(Long.valueOf(7), read.count);
    }

    @Test
    public void mapperReadsAValidationResult() throws Exception {
        // addSoapObject files each child under its own element name, so the tree is
        // ValidateFieldResult{Success, Detail{Label, Items{DisplayData{ElementName, Value}}}}.
        SoapObject detail = new SoapObject("urn:tasks", "Detail");
        detail.addProperty("Label", "Coding");
        SoapObject items = new SoapObject("urn:tasks", "Items");
        SoapObject field = new SoapObject("urn:tasks", "DisplayData");
        field.addProperty("ElementName", "CostCentre");
        field.addProperty("Value", "CC002");
        items.addSoapObject(field);
        detail.addSoapObject(items);
        SoapObject result = new SoapObject("urn:tasks", "ValidateFieldResult");
        // Success is given as the text "true", so the mapper must turn text into the boolean
        // checked below.
        result.addProperty("Success", "true");
        result.addSoapObject(detail);

        ValidateFieldResultDTO dto = new SoapObjectMapper().deserialize(result, ValidateFieldResultDTO.class);

        assertTrue(dto.success);
        assertEquals("Coding", dto.detail.label);
        assertEquals("CC002", dto.detail.getItems().get(0).value);
        // The reply has neither an Errors nor a TaskId element, so these check the values left
        // when they are absent: an empty errors list and a non-null taskId.
        assertTrue(dto.errors.isEmpty());
        assertFalse(dto.taskId == null);
    }

    @Test
    public void equalValueDescriptionsAreOneInASet() {
        // Two instances with the same code and description must agree in equals and hashCode, or
        // the set would hold 2.
        assertEquals(1, new HashSet<>(Arrays.asList(new ValueDescription("CC007", "Cost centre 7"),
                new ValueDescription("CC007", "Cost centre 7"))).size());
    }
}
