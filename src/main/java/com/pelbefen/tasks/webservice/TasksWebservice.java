/*
 * Builds and sends SOAP requests for a workflow-tasks service, and switches between two back-end
 * dialects through BACK_END_SELECTED. Each public request method names the SOAP method with
 * setMethod, attaches the inherited credentials object when it exists, turns entity objects into
 * nested SoapObject trees through the private create* builders, and then sends the request. When
 * isBackendCoda() holds, setUrl appends a fixed service path and setCredentials installs an
 * Authorization header plus an Options header element. On that path sendQueryAndCatchResponse
 * stamps the Options element with a hash of the finished request just before sending, so the
 * stamping only happens once setCredentials has already run.
 */
package com.pelbefen.tasks.webservice;

import android.content.Context;

import com.pelbefen.tasks.account.coda.CodaAccountDescriptor;
import com.pelbefen.tasks.entity.ActionArgument;
import com.pelbefen.tasks.entity.ActionArgumentInfo;
import com.pelbefen.tasks.entity.ActionArgumentValue;
import com.pelbefen.tasks.entity.ActionInfo;
import com.pelbefen.tasks.entity.AttachedDocumentsInfo;
import com.pelbefen.tasks.entity.DetailInfo;
import com.pelbefen.tasks.entity.DisplayData;
import com.pelbefen.tasks.entity.DisplayDataGroup;
import com.pelbefen.tasks.entity.DocumentInfo;
import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.SubDetailInfo;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.entity.WorkflowLogEvent;

import java.util.List;

import org.kxml2.kdom.Element;

import unnamed.AccountConfig;
import unnamed.AppPreferences;
import unnamed.ApiRequest;
import unnamed.AppUtils;
import unnamed.Base64;
import unnamed.CodaHashGenerator;
import unnamed.DebugLog;
import unnamed.HeaderProperty;
import unnamed.SoapObject;
import unnamed.WebserviceException;

public class TasksWebservice extends ApiRequest {

	static final boolean IS_MOCKUP_ENABLED = false;

	static final String NAMESPACE_MOCKUP =
		"http://services.agresso.com/WorkflowService/TasksMobile";

	/**
	 * Path suffix that setUrl adds to the base URL when the Coda branch is active.
	 */
	static final String CODA_FIX_URL =
			"/services/common/mobile/workflowtasks-11.3-(wrapped)";

	static final String NAMESPACE_CODA =
		"http://www.coda.com/common/schemas/mobile/workflowtasks-11.3/webservice";

	/**
	 * Chosen by getNamespace for any stored webservice version other than VERSION_V201209_OLD.
	 */
	public static final String NAMESPACE_V201209_NEW =
			"http://services.agresso.com/MobileAppService/TaskServiceV201209";

	public static final String NAMESPACE_V201209_OLD =
			"http://services.agresso.com/TasksMobile/TaskServiceV201209";
	//back-end versions
	public static final int VERSION_V201209_NEW = 0;
	/**
	 * getNamespace compares the value from AppPreferences.getWebserviceVersion against this
	 * constant; only an exact match selects NAMESPACE_V201209_OLD.
	 */
	public static final int VERSION_V201209_OLD = 1;
	//0 for Agresso back end
	//1 for Coda
	private static final String sUNIT4_TASKS_FLAVOR_NAME = "tasksUnit4";
	/**
	 * Written as attribute values on the Options header element by setCodaLicence; the boolean is
	 * sent as the text "false".
	 */
	private static final String sCODA_ORIGIN = "coda-tasks";
	private static final String sCODA_ROUTE = "CODA";
	private static final boolean sCODA_CODANFS = false;

	private static final String sUNIT4_TASKS_CITRIX_FLAVOR_NAME = "tasksUnit4Citrix";

	/**
	 * Neither flavor constant equals "tasksCoda", so both tests are true and the result is 1,
	 * which makes isBackendCoda() return true and getAccountSelector return a
	 * CodaAccountDescriptor.
	 */
	public static final int BACK_END_SELECTED =
			!"tasksCoda".equals(sUNIT4_TASKS_FLAVOR_NAME)
			&& !"tasksCoda".equals(sUNIT4_TASKS_CITRIX_FLAVOR_NAME) ? 1 : 0;

	/**
	 * Called from the constructor before super, so the namespace is fixed once per instance and
	 * every SoapObject built later uses it.
	 */
	public static String getNamespace(Context context)
	{
		String selectedNamespace;

		if (isBackendCoda()) {
			selectedNamespace = NAMESPACE_CODA;
		} else if (AppPreferences.getWebserviceVersion(context) != VERSION_V201209_OLD) {
			selectedNamespace = NAMESPACE_V201209_NEW;
		} else {
			selectedNamespace = NAMESPACE_V201209_OLD;
		}

		return selectedNamespace;
	}

