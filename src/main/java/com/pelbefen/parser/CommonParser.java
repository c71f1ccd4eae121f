/*
 * Turns SOAP responses into app objects: each public parse method looks up one named result
 * property on the response, maps a null-marker object to null with checkNullSoapObject, and hands
 * the value to a private reader. Title and app-setup results are walked as nested SoapObject
 * properties, and parseAnyType turns placeholder strings into empty text. The About,
 * IDs-parameters and hybrid-flow results are instead parsed as XML text through a DocumentBuilder
 * with DOCTYPE and external entities switched off, and their element text is read by tag name.
 * Many parsing failures end in a null result or a skipped entry rather than an exception.
 */
package com.pelbefen.parser;

import java.io.IOException;
import java.io.StringReader;
import java.util.ArrayList;
import java.util.List;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

import unnamed.AboutInfo;
import unnamed.AppSetup;
import unnamed.Base64;
import unnamed.DebugLog;
import unnamed.IdsParameters;
import unnamed.NameValuePair;
import unnamed.SoapNullObject;
import unnamed.SoapObject;
import unnamed.SoapPrimitive;
import unnamed.ValueHolder;

public class CommonParser {
    /**--------------------------------------------------------------------------------*
     *                                      CONSTANTS
     **---------------------------------------------------------------------------------*/
    protected static final String STRING_ANY_TYPE = "anyType{}";

    protected static final String STRING_NULL = "null";

    public static final String STRING_VALUE = "Value";

    protected static final String STRING_ID = "Id";

    protected static final String STRING_GET_TITLES_BY_ID_RESULT = "GetTitlesByIdResult";
    protected static final String STRING_ABOUT_RESULT = "AboutResult";
    protected static final String STRING_APP_SETUP_RESULT = "GetAppSetupResult";
    protected static final String STRING_GET_IDS_PARAMETERS_RESULT = "GetIDsParametersResult";
    protected static final String STRING_GET_HYBRID_FLOW_SETTINGS_RESULT = "GetHybridFlowSettingsResult";

    private static final String sLOG_TAG = "CommonParser";

    private static final String sSTRING_MOBILE_DIAGNOSTICS = "MobileDiagnostics";
    private static final String sCHILDREN = "Children";
    private static final String sELEMENT_NAME = "ElementName";
    private static final String sLABEL = "Label";
    private static final String sVALUE_TYPE = "ValueType";
    private static final String sDEFAULT_VALUE = "DefaultValue";
    private static final String sFIXED_VALUE = "FixedValue";
    private static final String sHIDDEN = "Hidden";
    private static final String sSTRING_IDS_ENABLED = "IDSEnable";
    private static final String sSTRING_BASE_URL = "BaseUrl";
    private static final String sSTRING_TENANT_ID = "TenantId";
    private static final String sSTRING_SCOPE_NAME = "ScopeName";
    private static final String sSTRING_CLIENT_SECRET = "NativeClientSecret";
    private static final String sSTRING_CLIENT_ID = "NativeClientId";
    private static final String sEmptyString = "";

    public static final String DEFAULT_NUMBER = "0";
    /**
     * Fallback text for FixedValue and Hidden when they are absent or empty, so that
     * Boolean.parseBoolean yields false.
     */
    public static final String DEFAULT_BOOLEAN = "false";

    /**
     * Only a SoapObject can be passed to the parse methods below; a primitive or any other result
     * means the response cannot be parsed.
     */
    public static boolean isPossibleToParseResponse(Object result) {
        return result instanceof SoapObject;
    }

    /**
     * Returns List of title Elements from given {@link SoapObject} response.
     * @param object object that contain the response
     * @return List of title Elements
     */
    public static List<NameValuePair> parseGetTitlesByIdResponse(SoapObject object) {
        // A null-marker result becomes null, which readGetTitlesResult turns into an empty list
        // rather than null.
        return readGetTitlesResult((SoapObject) checkNullSoapObject(object.getProperty(STRING_GET_TITLES_BY_ID_RESULT, null)));
    }

