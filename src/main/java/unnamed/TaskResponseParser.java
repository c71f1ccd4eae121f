/*
 * Turns SOAP responses for task groups, a single task, documents, action argument values, action
 * results and the environment into entity objects. Each public entry method takes its named result
 * property from the response and hands it to a private builder, which walks child objects by index
 * and calls smaller builders down to server ids and display data. Most builders catch runtime
 * failures, log them and return null, and list builders skip elements that come back null, so one
 * malformed element usually disappears instead of failing the whole response. Most list builders
 * return an empty list rather than null when their container is null.
 */
package unnamed;

import com.pelbefen.parser.CommonParser;
import com.pelbefen.tasks.entity.ActionArgumentInfo;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.AttachedDocumentsInfo;
import com.pelbefen.tasks.entity.DetailInfo;
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.DocumentInfo;
import com.pelbefen.tasks.entity.Environment;
import com.pelbefen.tasks.entity.ProcessedActionResponse;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.SubDetailInfo;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.entity.TaskGroupInfo;
import com.pelbefen.tasks.entity.TaskInfo;
import com.pelbefen.tasks.entity.User;
import com.pelbefen.tasks.entity.WorkflowLogEvent;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;

public class TaskResponseParser extends CommonParser
{
	/**
	 * Drops groups that are null or have no tasks, so each returned group holds at least one task;
	 * a null result property gives an empty list. The response object itself must be non-null.
	 */
	public static List<TaskGroupInfo> parseTaskGroupsResult(SoapObject aSoapObject)
	{
		SoapObject taskGroups = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("GetTaskGroupsResult", null));
		List<TaskGroupInfo> result = new ArrayList<TaskGroupInfo>();
		if (taskGroups != null)
		{
			int length = taskGroups.getPropertyCount();
			for (int i = 0; i < length; i++)
			{
				TaskGroupInfo t = parseTaskGroupInfo((SoapObject) taskGroups.getProperty(i));
				// For example a group with a label and ids but an empty task list is parsed, then
				// left out here.
				if (t != null && t.getTaskInfoList().size() > 0) result.add(t);
			}
		}
		return result;
	}
	
	/**
	 * A null header ends as null: parseFullTask catches the failure and returns no task.
	 */
	public static Task parseTaskResult(SoapObject aSoapObject)
	{
		SoapObject taskHeader = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("GetTaskResult", null));
		return parseFullTask(taskHeader);
	}
	
	/**
	 * A null or property-less header yields null.
	 */
	public static DocumentInfo parseDocumentResult(SoapObject aSoapObject, boolean thumb)
	{
		SoapObject documentHeader = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("GetDocumentResult", null));
		return parseDocumentContent(documentHeader, thumb);
	}
	
	/**
	 * A null values object yields an empty list.
	 */
	public static List<ActionArgumentValue> parseArgumentValuesResult(SoapObject aSoapObject)
	{
		SoapObject argumentsHeader = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("GetActionArgumentValuesResult", null));
		return parseActionArgumentValues(argumentsHeader);
	}
	
	/**
	 * Picks the result tag by presence: a ProcessTaskActionResult property means an executed
	 * action, anything else is read as SaveTaskResult.
	 */
	public static ProcessedActionResponse parseActionResponse(SoapObject aSoapObject)
	{
		boolean executeTask = aSoapObject.hasProperty("ProcessTaskActionResult");
		String resultTag = executeTask ? "ProcessTaskActionResult" : "SaveTaskResult";
		SoapObject resultHeader = (SoapObject) checkNullSoapObject(aSoapObject.getProperty(resultTag, null));
		return parseProcessedResponse(resultHeader);
	}

	public static Environment parseEnvironmentResult(SoapObject aSoapObject)
	{
		SoapObject systemHeader = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("GetEnvironmentResult", null));
		return parseEnvironment(systemHeader);
	}
	
	/**
	 * Returns null when the group is blank or parsing fails; blank means no ids, a label that
	 * trims to nothing and no parsed tasks.
	 */
	private static TaskGroupInfo parseTaskGroupInfo(SoapObject aSoapObject)
	{
		TaskGroupInfo result = null;
		try
		{
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			SoapObject s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("GroupId",null));
			List<ServerId> groupId = new ArrayList<ServerId>();
			if(s != null)
			{
				groupId = parseServerIds(s);
			}
			// This lookup passes no default, so a missing or null task list ends in a
			// RuntimeException, which the catch below turns into a null group.
			s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("TaskInfoList"));
			int length = s.getPropertyCount();
			List<TaskInfo> taskInfoList = new ArrayList<TaskInfo>();
			TaskInfo tif;
			for (int i = 0; i < length; i++)
			{
				tif = parseTaskInfo((SoapObject) s.getProperty(i));
				if(tif != null) taskInfoList.add(tif);
			}
			// For example an empty id list, a label of two spaces and no tasks sum to 0+0+0, so no
			// group is built.
			if(groupId.size() + label.trim().length() + taskInfoList.size() != 0)
			{
				result = new TaskGroupInfo(groupId, label);
				result.setTaskInfoDataList(taskInfoList);
			}
		}
		catch (RuntimeException ex)
		{
			DebugLog.logDebug("CommonParser", ex.toString());
		}
		return result;
	}

	/**
	 * Reads only label, TaskId and TaskInfoDataList, which lets parseFullTask reuse it on the full
	 * task header.
	 */
	private static TaskInfo parseTaskInfo(SoapObject aSoapObject)
	{
		TaskInfo result = null;
		try
		{
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			List<ServerId> taskId = new ArrayList<ServerId>();
			SoapObject s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("TaskId", null));
			if (s != null)
			{
				taskId = parseServerIds(s);
			}
			s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("TaskInfoDataList", null));
			List<DisplayDataGroup> groupList = parseDisplayGroups(s);
			// Same blank test as for groups: a task with no data groups, a blank label and no ids
			// gives null.
			if(groupList.size() + label.trim().length() + taskId.size() != 0)
			{
				result = new TaskInfo(label, taskId);
				result.setTaskInfoDataList(groupList);
			}
		}
		catch (RuntimeException ex)
		{
			DebugLog.logDebug("CommonParser", ex.toString());
		}
		return result;
	}

	/**
	 * A task is returned only when the summary part parses; the sections below are still read
	 * first, and any runtime failure among them that escapes its own builder makes the whole task
	 * null.
	 */
	private static Task parseFullTask(SoapObject aSoapObject)
	{
		Task task = null;
		try
		{
			TaskInfo taskInfo = parseTaskInfo(aSoapObject);
			SoapObject s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("TaskHeaderDataList",null));
			List<DisplayDataGroup> headerDataList = parseDisplayGroups(s);
			s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("RelatedInfo", null));
			List<DisplayDataGroup> relatedInfo = parseDisplayGroups(s);
			s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("DetailList", null));
			List<DetailInfo> details = parseDetails(s);
			s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("Actions", null));
			List<ActionInfo> actions = parseActions(s);
			// When s is null, parseWorkflowLog throws inside its own try and answers with an empty
			// list after logging.
			s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("WorkflowLog", null));
			List<WorkflowLogEvent> log = parseWorkflowLog(s);
			// Unlike the list sections, attachments stay null when s is null.
			s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("AttachedDocumentsInfo", null));
			AttachedDocumentsInfo attachmentsInfo = parseAttachedDocuments(s);
			if (taskInfo != null)
			{
				task = new Task(taskInfo, headerDataList, relatedInfo, details, actions, log, attachmentsInfo);
			}
		}
		catch (RuntimeException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return task;
	}

	/**
	 * A null argument is not checked first: the count call throws inside the try and the caller
	 * gets an empty list. A failure partway through keeps the events read so far.
	 */
	private static List<WorkflowLogEvent> parseWorkflowLog(SoapObject aSoapObject)
	{
		List<WorkflowLogEvent> workflowEvents = new ArrayList<WorkflowLogEvent>();
		try
		{
			int length = aSoapObject.getPropertyCount();
			for (int i = 0; i < length ; i++)
			{
				WorkflowLogEvent event = parseWorkflowLogEvent((SoapObject) aSoapObject.getProperty(i));
				if(event != null) workflowEvents.add(event);
			}
		}
		catch (RuntimeException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return workflowEvents;
	}

	/**
	 * Fields are read outside the try, so a runtime failure here ends parseWorkflowLog's loop;
	 * only a timestamp that dateTimeFormat cannot parse, such as an empty one, is handled here and
	 * yields null.
	 */
	private static WorkflowLogEvent parseWorkflowLogEvent(SoapObject aSoapObject)
	{
		WorkflowLogEvent event = null;
		String timeStamp = parseAnyType(aSoapObject.getPropertyAsString("TimeStamp", ""));
		String typeString = parseAnyType(aSoapObject.getPropertyAsString("EventType", ""));
		String userId = parseAnyType(aSoapObject.getPropertyAsString("UserId", ""));
		String userComment = parseAnyType(aSoapObject.getPropertyAsString("UserComment", ""));
		String eventFriendlyText = parseAnyType(aSoapObject.getPropertyAsString("EventFriendlyText", ""));
		try
		{
			event = new WorkflowLogEvent(AppUtils.dateTimeFormat.parse(timeStamp), typeString, userId, userComment, eventFriendlyText);
		}
		catch (ParseException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return event;
	}
	
	/**
	 * A null object gives null, not an empty holder; with an object but no Documents the holder
	 * carries an empty list.
	 */
	private static AttachedDocumentsInfo parseAttachedDocuments(SoapObject aSoapObject)
	{
		AttachedDocumentsInfo result = null;
		if(aSoapObject != null)
		{
			String primaryDocumentId = parseAnyType(aSoapObject.getPropertyAsString("PrimaryDocumentId",""));
			List<DocumentInfo> documentInfos = new ArrayList<DocumentInfo>();
			SoapObject s = (SoapObject)checkNullSoapObject(aSoapObject.getProperty("Documents", null));
			if(s != null)
			{
			int length = s.getPropertyCount();
			DocumentInfo documentInfo;
			for(int i=0; i<length; i++)
			{
				documentInfo = parseDocumentInfo((SoapObject)s.getProperty(i));
				if(documentInfo != null) documentInfos.add(documentInfo);
			}
			}
			result = new AttachedDocumentsInfo(primaryDocumentId, documentInfos);
		}
		return result;
	}
	
	/**
	 * An element without properties counts as no document. The content argument is the empty
	 * string here; parseDocumentContent is the builder that fills it.
	 */
	private static DocumentInfo parseDocumentInfo(SoapObject aSoapObject)
	{
		DocumentInfo info = null;
		if(aSoapObject.getPropertyCount() > 0)
		{
			String docId = parseAnyType(aSoapObject.getPropertyAsString("DocumentId", ""));
			String mimeType = parseAnyType(aSoapObject.getPropertyAsString("MimeType", ""));
			// A non-numeric DataSize throws NumberFormatException, which neither this method nor
			// parseAttachedDocuments catches; it reaches parseFullTask or parseDetailInfo, whose
			// catch then makes the whole task or detail null.
			int dataSize = Integer.parseInt(parseAnyType(aSoapObject.getPropertyAsString("DataSize", "0")));
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			boolean hasThumbnail = Boolean.parseBoolean(parseAnyType(aSoapObject.getPropertyAsString("HasThumbnail", "false")));
			info = new DocumentInfo(docId, mimeType, dataSize, label, hasThumbnail, "");
		}
		return info;
	}
	
	/**
	 * Null input gives an empty list; groups that parse to null are skipped, so the list never
	 * holds null.
	 */
	private static List<DisplayDataGroup> parseDisplayGroups(SoapObject aSoapObject)
	{
		List<DisplayDataGroup> groupsList = new ArrayList<DisplayDataGroup>();
		if(aSoapObject != null)
		{
			int length = aSoapObject.getPropertyCount();
			DisplayDataGroup ddg;
			for(int i=0; i<length; i++)
			{
				ddg = parseDisplayGroup((SoapObject) aSoapObject.getProperty(i));
				if(ddg != null) groupsList.add(ddg);
			}
		}
		return groupsList;
	}
	
	/**
	 * Same shape as parseDisplayGroups: an empty list for null input, null details skipped.
	 */
	private static List<DetailInfo> parseDetails(SoapObject aSoapObject)
	{
		List<DetailInfo> detailsList = new ArrayList<DetailInfo>();
		if(aSoapObject != null)
		{
			int length = aSoapObject.getPropertyCount();
			DetailInfo detailInfo;
			for(int i=0; i<length; i++)
			{
				detailInfo = parseDetailInfo((SoapObject)aSoapObject.getProperty(i));
				if(detailInfo != null) detailsList.add(detailInfo);
			}
		}
		return detailsList;
	}
	
	/**
	 * Label and lists may be empty, but a detail with no server id is dropped; parseServerIds
	 * turns a null DetailId into an empty list, so a missing id gives null here.
	 */
	private static DetailInfo parseDetailInfo(SoapObject aSoapObject)
	{
		DetailInfo result = null;
		try
		{
		String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
		List<ServerId> detailId = parseServerIds((SoapObject) checkNullSoapObject(aSoapObject.getProperty("DetailId",null)));
		List<DisplayDataGroup> detailDataList = parseDisplayGroups((SoapObject) checkNullSoapObject(aSoapObject.getProperty("DetailDataList", null)));
		List<SubDetailInfo> subDetailList = parseSubDetails((SoapObject) checkNullSoapObject(aSoapObject.getProperty("SubDetailList", null)));
		List<WorkflowLogEvent> detailLog = parseWorkflowLog((SoapObject) checkNullSoapObject(aSoapObject.getProperty("WorkflowLog", null)));
		AttachedDocumentsInfo attachmentsInfo = parseAttachedDocuments((SoapObject) checkNullSoapObject(aSoapObject.getProperty("AttachedDocumentsInfo", null)));
		boolean editable = Boolean.parseBoolean(parseAnyType(aSoapObject.getPropertyAsString("Editable", "false")));
		if(detailId.size() != 0) result = new DetailInfo(label, detailId, subDetailList, detailDataList, detailLog, attachmentsInfo, editable);
		}
		catch(RuntimeException ex)
		{
			DebugLog.logDebug("CommonParser", ex.toString());
		}
		return result;
	}
	
	/**
	 * An empty list for null input; sub-details that fail to parse are skipped.
	 */
	private static List<SubDetailInfo> parseSubDetails(SoapObject aSoapObject)
	{
		List<SubDetailInfo> subdetailsList = new ArrayList<SubDetailInfo>();
		if(aSoapObject != null)
		{
			int length = aSoapObject.getPropertyCount();
			SubDetailInfo subDetailInfo;
			for(int i=0; i<length; i++)
			{
				subDetailInfo = parseSubDetailInfo((SoapObject)aSoapObject.getProperty(i));
				if(subDetailInfo != null) subdetailsList.add(subDetailInfo);
			}
		}
		return subdetailsList;
	}
	
	/**
	 * No blank check here: a sub-detail is built even when label, ids and data are all empty, and
	 * null comes only from a runtime failure.
	 */
	private static SubDetailInfo parseSubDetailInfo(SoapObject aSoapObject)
	{
		SubDetailInfo result = null;
		try
		{
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			List<ServerId> detailId = parseServerIds((SoapObject) checkNullSoapObject(aSoapObject.getProperty("DetailId",null)));
			List<DisplayDataGroup> detailDataList = parseDisplayGroups((SoapObject) checkNullSoapObject(aSoapObject.getProperty("SubDetailDataList", null)));
			result = new SubDetailInfo(label, detailId, detailDataList);
		}
		catch(RuntimeException ex)
		{
			DebugLog.logDebug("CommonParser", ex.toString());
		}
		return result;
	}
	
	/**
	 * An empty list for null input; actions that fail to parse are skipped, keeping the others.
	 */
	private static List<ActionInfo> parseActions(SoapObject aSoapObject)
	{
		List<ActionInfo> actions = new ArrayList<ActionInfo>();
		if(aSoapObject != null)
		{
			ActionInfo actionInfo;
			int length = aSoapObject.getPropertyCount();
			for(int i=0; i<length; i++)
			{
				actionInfo = parseActionInfo((SoapObject)aSoapObject.getProperty(i));
				if(actionInfo != null) actions.add(actionInfo);
			}
		}
		return actions;
	}
	
	/**
	 * Any runtime failure in these reads drops the whole action; its argument list has already
	 * skipped its own failed entries.
	 */
	private static ActionInfo parseActionInfo(SoapObject aSoapObject)
	{
		ActionInfo result = null;
		try
		{
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			List<ServerId> actionId = parseServerIds((SoapObject) checkNullSoapObject(aSoapObject.getProperty("ActionId",null)));
			int actionType = ActionInfo.parseActionType(parseAnyType(aSoapObject.getPropertyAsString("ActionType", "")));
			List<ActionArgumentInfo> actionArgumentList = parseActionArguments((SoapObject) checkNullSoapObject(aSoapObject.getProperty("ActionArgumentList", null)));
			result = new ActionInfo(label, actionId, actionType, actionArgumentList);
		}
		catch(RuntimeException ex)
		{
			DebugLog.logDebug("CommonParser", ex.toString());
		}
		return result;
	}
	
	/**
	 * An empty list for null input; arguments that fail to parse are skipped.
	 */
	private static List<ActionArgumentInfo> parseActionArguments(SoapObject aSoapObject)
	{
		List<ActionArgumentInfo> arguments = new ArrayList<ActionArgumentInfo>();
		if(aSoapObject != null)
		{
			ActionArgumentInfo argument;
			int length = aSoapObject.getPropertyCount();
			for(int i=0; i<length; i++)
			{
				argument = parseActionArgumentInfo((SoapObject)aSoapObject.getProperty(i));
				if(argument != null) arguments.add(argument);
			}
		}
		return arguments;
	}
	
	/**
	 * Built without an emptiness test. A MaxLength that is not an integer string throws
	 * NumberFormatException, caught below, so the argument is dropped rather than given a length.
	 */
	private static ActionArgumentInfo parseActionArgumentInfo(SoapObject aSoapObject)
	{
		ActionArgumentInfo result = null;
		try
		{
			List<ServerId> actionArgumentId = parseServerIds((SoapObject) checkNullSoapObject(aSoapObject.getProperty("ActionArgumentId",null)));
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			int argumentKind = ActionArgumentInfo.parseArgumentKind(parseAnyType(aSoapObject.getPropertyAsString("ArgumentKind", "")));
			List<ActionArgumentValue> values = parseActionArgumentValues((SoapObject) checkNullSoapObject(aSoapObject.getProperty("ValueList", null)));
			boolean mandatory = Boolean.parseBoolean(parseAnyType(aSoapObject.getPropertyAsString("Mandatory", "false")));
			String defaultValue = parseAnyType(aSoapObject.getPropertyAsString("DefaultValue", ""));
			int maxLength = Integer.parseInt(parseAnyType(aSoapObject.getPropertyAsString("MaxLength", "0")));
			result = new ActionArgumentInfo(actionArgumentId, label, argumentKind, values, mandatory, defaultValue, maxLength);
		}
		catch(RuntimeException ex)
		{
			DebugLog.logDebug("CommonParser", ex.toString());
		}
		return result;
	}
	
	/**
	 * Shared by parseActionArgumentInfo and the public values result; null input gives an empty
	 * list.
	 */
	private static List<ActionArgumentValue> parseActionArgumentValues(SoapObject aSoapObject)
	{
		List<ActionArgumentValue> values = new ArrayList<ActionArgumentValue>();
		if(aSoapObject != null)
		{
			ActionArgumentValue value;
			int length = aSoapObject.getPropertyCount();
			for(int i=0; i<length; i++)
			{
				value = parseActionArgumentValue((SoapObject)aSoapObject.getProperty(i));
				if(value != null) values.add(value);
			}
		}
		return values;
	}
	
	/**
	 * Always built unless a read fails; an empty label and value are allowed.
	 */
	private static ActionArgumentValue parseActionArgumentValue(SoapObject aSoapObject)
	{
		ActionArgumentValue result = null;
		try
		{
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			String value = parseAnyType(aSoapObject.getPropertyAsString("Value", ""));
			int valueKind =  ActionArgumentValue.parseValueKind(parseAnyType(aSoapObject.getPropertyAsString("ValueKind", "")));
			result = new ActionArgumentValue(label, value, valueKind);
		}
		catch(RuntimeException ex)
		{
			DebugLog.logDebug("CommonParser", ex.toString());
		}
		return result;
	}
	
	/**
	 * The list is created before any read, so the result is never null: a null object gives an
	 * empty list, and a failure partway keeps the ids parsed so far.
	 */
	private static List<ServerId> parseServerIds(SoapObject aSoapObject)
	{
		List<ServerId> result = null;
		try
		{
			result = new ArrayList<ServerId>();
			if (aSoapObject != null)
			{
				int length = aSoapObject.getPropertyCount();
				for (int i = 0; i < length; i++)
				{
					ServerId id = parseServerId((SoapObject) aSoapObject.getProperty(i));
					if(id != null) result.add(id);
				}
			}
		}
		catch (RuntimeException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return result;
	}
	
	/**
	 * An id needs a non-blank name or value: name " " and value "" trim to 0+0 and give null.
	 */
	private static ServerId parseServerId(SoapObject aSoapObject)
	{
		ServerId id = null;
		try
		{
			String name = "";
			String value = "";
			if(aSoapObject != null)
			{
			name = parseAnyType(aSoapObject.getPropertyAsString("Name",""));
			value = parseAnyType(aSoapObject.getPropertyAsString("Value",""));
			}
			if(name.trim().length() + value.trim().length() != 0) id = new ServerId(name, value);
		}
		catch (RuntimeException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return id;
	}

	/**
	 * Items and Children are both read as display data; each null entry is skipped, and the group
	 * is null when nothing is left and the label is blank.
	 */
	private static DisplayDataGroup parseDisplayGroup(SoapObject aSoapObject)
	{
		DisplayDataGroup ddg = null;
		try
		{
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			SoapObject s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("Items", null));
			List<DisplayData> items = new ArrayList<DisplayData>();
			DisplayData dd;
			if(s != null)
			{
				int length = s.getPropertyCount();
				for (int i = 0; i < length; i++)
				{
					dd = parseDisplayData((SoapObject) s.getProperty(i));
					if(dd != null) items.add(dd);
				}
			}
			s = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("Children", null));
			List<DisplayData> children = new ArrayList<DisplayData>();
			if (s != null)
			{
				int length = s.getPropertyCount();
				for (int i = 0; i < length; i++)
				{
					dd = parseDisplayData((SoapObject) s.getProperty(i));
					if(dd != null) children.add(dd);
				}
			}
			// Returning from inside the try skips the setters; for example no items, no children
			// and label "  " sum to 0.
			if(items.size() + children.size() + label.trim().length() == 0) return null;
			ddg = new DisplayDataGroup(label);
			ddg.setItems(items);
			ddg.setChildren(children);

		}
		catch (RuntimeException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return ddg;
	}

	/**
	 * ElementName and DateFormat don't count toward the emptiness test: an entry with only an
	 * element name sums to 0 across label, type, value and description and is dropped.
	 */
	private static DisplayData parseDisplayData(SoapObject aSoapObject)
	{
		DisplayData result = null;
		try
		{
			String elementName = parseAnyType(aSoapObject.getPropertyAsString("ElementName", ""));
			String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
			String valueType = parseAnyType(aSoapObject.getPropertyAsString("ValueType", ""));
			String value = parseAnyType(aSoapObject.getPropertyAsString("Value", ""));
			String valueDescription = parseAnyType(aSoapObject.getPropertyAsString("ValueDescription", ""));
			String dateFormat = parseAnyType(aSoapObject.getPropertyAsString("DateFormat", ""));
			boolean canZoom = Boolean.parseBoolean(parseAnyType(aSoapObject.getPropertyAsString("CanZoom", "false")));
			boolean editable = Boolean.parseBoolean(parseAnyType(aSoapObject.getPropertyAsString("Editable", "false")));
			boolean triggerValidation = Boolean.parseBoolean(parseAnyType(aSoapObject.getPropertyAsString("TriggerValidation", "false")));
			int length = label.trim().length() + valueType.trim().length() + value.trim().length() + valueDescription.trim().length();
			if(length > 0) result = new DisplayData(elementName, label, valueType, value, valueDescription, canZoom, editable, triggerValidation, dateFormat);
		}
		catch (RuntimeException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return result;
	}
	
	/**
	 * No try here, so a non-numeric DataSize reaches the caller of parseDocumentResult as
	 * NumberFormatException. The caller's thumb flag takes the slot that parseDocumentInfo fills
	 * from HasThumbnail.
	 */
	private static DocumentInfo parseDocumentContent(SoapObject aSoapObject, boolean thumb)
	{
		DocumentInfo documentInfo = null;
		if((aSoapObject != null) && (aSoapObject.getPropertyCount() > 0))
		{
		String docId = parseAnyType(aSoapObject.getPropertyAsString("DocumentId", ""));
		String mimeType = parseAnyType(aSoapObject.getPropertyAsString("MimeType", ""));
		int dataSize = Integer.parseInt(parseAnyType(aSoapObject.getPropertyAsString("DataSize", "0")));
		String label = parseAnyType(aSoapObject.getPropertyAsString("Label", ""));
		String content = parseAnyType(aSoapObject.getPropertyAsString("FileContent", ""));
		// Lengths are not trimmed here and dataSize adds in directly: empty strings and size 0
		// give 0 and no document, while a single space in the label is enough to build one.
		int length = docId.length() + mimeType.length() + dataSize + label.length() + content.length();
		if(length > 0) documentInfo = new DocumentInfo(docId, mimeType, dataSize, label, thumb, content);
		}
		return documentInfo;
	}
	
	/**
	 * A null object throws inside the try and gives null. Errors come back as a list even when
	 * absent, because parseErrors absorbs a null argument.
	 */
	private static ProcessedActionResponse parseProcessedResponse(SoapObject aSoapObject)
	{
		ProcessedActionResponse processedResponse = null;
		try
		{
			List<ServerId> taskId = parseServerIds((SoapObject) checkNullSoapObject(aSoapObject.getProperty("TaskId", null)));
			boolean success = Boolean.parseBoolean(parseAnyType(aSoapObject.getPropertyAsString("Success", "false")));
			String actionPerformedLabel = parseAnyType(aSoapObject.getPropertyAsString("ActionPerformedLabel", ""));
			List<String> errors = parseErrors((SoapObject) checkNullSoapObject(aSoapObject.getProperty("Errors", null)));
			boolean removedFromTaskList = Boolean.parseBoolean(parseAnyType(aSoapObject.getPropertyAsString("RemovedFromTaskList", "false")));
			processedResponse = new ProcessedActionResponse(taskId, success, actionPerformedLabel, -1, errors, removedFromTaskList);
		}
		catch (RuntimeException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return processedResponse;
	}
	
	/**
	 * The loop reads the count on each pass; a null argument throws on the first call and leaves
	 * the list empty. Entries are read by index, so their property names are ignored.
	 */
	private static List<String> parseErrors(SoapObject aSoapObject)
	{
		List<String> errors = new ArrayList<String>();
		try
		{
			for (int i = 0; i < aSoapObject.getPropertyCount(); i++)
			{
				final String value = aSoapObject.getPropertyAsString(i);
				errors.add(parseAnyType(value));
			}
		}
		catch (RuntimeException e)
		{
			DebugLog.logDebug("CommonParser", e.toString());
		}
		return errors;
	}
	
	/**
	 * Needs a non-null object with at least one property; system and user are parsed separately,
	 * so either may be null inside the returned environment.
	 */
	private static Environment parseEnvironment(SoapObject aSoapObject)
	{
		Environment environment = null;
		if((aSoapObject != null) && (aSoapObject.getPropertyCount() > 0))
		{
			com.pelbefen.tasks.entity.System system = parseSystem((SoapObject) checkNullSoapObject(aSoapObject.getProperty("System",null)));
			User user = parseUser((SoapObject) checkNullSoapObject(aSoapObject.getProperty("User",null)));
			environment = new Environment(system, user);
		}
		return environment;
	}
	
	/**
	 * These reads pass no default, so any missing field or an unparsable group size fails the
	 * whole system, which then stays null; the catch takes any Exception and logs a fixed message
	 * without its detail.
	 */
	private static com.pelbefen.tasks.entity.System parseSystem(SoapObject aSoapObject)
	{
		com.pelbefen.tasks.entity.System system = null;
		if(aSoapObject != null)
		{
			try
			{
				String systemType = parseAnyType(aSoapObject.getPropertyAsString("SystemType"));
				String label = parseAnyType(aSoapObject.getPropertyAsString("Label"));
				String decimalSeparator = parseAnyType(aSoapObject.getPropertyAsString("DecimalSeparator"));
				String groupSeparator = parseAnyType(aSoapObject.getPropertyAsString("GroupSeparator"));
				List<Integer> groupSize = new ArrayList<Integer>();
				SoapObject g = (SoapObject) checkNullSoapObject(aSoapObject.getProperty("GroupSizes", null));
				if (g != null)
				{
					// Group sizes keep their index order, each string converted with
					// Integer.valueOf.
					for (int i = 0; i < g.getPropertyCount(); i++)
					{
						groupSize.add(Integer.valueOf(parseAnyType(g.getPropertyAsString(i))));
					}
				}
				system = new com.pelbefen.tasks.entity.System(systemType, label, decimalSeparator, groupSeparator, groupSize);
			}
			catch (Exception ex)
			{
				DebugLog.logDebug("CommonParser", "Problem when parsing response!");
			}
		}
		return system;
	}
	
	/**
	 * Like parseSystem: all four fields are required, and any failure logs a fixed message and
	 * returns null.
	 */
	private static User parseUser(SoapObject aSoapObject)
	{
		User user = null;
		if(aSoapObject != null)
		{
			try
			{
				String userId = parseAnyType(aSoapObject.getPropertyAsString("UserID"));
				String name = parseAnyType(aSoapObject.getPropertyAsString("Name"));
				String client = parseAnyType(aSoapObject.getPropertyAsString("Client"));
				String language = parseAnyType(aSoapObject.getPropertyAsString("Language"));
				user = new User(userId, name, client, language);
			}
			catch (Exception ex)
			{
				DebugLog.logDebug("CommonParser", "Problem when parsing response!");
			}
		}
		return user;
	}
}