	/**
	 * Mutable static flag, false unless set elsewhere; WebserviceHelper passes it to
	 * isSessionValid before building a webservice.
	 */
	public static boolean USES_EXTRA_STEP;

	private static boolean isBackendCoda() {
		return BACK_END_SELECTED == 1;
	}

	//constants
	private static final String sPROPERTY_COMPANY = "company";
	private static final String sPROPERTY_CODA = "coda";			//Coda license key
	private static final String sPROPERTY_CODANFS = "codanfs";		//Coda NFS? (true/false)
	private static final String sPROPERTY_ROUTE = "route";			//"CODA"
	private static final String sPROPERTY_ORIGIN = "origin";		//"coda-tasks"

	//SOAP query parameters
	private static final String sSOAP_ACTION_BASE_CODA =
		"uri-coda-webservice/11.300.0000/common/WorkflowTasks";
	/**
	 * Passed to setMethod by the public request methods to choose the SOAP operation; on the Coda
	 * branch they also feed the hash computed in setCodaLicence through soapAction.
	 */
	private static final String sMETHOD_GET_ENVIRONMENT = "GetEnvironment";
	private static final String sMETHOD_GET_TASK_GROUPS = "GetTaskGroups";
	private static final String sMETHOD_GET_TASK = "GetTask";
	private static final String sMETHOD_GET_DOCUMENT = "GetDocument";
	private static final String sMETHOD_GET_ACTION_ARGUMENTS_VALUES =
		"GetActionArgumentValues";
	private static final String sMETHOD_PROCESS_TASK_ACTION = "ProcessTaskAction";
	private static final String sMETHOD_SAVE_TASK = "SaveTask";
	private static final String sMETHOD_VALIDATE_FIELD = "ValidateField";
	private static final String sMETHOD_GET_VALUE_LIST = "GetValueList";
	private static final String sPROPERTY_TASK = "Task";
	private static final String sPROPERTY_DETAIL = "Detail";
	private static final String sPROPERTY_START_POSITION = "StartPosition";
	private static final String sPROPERTY_BATCH_SIZE = "BatchSize";
	private static final String sPROPERTY_FIELD = "Field";
	private static final String sPROPERTY_NEW_VALUE = "NewValue";
	private static final String sPROPERTY_OPTIONS = "Options";
	private static final String sPROPERTY_SERVER_ID = "ServerId";
	private static final String sPROPERTY_NAME = "Name";
	private static final String sPROPERTY_VALUE = "Value";
	private static final String sPROPERTY_DOCUMENT_ID = "DocumentId";
	private static final String sPROPERTY_REQUESTING_THUMBNAIL =
		"RequestingThumbnail";
	private static final String sPROPERTY_ACTION_ARGUMENT = "ActionArgument";
	private static final String sPROPERTY_ACTION_ARGUMENTS = "ActionArguments";
	private static final String sPROPERTY_SEARCH_STRING = "SearchString";
	private static final String sPROPERTY_ACTION_SEARCH_VALUE = "SearchValue";
	private static final String sPROPERTY_TASK_DETAIL_ID = "TaskDetailId";
	private static final String sPROPERTY_ACTION_ARGUMENT_INFO_ID =
		"ActionArgumentInfoId";

	//header property for OAuth
	private static final String sBEARER = "Bearer";

	/**
	 * The account selector is handed straight to ApiRequest; the namespace comes from the back-end
	 * choice and the stored version.
	 */
	public TasksWebservice(Context context, String url, String accountSelector) {
		super(context, url, getNamespace(context), accountSelector);
	}

	@Override
	public Object sendQueryAndCatchResponse() {
		// The licence hash covers the complete request, so it must be computed here, after the
		// caller has added every property and right before the inherited send.
		if (isBackendCoda()) {
			// Any exception from hashing or from reading the header array is only logged, and the
			// request is still sent without the licence attributes.
			try {
				setCodaLicence(request);
			} catch(Exception ex) {				
				DebugLog.logDebug(getClass().getName(), ex.getMessage());
			}
		}

		return super.sendQueryAndCatchResponse();
	}

	@Override
	protected String getSoapActionBase() {
		// The Coda service uses its own fixed action base; the other back ends reuse the namespace
		// as the action base.
		return isBackendCoda() ? sSOAP_ACTION_BASE_CODA : namespace;
	}

	@Override
	public void setUrl(String url) {

		// The contains check makes the call idempotent: a URL that already ends with the suffix is
		// not extended again, so calling setUrl twice does not double the path. A null URL is
		// passed on unchanged.
		if (isBackendCoda() && url != null &&
				!url.contains(CODA_FIX_URL)) {
			// For example, a base URL "X" becomes
			// "X/services/common/mobile/workflowtasks-11.3-(wrapped)".
			url += CODA_FIX_URL;
		}

		super.setUrl(url);
	}