    /**
     * Returns AboutInfo from given {@link SoapObject} response.
     * @return AboutInfo
     */
    public static AboutInfo parseAboutResponse(SoapObject object) {
        try {
            // The About result is XML text; readAboutResult pulls out the MobileDiagnostics text,
            // which is Base64 and holds one flag per byte.
            String responseString = readAboutResult((SoapPrimitive)
                    checkNullSoapObject(object.getProperty(STRING_ABOUT_RESULT, null)));
            if (responseString != null) {
                byte[] decodedArray = Base64.decode(responseString);
                // At least two bytes are needed, and a missing third byte sets the last flag to
                // false. For example bytes {1, 0} give AboutInfo(true, false, false), {1, 1, 1}
                // give (true, true, true), and a single byte gives null. Any byte other than 1
                // counts as false.
                if (decodedArray.length > 1) {
                    boolean nativeEnabled = false;
                    if (decodedArray.length > 2) {
                        nativeEnabled = decodedArray[2] == 1;
                    }
                    return new AboutInfo(decodedArray[0] == 1,
                            decodedArray[1] == 1, nativeEnabled);
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns null when the response or its result is null or a null marker; otherwise a list that
     * may be empty.
     */
    public static List<AppSetup> parseGetAppSetupResult(SoapObject object) {
        if (object != null) {
            SoapObject parameters = (SoapObject) checkNullSoapObject(object.getProperty(STRING_APP_SETUP_RESULT, null));
            if(parameters != null) {
                return readAppSetupList(parameters);
            }
        }
        return null;
    }

    public static IdsParameters parseGetIDsParameters(SoapObject object) {
        IdsParameters parameters = null;
        if (object != null) {
            Object result = checkNullSoapObject(object.getProperty(STRING_GET_IDS_PARAMETERS_RESULT, null));
            // Both a structured object and a primitive are accepted because the reader only uses
            // the value's toString text as XML; anything else leaves the result null.
            if(result instanceof SoapObject || result instanceof SoapPrimitive) {
                parameters = readGetIdsParameters(result);
            }
        }
        return parameters;
    }

    public static ValueHolder parseGetHybridFlowSettings(SoapObject object) {
        ValueHolder parameters = null;
        if (object != null) {
            Object result = checkNullSoapObject(object.getProperty(STRING_GET_HYBRID_FLOW_SETTINGS_RESULT, null));
            if (result instanceof SoapObject || result instanceof SoapPrimitive) {
                // Same lookup as parseGetIDsParameters; the reader extracts only the client-secret
                // element.
                parameters = readHybridFlowSettings(result);
            }
        }
        return parameters;
    }

    /**
     * Reads the {@link SoapObject} object that contains list of
     * title in response
     * @return list of {@link NameValuePair} objects
     */
    private static List<NameValuePair> readGetTitlesResult(SoapObject response) {
        List<NameValuePair> titles = new ArrayList<>();
        if (response != null) {
            // Each property is expected to be a SoapObject holding Id and Value; a property of
            // another type throws ClassCastException, which is logged and skipped so the remaining
            // titles are still read.
            for (int i = 0, size = response.getPropertyCount(); i < size; i++) {
                try {
                    NameValuePair title = readTitle(
                            (SoapObject) response.getPropertyAt(i));
                    if (title != null) {
                        titles.add(title);
                    }
                } catch (ClassCastException ex) {
                    DebugLog.logDebug(sLOG_TAG, ex.toString());
                }
            }
        }

        return titles;
    }

    /**
     * Reads {@link SoapObject} object with two properties in it
     * and create {@link NameValuePair} object
     * @return the pair, or null when the id is empty
     */
    private static NameValuePair readTitle(SoapObject title) {
        if (title != null) {
            String key = parseAnyType(title.getPropertyAsString(STRING_ID, ""));
            String value = parseAnyType(title.getPropertyAsString(STRING_VALUE, ""));
            // Entries with an empty Id, including ones whose Id is "null" or "anyType{}", are
            // dropped; an empty Value is kept as empty text.
            return key.isEmpty() ? null : new NameValuePair(key, value);
        }

        return null;
    }

    /**
     * Reads the MobileDiagnostics value from the About result
     * @return String
     */
    private static String readAboutResult(SoapPrimitive response) {
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            disableExternalEntities(dbf);
            DocumentBuilder db = dbf.newDocumentBuilder();
            InputSource is = new InputSource();
            // The primitive's text is parsed as a whole XML document.
            is.setCharacterStream(new StringReader(response.toString()));

            Document doc = db.parse(is);
            NodeList nodes = doc.getElementsByTagName(sSTRING_MOBILE_DIAGNOSTICS);

            if (nodes != null && nodes.getLength() > 0) {
                Element element = (Element) nodes.item(0);
                NodeList name = element.getChildNodes();
                // Returns the first child of the first MobileDiagnostics element, normally its
                // text; an absent or empty element gives null, unlike getNodeValueByTagName, which
                // returns empty text.
                if (name != null && name.getLength() > 0) {
                    return name.item(0).getNodeValue();
                }
            }
            return null;
        } catch (ParserConfigurationException | SAXException | IOException e) {
            return null;
        }
    }

    private static List<AppSetup> readAppSetupList(SoapObject parameters) {
        if (parameters != null) {
            List<AppSetup> result = new ArrayList<>();
            // Each property is read as one setup entry; entries that fail inside readAppSetup come
            // back null and are left out, so the list can be shorter than the property count.
            for (int i = 0, size = parameters.getPropertyCount(); i < size; i++) {
                AppSetup appSetup = readAppSetup((SoapObject) parameters.getPropertyAt(i));
                if (appSetup != null) {
                    result.add(appSetup);
                }
            }
            return result;
        } else {
            return null;
        }
    }

    private static AppSetup readAppSetup(SoapObject setupObject) {
        AppSetup appSetup = null;

        try {
            // These four fields use the getPropertyAsString overload without a default; any
            // RuntimeException raised here or in the later steps is caught below and makes this
            // entry null.
            String elementName = parseAnyType(setupObject.getPropertyAsString(sELEMENT_NAME));
            String label = parseAnyType(setupObject.getPropertyAsString(sLABEL));
            String valueType = parseAnyType(setupObject.getPropertyAsString(sVALUE_TYPE));
            String defaultValue = parseAnyType(setupObject.getPropertyAsString(sDEFAULT_VALUE));
            String fixedValue = parseAnyType(setupObject.getPropertyAsString(sFIXED_VALUE, DEFAULT_BOOLEAN));
            // For example a missing FixedValue gives "false", and "anyType{}" becomes empty and
            // then "false"; parseBoolean ignores case, so "True" gives true.
            fixedValue = fixedValue.isEmpty() ? DEFAULT_BOOLEAN : fixedValue;

            SoapObject children = (SoapObject) checkNullSoapObject(setupObject.getProperty(sCHILDREN, null));
            List<AppSetup> childrenList = null;
            // Children are read recursively with readAppSetupList, so setups can nest to any
            // depth; with no children the list stays null rather than empty.
            if (children != null && children.getPropertyCount() > 0) {
                childrenList = readAppSetupList(children);
            }

            String hidden = parseAnyType(setupObject.getPropertyAsString(sHIDDEN, DEFAULT_BOOLEAN));
            hidden = hidden.isEmpty() ? DEFAULT_BOOLEAN : hidden;

            appSetup = new AppSetup(elementName, label, valueType, defaultValue,
                    Boolean.parseBoolean(fixedValue),
                    childrenList,
                    Boolean.parseBoolean(hidden));
        } catch (RuntimeException e) {
            DebugLog.logDebug(sLOG_TAG, "Problem when parsing response!");
        }

        return appSetup;
    }

    private static IdsParameters readGetIdsParameters(Object result) {
        if (result instanceof SoapObject || result instanceof SoapPrimitive) {
            try {
                // The result is parsed as XML text with external entities disabled, as in
                // readAboutResult.
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                disableExternalEntities(dbf);
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(result.toString()));
                Document doc = db.parse(is);

                // Each value is the text of the first element with that tag, so an absent element
                // gives empty text rather than null.
                String enabled = getNodeValueByTagName(doc, sSTRING_IDS_ENABLED);
                String baseUrl = getNodeValueByTagName(doc, sSTRING_BASE_URL);
                String tenantId = getNodeValueByTagName(doc, sSTRING_TENANT_ID);
                String scopeName = getNodeValueByTagName(doc, sSTRING_SCOPE_NAME);
                String clientId = getNodeValueByTagName(doc, sSTRING_CLIENT_ID);

                return new IdsParameters(enabled, baseUrl, tenantId, scopeName, clientId);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    private static ValueHolder readHybridFlowSettings(Object result) {
        if (result instanceof SoapObject || result instanceof SoapPrimitive) {
            try {
                DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                disableExternalEntities(dbf);
                DocumentBuilder db = dbf.newDocumentBuilder();
                InputSource is = new InputSource();
                is.setCharacterStream(new StringReader(result.toString()));
                Document doc = db.parse(is);

                // Only NativeClientSecret is read and wrapped in a ValueHolder; it is empty text
                // when the element is missing.
                String nativeClientSecret = getNodeValueByTagName(doc, sSTRING_CLIENT_SECRET);
                return new ValueHolder(nativeClientSecret);
            } catch (ParserConfigurationException | SAXException | IOException e) {
                return null;
            }
        } else {
            return null;
        }
    }

    /**
     * Turns off DOCTYPE declarations and external entity processing
     * as far as the underlying parser supports it.
     */
    private static void disableExternalEntities(DocumentBuilderFactory factory) {
        // Each feature is set through setFeatureIfSupported, so a parser that does not recognise
        // one of these names still builds documents with the remaining settings.
        setFeatureIfSupported(factory, "http://apache.org/xml/features/disallow-doctype-decl", true);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-general-entities", false);
        setFeatureIfSupported(factory, "http://xml.org/sax/features/external-parameter-entities", false);
        factory.setExpandEntityReferences(false);
    }

    private static void setFeatureIfSupported(DocumentBuilderFactory factory, String feature, boolean value) {
        try {
            factory.setFeature(feature, value);
        } catch (ParserConfigurationException e) {
            // the parser does not know this feature
        }
    }

    private static String getNodeValueByTagName(Document doc, String tagName) {
        NodeList nodes = doc.getElementsByTagName(tagName);
        if (nodes != null && nodes.getLength() > 0) {
            // Only the first matching element and its first child node are used; for
            // <BaseUrl>x</BaseUrl> the result is "x".
            Element element = (Element) nodes.item(0);
            NodeList value = element.getChildNodes();
            if (value != null && value.getLength() > 0) {
                return value.item(0).getNodeValue();
            }
        }
        return sEmptyString;
    }

    /**
     * Check if the String value is null or equal to
     * {@link CommonParser#STRING_ANY_TYPE} or {@link CommonParser#STRING_NULL}.
     * In those cases the returned value will be empty string.
     * Otherwise the value itself is returned.
     */
    protected static String parseAnyType(String string) {
        // compareTo returns zero only on an exact, case-sensitive match, so "NULL" is returned
        // unchanged while "null" and "anyType{}" become empty.
        return string == null
                || string.compareTo(STRING_NULL) == 0
                || string.compareTo(STRING_ANY_TYPE) == 0
                ? ""
                : string;
    }

    /**
     * If the object is instance of {@link SoapNullObject}, then it will return null.
     * Else it will return the {@code object} itself.
     */
    protected static Object checkNullSoapObject(Object object) {
        // Lets callers treat a null-marker property like a missing one; the returned value still
        // needs a cast to its expected type.
        return object instanceof SoapNullObject ? null : object;
    }
}