	@Override
	public void setCredentials(String baseUserName, String netBiosDomainName,
			String password, String accessToken) {
		// Case 0 keeps the inherited credential handling; case 1 replaces it with HTTP headers and
		// a SOAP header element.
		switch (BACK_END_SELECTED) {
        case 0:
            super.setCredentials(baseUserName, netBiosDomainName, password, accessToken);
            break;
        case 1:
            // Clearing first keeps repeated calls from piling up several Authorization headers.
            headerPropertyList.clear();

            //if access token exists, just send it 
            //(don't check if it is valid)
            if (accessToken != null && !accessToken.isEmpty()) {
                // A non-empty token takes priority over the password; the password is then not
                // sent at all.
                HeaderProperty hp = new HeaderProperty("Authorization", sBEARER + " " + accessToken);
                headerPropertyList.add(hp);
            } else {
                //STD authentication, basic auth
                String userAndPass = baseUserName + ":" + password;
                // Name and password are joined as "name:password", then Base64-encoded with the
                // platform default charset; a null name or password becomes the text "null"
                // through string concatenation.
                HeaderProperty hp = new HeaderProperty("Authorization",
                        "Basic " + Base64.encode(userAndPass.getBytes()));
                headerPropertyList.add(hp);
            }

            //Coda expects an Options header element carrying the company
            Element options = new Element().createElement(namespace, sPROPERTY_OPTIONS);
            // The company attribute carries the value passed as netBiosDomainName.
            options.setAttribute(null, sPROPERTY_COMPANY, netBiosDomainName);

            Element[] ba = { options };
            // This element becomes the only SOAP header entry, which setCodaLicence later finds at
            // index 0 and adds attributes to.
            envelope.headerOut = ba;

            break;
        default:
            break;
        }

	}

    /**
     * With BACK_END_SELECTED at 1 this returns a new CodaAccountDescriptor; only the value 0
     * yields the plain AccountConfig.
     */
    public static AccountConfig getAccountSelector() {
		return BACK_END_SELECTED == 0 ?
				new AccountConfig("com.pelbefen.tasks.coda") :
				new CodaAccountDescriptor();
    }

	/**
	 * Adds four attributes to the first header element: the hash of soapAction and the request,
	 * the NFS flag, the route and the origin. Because the hash reads soapAction and the request,
	 * setMethod and all property additions must come first.
	 */
	private void setCodaLicence(SoapObject su) {
		// With an empty header array nothing is added; this array is filled by setCredentials.
		if (envelope.headerOut.length > 0) {
			String csh = CodaHashGenerator.generateHash(soapAction, su);
			envelope.headerOut[0].setAttribute(null,sPROPERTY_CODA, csh);
			envelope.headerOut[0].setAttribute(null, sPROPERTY_CODANFS, Boolean.toString(sCODA_CODANFS));
			envelope.headerOut[0].setAttribute(null, sPROPERTY_ROUTE, sCODA_ROUTE);
			envelope.headerOut[0].setAttribute(null, sPROPERTY_ORIGIN, sCODA_ORIGIN);
		}
	}

	//create SoapObjects related to input parameter classes
	private SoapObject createServerIdSoapObject(ServerId serverId) {
		// Produces a ServerId element with Name and Value children taken straight from the entity.
		SoapObject so = new SoapObject(namespace, sPROPERTY_SERVER_ID);
		so.addProperty(sPROPERTY_NAME, serverId.name);
		so.addProperty(sPROPERTY_VALUE, serverId.value);
		return so;
	}

	/**
	 * Wraps each entry as a ServerId child under an element called name. With skipInvalid true,
	 * only entries whose own name equals that element name are kept: for "TaskDetailId" and
	 * entries named "TaskDetailId" and "TaskId", just the first is sent. The list must not be
	 * null.
	 */
	private SoapObject createServerIdListSoapObject(String name,
			List<ServerId> serverIds, boolean skipInvalid) {
		SoapObject so = new SoapObject(namespace, name);
		for (ServerId serverId: serverIds) {
			if (!skipInvalid || serverId.name.compareTo(name) == 0)
				so.addProperty(sPROPERTY_SERVER_ID,
						createServerIdSoapObject(serverId));
		}
		return so;
	}

	/**
	 * Emits one ActionArgument child per entry, in list order; a null list throws from the loop.
	 */
	private SoapObject createActionArgumentListSoapObject(List<ActionArgument>
			actionArguments) {
		SoapObject so = new SoapObject(namespace, sPROPERTY_ACTION_ARGUMENTS);
		for (ActionArgument actionArgument: actionArguments) {
			so.addProperty(sPROPERTY_ACTION_ARGUMENT,
					createActionArgumentSoapObject(actionArgument));
		}
		return so;
	}

	/**
	 * Each argument becomes an ActionArgumentId list, with no filtering, followed by its string
	 * ValueList.
	 */
	private SoapObject createActionArgumentSoapObject(ActionArgument
			actionArgument) {
		String name = sPROPERTY_ACTION_ARGUMENT;
		SoapObject so = new SoapObject(namespace, name);
		String idName = "ActionArgumentId";
		List<ServerId> serverIds = actionArgument.getActionArgumentId();
		SoapObject soid = createServerIdListSoapObject(idName, serverIds, false);
		so.addProperty(idName, soid);
		String valName = "ValueList";
		List<String> valueList = actionArgument.valueList;
		SoapObject vso = createValueListSoapObject(valueList);
		so.addProperty(valName, vso);
		return so;
	}

	/**
	 * Each value is added as a child named "string"; the list must not be null.
	 */
	private SoapObject createValueListSoapObject(List<String> valueList) {
		String name = "ValueList";
		SoapObject so = new SoapObject(namespace, name);
		String itemName = "string";
		for (String value: valueList) {
			so.addProperty(itemName, value);
		}
		return so;
	}

	/**
	 * A null list gives an empty element with the given name instead of failing.
	 */
	private SoapObject createDisplayDataGroupListSoapObject(String name,
			List<DisplayDataGroup> displayDataGroups) {
		String itemName = "DisplayDataGroup";
		SoapObject so = new SoapObject(namespace, name);
		if (displayDataGroups != null) {
			for (DisplayDataGroup group: displayDataGroups) {
				so.addProperty(itemName,
						createDisplayDataGroupSoapObject(itemName, group));
			}
		}
		return so;
	}

	/**
	 * A null group still yields an empty element, so callers such as validateField always send a
	 * Detail node.
	 */
	private SoapObject createDisplayDataGroupSoapObject(String name,
			DisplayDataGroup displayDataGroup) {
		SoapObject so = new SoapObject(namespace, name);
		if (displayDataGroup != null) {
			so.addProperty("Label", displayDataGroup.label);
			String paramName = "Items";
			SoapObject to = createDisplayDataListSoapObject(paramName,
					displayDataGroup.getItems());
			so.addProperty(paramName, to);
			paramName = "Children";
			to = createDisplayDataListSoapObject(paramName,
					displayDataGroup.getChildren());
			so.addProperty(paramName, to);
		}
		return so;
	}

	/**
	 * A null item list gives an empty element, as in the group list builder.
	 */
	private SoapObject createDisplayDataListSoapObject(String name,
			List<DisplayData> items) {
		String itemName = "DisplayData";
		SoapObject so = new SoapObject(namespace, name);
		if (items != null) {
			for (DisplayData item: items) {
				so.addProperty(itemName, createDisplayDataSoapObject(item));
			}
		}
		return so;
	}

	/**
	 * String fields pass through getNotNullPropertyString so a missing value is sent as an empty
	 * string; the three booleans are added as they are.
	 */
	private SoapObject createDisplayDataSoapObject(DisplayData displayData) {
		String name = "DisplayData";
		SoapObject so = new SoapObject(namespace, name);
		if (displayData != null) {
			so.addProperty("ElementName",
					getNotNullPropertyString(displayData.elementName));
			so.addProperty("Label",
					getNotNullPropertyString(displayData.label));
			so.addProperty("ValueType",
					getNotNullPropertyString(displayData.valueType));
			so.addProperty("Value",
					getNotNullPropertyString(displayData.value));
			so.addProperty("ValueDescription",
					getNotNullPropertyString(displayData.valueDescription));
			so.addProperty("CanZoom", displayData.canZoom);
			so.addProperty("Editable", displayData.editable);
			so.addProperty("TriggerValidation", displayData.triggerValidation);
		}
		return so;
	}

	/**
	 * The task must not be null, and its detail, action and ServerId lists must be non-null
	 * because their builders loop over them without a check; the display-data and workflow-log
	 * lists may be null.
	 */
	private SoapObject createTaskSoapObject(String name, Task task) {
		SoapObject so = new SoapObject(namespace, name);

		String paramName = "TaskHeaderDataList";
		SoapObject to = createDisplayDataGroupListSoapObject(paramName,
				task.getTaskHeaderDataList());
		so.addProperty(paramName, to);

		paramName = "RelatedInfo";
		to = createDisplayDataGroupListSoapObject(paramName,
				task.getRelatedInfo());
		so.addProperty(paramName, to);

		// Builds the full detail tree, including sub-details, display data, logs and documents,
		// for every detail of the task.
		so.addProperty("DetailList",
				createDetailInfoListSoapObject(task.getDetailList()));

		paramName = "Actions";
		to = createActionInfoListSoapObject(task.getActions());
		so.addProperty(paramName, to);

		paramName = "WorkflowLog";
		to = createWorkflowLogEventListSoapObject(task.getWorkflowLogEvent());
		so.addProperty(paramName, to);

		// A null attachment info still produces an empty AttachedDocumentsInfo element.
		so.addProperty("AttachedDocumentsInfo",
				createAttachedDocumentsInfoSoapObject(task.attachedDocumentsInfo));
		so.addProperty("Label", getNotNullPropertyString(task.label));

		// Unfiltered, so every ServerId of the task is sent regardless of its name.
		so.addProperty("TaskId",
				createServerIdListSoapObject("TaskId", task.getTaskId(),
						false));

		paramName = "TaskInfoDataList";
		to = createDisplayDataGroupListSoapObject(paramName,
				task.getTaskInfoDataList());
		so.addProperty(paramName, to);

		return so;
	}

	/**
	 * Unlike the display-data and workflow-log lists, a null detail list is not tolerated here.
	 */
	private SoapObject createDetailInfoListSoapObject(List<DetailInfo> details) {
		SoapObject so = new SoapObject(namespace, "DetailList");
		for (DetailInfo detail: details) {
			so.addProperty("DetailInfo", createDetailInfoSoapObject(detail));
		}
		return so;
	}

	/**
	 * A null entry becomes an empty DetailInfo element; otherwise its sub-details, data groups,
	 * log and documents are nested through the other builders.
	 */
	private SoapObject createDetailInfoSoapObject(DetailInfo detailInfo) {
		String name = "DetailInfo";
		SoapObject so = new SoapObject(namespace, name);
		if (detailInfo != null) {
			so.addProperty("DetailId",
					createServerIdListSoapObject("DetailId",
							detailInfo.getDetailId(), false));
			so.addProperty("Label", 
					getNotNullPropertyString(detailInfo.label));

			so.addProperty("SubDetailList",
					createSubDetailInfoListSoapObject(
							detailInfo.getSubDetailList()));

			String paramName = "DetailDataList";
			SoapObject to = createDisplayDataGroupListSoapObject(paramName,
					detailInfo.getDetailDataList());
			so.addProperty(paramName, to);

			paramName = "WorkflowLog";
			to = createWorkflowLogEventListSoapObject(detailInfo.getWorkflowLog());
			so.addProperty(paramName, to);

			so.addProperty("AttachedDocumentsInfo",
					createAttachedDocumentsInfoSoapObject(
							detailInfo.attachedDocumentsInfo));
			so.addProperty("Editable", detailInfo.editable);
		}
		return so;
	}

	/**
	 * Iterated without a null check, so getSubDetailList must return a list.
	 */
	private SoapObject createSubDetailInfoListSoapObject(List<SubDetailInfo>
			subDetailInfos) {
		String name = "SubDetailList";
		SoapObject so = new SoapObject(namespace, name);
		for (SubDetailInfo subDetailInfo: subDetailInfos) {
			so.addProperty("SubDetailInfo",
					createSubDetailInfoSoapObject(subDetailInfo));
		}
		return so;
	}

	/**
	 * Mirrors createDetailInfoSoapObject on a smaller scale: ids, label and data groups only.
	 */
	private SoapObject createSubDetailInfoSoapObject(SubDetailInfo subDetailInfo) {
		String name = "SubDetailInfo";
		SoapObject so = new SoapObject(namespace, name);
		if (subDetailInfo != null) {
			so.addProperty("DetailId",
					createServerIdListSoapObject("DetailId",
							subDetailInfo.getDetailId(), false));
			so.addProperty("Label",
					getNotNullPropertyString(subDetailInfo.label));
			String paramName = "SubDetailDataList";
			SoapObject to = createDisplayDataGroupListSoapObject(paramName,
					subDetailInfo.getSubDetailDataList());
			so.addProperty(paramName, to);
		}
		return so;
	}

	/**
	 * The action list must not be null; each entry becomes an ActionInfo child.
	 */
	private SoapObject createActionInfoListSoapObject(List<ActionInfo>
			actionInfos) {
		SoapObject so = new SoapObject(namespace, "Actions");
		for (ActionInfo actionInfo: actionInfos) {
			so.addProperty("ActionInfo", createActionInfoSoapObject(actionInfo));
		}
		return so;
	}

	/**
	 * A null entry gives an empty ActionInfo; otherwise label, ids, type and argument definitions
	 * are sent.
	 */
	private SoapObject createActionInfoSoapObject(ActionInfo actionInfo) {
		String name = "ActionInfo";
		SoapObject so = new SoapObject(namespace, name);
		if (actionInfo != null) {
			so.addProperty("Label",
					getNotNullPropertyString(actionInfo.label));
			so.addProperty("ActionId",
					createServerIdListSoapObject("ActionId",
							actionInfo.getActionId(), false));
			// The type goes out as whatever text formatActionType produces, not as the raw entity
			// value.
			so.addProperty("ActionType", actionInfo.formatActionType());
			String paramName = "ActionArgumentList";
			SoapObject to = createActionArgumentInfoListSoapObject(
					actionInfo.getActionArgumentList());
			so.addProperty(paramName, to);
		}
		return so;
	}

	/**
	 * Needs a non-null list of argument definitions.
	 */
	private SoapObject createActionArgumentInfoListSoapObject(
			List<ActionArgumentInfo> actionArgumentInfos) {
		SoapObject so = new SoapObject(namespace, "ActionArgumentList");
		for (ActionArgumentInfo actionArgumentInfo: actionArgumentInfos) {
			so.addProperty("ActionArgumentInfo",
					createActionArgumentInfoSoapObject(actionArgumentInfo));
		}
		return so;
	}

	/**
	 * Builds the definition of an argument, as opposed to createActionArgumentSoapObject, which
	 * builds its chosen values.
	 */
	private SoapObject createActionArgumentInfoSoapObject(
			ActionArgumentInfo actionArgumentInfo) {
		String name = "ActionArgumentInfo";
		SoapObject so = new SoapObject(namespace, name);
		if (actionArgumentInfo != null) {
			so.addProperty("ActionArgumentId", createServerIdListSoapObject("ActionArgumentId",
							actionArgumentInfo.getActionArgumentId(), false));
			so.addProperty("Label",
					getNotNullPropertyString(actionArgumentInfo.label));
			so.addProperty("ArgumentKind", actionArgumentInfo.formatArgumentKind());
			String paramName = "ValueList";
			SoapObject to = createActionArgumentValueListSoapObject(
					actionArgumentInfo.getValueList());
			so.addProperty(paramName, to);
		}
		return so;
	}

	/**
	 * Each possible value becomes an ActionArgumentValue child; the list must not be null.
	 */
	private SoapObject createActionArgumentValueListSoapObject(
			List<ActionArgumentValue> actionArgumentValues) {
		SoapObject so = new SoapObject(namespace, "ValueList");
		for (ActionArgumentValue actionArgumentValue: actionArgumentValues) {
			so.addProperty("ActionArgumentValue",
					createActionArgumentValueSoapObject(actionArgumentValue));
		}
		return so;
	}

	/**
	 * Label and value fall back to empty strings; the kind is sent as the text from
	 * formatValueKind.
	 */
	private SoapObject createActionArgumentValueSoapObject(
			ActionArgumentValue actionArgumentValue) {
		String name = "ActionArgumentValue";
		SoapObject so = new SoapObject(namespace, name);
		if (actionArgumentValue != null) {
			so.addProperty("Label",
					getNotNullPropertyString(actionArgumentValue.label));
			so.addProperty("Value",
					getNotNullPropertyString(actionArgumentValue.value));
			so.addProperty("ValueKind", actionArgumentValue.formatValueKind());
		}
		return so;
	}

	/**
	 * A null info gives an empty element; otherwise the primary document id and the document list
	 * are sent.
	 */
	private SoapObject createAttachedDocumentsInfoSoapObject(
			AttachedDocumentsInfo attachedDocumentsInfo) {
		String name = "AttachedDocumentsInfo";
		SoapObject so = new SoapObject(namespace, name);
		if (attachedDocumentsInfo != null) {
			so.addProperty("PrimaryDocumentId",
					getNotNullPropertyString(
					attachedDocumentsInfo.primaryDocumentId));
			String paramName = "Documents";
			SoapObject to = createDocumentInfoListSoapObject(
					attachedDocumentsInfo.getDocuments());
			so.addProperty(paramName, to);
		}
		return so;
	}

	/**
	 * Requires a non-null document list.
	 */
	private SoapObject createDocumentInfoListSoapObject(
			List<DocumentInfo> documents) {
		SoapObject so = new SoapObject(namespace, "Documents");
		for (DocumentInfo documentInfo: documents) {
			so.addProperty("DocumentInfo",
					createDocumentInfoSoapObject(documentInfo));
		}
		return so;
	}

	/**
	 * Text fields fall back to empty strings, while size and thumbnail flag are added without
	 * change.
	 */
	private SoapObject createDocumentInfoSoapObject(DocumentInfo documentInfo) {
		String name = "DocumentInfo";
		SoapObject so = new SoapObject(namespace, name);
		if (documentInfo != null) {
			so.addProperty("DocumentId",
					getNotNullPropertyString(documentInfo.documentId));
			so.addProperty("MimeType",
					getNotNullPropertyString(documentInfo.mimeType));
			// Added as the entity's own value, without string conversion.
			so.addProperty("DataSize", documentInfo.dataSize);
			so.addProperty("Label",
					getNotNullPropertyString(documentInfo.label));
			so.addProperty("HasThumbnail", documentInfo.hasThumbnail);
		}
		return so;
	}

	/**
	 * A null event list yields an empty WorkflowLog element.
	 */
	private SoapObject createWorkflowLogEventListSoapObject(
			List<WorkflowLogEvent> workflowLogEvents) {
		SoapObject so = new SoapObject(namespace, "WorkflowLog");
		if (workflowLogEvents != null) {
			for (WorkflowLogEvent event: workflowLogEvents) {
				so.addProperty("WorkflowLogEvent",
						createWorkflowLogEventSoapObject(event));
			}
		}
		return so;
	}

	/**
	 * Every text field is sent, using an empty string for missing values.
	 */
	private SoapObject createWorkflowLogEventSoapObject(
			WorkflowLogEvent workflowLogEvent) {
		String name = "WorkflowLogEvent";
		SoapObject so = new SoapObject(namespace, name);
		if (workflowLogEvent != null) {
			// A null timeStamp is sent as "" like the other fields.
			so.addProperty("TimeStamp", getNotNullPropertyString(workflowLogEvent.timeStamp == null ? null :
					AppUtils.dateTimeFormat.format(workflowLogEvent.timeStamp))); 
			so.addProperty("EventType",
					getNotNullPropertyString(workflowLogEvent.eventType));
			so.addProperty("UserId",
					getNotNullPropertyString(workflowLogEvent.userId));
			so.addProperty("UserComment",
					getNotNullPropertyString(workflowLogEvent.userComment));
			so.addProperty("EventFriendlyText",
					getNotNullPropertyString(workflowLogEvent.eventFriendlyText));
		}
		return so;
	}


	/**
	 * Maps null to the empty string and returns any other value unchanged, for example null gives
	 * "" and "abc" gives "abc".
	 */
	private String getNotNullPropertyString(String propVal) {
		String val = "";
		if (propVal != null) {
			val = propVal;
		}

		return val;
	}

	//interaction with TasksWebservice
	public Object getEnvironment() {
		// Each public request method starts by naming its operation, then adds credentials and
		// parameters, then sends.
		setMethod(sMETHOD_GET_ENVIRONMENT);

		// Without credentials the request goes out with no credentials element.
		if (credentials != null)	//TODO: how handle Coda null credentials?
			request.addSoapObject(credentials);
		return sendQueryAndCatchResponse();
	}

	/**
	 * Sends only the optional credentials; the operation takes no other parameters.
	 */
	public Object getTaskGroups() {
		setMethod(sMETHOD_GET_TASK_GROUPS);

		if (credentials != null)
			request.addSoapObject(credentials);
		return sendQueryAndCatchResponse();
	}

	/**
	 * Sends every ServerId of the task, with no filtering by name.
	 */
	public Object getTask(List<ServerId> taskId) {
		setMethod(sMETHOD_GET_TASK);

		if (credentials != null)
			request.addSoapObject(credentials);
		SoapObject so = createServerIdListSoapObject(
				"TaskId", taskId, false);
		// Added as a named property, unlike getActionArgumentValues and saveTask, which add their
		// ServerId lists with addSoapObject.
		request.addProperty("TaskId", so);
		return sendQueryAndCatchResponse();
	}

	/**
	 * The flag asks for the thumbnail rather than the full document, as the RequestingThumbnail
	 * parameter name states.
	 */
	public Object getDocument(String documentId, boolean requestingThumbnail) {
		setMethod(sMETHOD_GET_DOCUMENT);

		if (credentials != null)
			request.addSoapObject(credentials);
		request.addProperty(sPROPERTY_DOCUMENT_ID, documentId);
		request.addProperty(sPROPERTY_REQUESTING_THUMBNAIL, requestingThumbnail);
		return sendQueryAndCatchResponse();
	}

	public Object getActionArgumentValues(List<ServerId> taskId,
			List<ServerId> actionId, List<ServerId> actionArgumentId,
			String searchValue) {
		// Sends three unfiltered ServerId lists and the search text.
		setMethod(sMETHOD_GET_ACTION_ARGUMENTS_VALUES);

		if (credentials != null)
			request.addSoapObject(credentials);
		SoapObject so = createServerIdListSoapObject(
				"TaskId", taskId, false);
		request.addSoapObject(so);
		so = createServerIdListSoapObject(
				"ActionId", actionId, false);
		request.addSoapObject(so);

		//agresso -> ActionArgumentInfoId
		//coda -> ActionArgumentId
		String nodeName = BACK_END_SELECTED == 0 ?
				sPROPERTY_ACTION_ARGUMENT_INFO_ID : "ActionArgumentId";
		// Because BACK_END_SELECTED is 1, the node is named "ActionArgumentId"; only the value 0
		// selects "ActionArgumentInfoId".
		so = createServerIdListSoapObject(nodeName,
				actionArgumentId, false);
		request.addSoapObject(so);
		request.addProperty(sPROPERTY_ACTION_SEARCH_VALUE, searchValue);
		return sendQueryAndCatchResponse();
	}

	/**
	 * Sends the chosen action together with its arguments for the given task.
	 */
	public Object processTaskAction(ProcessedAction processedAction) {
		setMethod(sMETHOD_PROCESS_TASK_ACTION);

		if (credentials != null)
			request.addSoapObject(credentials);
		SoapObject so = createServerIdListSoapObject(
				"TaskId", processedAction.taskId, false);
		request.addProperty("TaskId", so);
		so = createServerIdListSoapObject(
				"ActionId", processedAction.actionId, false);
		request.addProperty("ActionId", so);
		// The argument list of the processed action must not be null.
		so = createActionArgumentListSoapObject(processedAction.actionArguments);
		request.addProperty(sPROPERTY_ACTION_ARGUMENTS, so);
		return sendQueryAndCatchResponse();
	}

	public Object saveTask(ProcessedAction processedAction, Task task) {
		setMethod(sMETHOD_SAVE_TASK);

		if (credentials != null)
			request.addSoapObject(credentials);
		SoapObject so = createServerIdListSoapObject(
				"TaskId", processedAction.taskId, false);
		request.addSoapObject(so);
		so = createServerIdListSoapObject(
				"ActionId", processedAction.actionId, false);
		request.addSoapObject(so);
		so = createActionArgumentListSoapObject(processedAction.actionArguments);
		request.addSoapObject(so);
		// Besides the action data, the whole edited task tree is sent under the element "Task";
		// see createTaskSoapObject for the lists that must be non-null.
		so = createTaskSoapObject(sPROPERTY_TASK, task);
		request.addSoapObject(so);
		return sendQueryAndCatchResponse();
	}

	/**
	 * Sends the edited field and its new value together with the enclosing data group; the result
	 * comes from doQuery, not from the overridden sendQueryAndCatchResponse.
	 */
	public Object validateField(List<ServerId> taskId,
			List<ServerId> taskDetailId, DisplayDataGroup detail, String field,
			String newValue) throws WebserviceException {

		setMethod(sMETHOD_VALIDATE_FIELD);

		if (credentials != null)
			request.addSoapObject(credentials);
		SoapObject so = createServerIdListSoapObject(
				"TaskId", taskId, false);
		request.addSoapObject(so);
		// Filtered: only ServerIds named "TaskDetailId" are kept.
		so = createServerIdListSoapObject(
				sPROPERTY_TASK_DETAIL_ID, taskDetailId, true);
		request.addSoapObject(so);
		so = createDisplayDataGroupSoapObject(sPROPERTY_DETAIL, detail);
		request.addSoapObject(so);
		request.addProperty(sPROPERTY_FIELD, field);
		request.addProperty(sPROPERTY_NEW_VALUE, newValue);
		// Declares WebserviceException, so failures can reach the caller as that checked
		// exception.
		return doQuery();
	}

	/**
	 * Uses the same context parameters as validateField, plus a search string and paging values.
	 */
	public Object getValueList(List<ServerId> taskId,
			List<ServerId> taskDetailId, DisplayDataGroup detail, String field,
			String searchString, int startPosition, int batchSize)
			throws WebserviceException {

		setMethod(sMETHOD_GET_VALUE_LIST);

		if (credentials != null)
			request.addSoapObject(credentials);
		SoapObject so = createServerIdListSoapObject(
				"TaskId", taskId, false);
		request.addSoapObject(so);
		so = createServerIdListSoapObject(
				sPROPERTY_TASK_DETAIL_ID, taskDetailId, true);
		request.addSoapObject(so);
		so = createDisplayDataGroupSoapObject(sPROPERTY_DETAIL, detail);
		request.addSoapObject(so);
		request.addProperty(sPROPERTY_FIELD, field);
		request.addProperty(sPROPERTY_SEARCH_STRING, searchString);
		// The start position and batch size are boxed as Integer before they are added to the
		// request.
		request.addProperty(sPROPERTY_START_POSITION,
				Integer.valueOf(startPosition));
		request.addProperty(sPROPERTY_BATCH_SIZE, Integer.valueOf(batchSize));
		return doQuery();
	}
}
