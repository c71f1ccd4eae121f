/*
 * Builds SOAP requests for a web service and sends them over HTTP, offering two calling styles:
 * doQuery throws WebserviceException tagged with an AuthUtils category, while
 * sendQueryAndCatchResponse and sendQuery turn failures into "NOT OK: <message>" strings. Each
 * public operation first calls setMethod, which starts a fresh request body and SOAP action, then
 * attaches the credentials object where its rules allow, then sends. Before each SOAP call a plain
 * connection to the same URL is opened only to read the HTTP status, so a 403 or certificate
 * failure is reported apart from SOAP faults. The envelope is shared across calls: bodyOut is set
 * just before sending and bodyIn is read afterwards. Credentials persist across method switches
 * and are rebuilt when the namespace changes.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.webkit.URLUtil;

import androidx.localbroadcastmanager.content.LocalBroadcastManager;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.HttpURLConnection;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLProtocolException;

import org.kxml2.kdom.Element;
import org.kxml2.kdom.Node;
import org.xmlpull.v1.XmlPullParserException;

public class ApiRequest {
    public static final String AUTHORIZATION = "Authorization";
    public static final String BASIC = "Basic";
    public static final int TIME_OUT = 30000;
    public static final String AUTOLOGIN_PARAMETER = "autologin";
    public static final String CLIENT = "client";
    public static final int BACKEND_AGRESSO = 0;
    public static final int BACKEND_CODA = 1;
    public static final int BACKEND_CURRENT = 2;
    /**
     * OK is what sendQuery returns on success; every failure string built here has the form "NOT
     * OK: <message>".
     */
    public static final String OK = "OK";
    public static final String NOT_OK = "NOT OK";
    public static final String SEPARATOR = ": ";

    /**
     * Property names used inside the credentials object; setNamespace reads them back by these
     * names to rebuild it.
     */
    protected static final String PROPERTY_USERNAME = "Username";
    protected static final String PROPERTY_CREDENTIALS = "credentials";
    protected static final String PROPERTY_PASSWORD = "Password";
    protected static final String PROPERTY_CLIENT = "Client";
    protected static final String PROPERTY_ACCESS_TOKEN = "AccessToken";

    private static final String sMETHOD_GET_TITLES_BY_ID = "GetTitlesById";
    private static final String sMETHOD_ABOUT = "About";
    private static final String sMETHOD_GET_APP_SETUP = "GetAppSetup";
    private static final String sMETHOD_GET_IDS_PARAMETERS = "GetIDsParameters";
    private static final String sMETHOD_GET_HYBRID_FLOW_SETTINGS = "GetHybridFlowSettings";

    public static final String ACTION_FRIDA_DETECTED = "com.pelbefen.FRIDA_DETECTED";

    private static final String sPROPERTY_TITLE_IDS = "TitleIds";
    protected static final String PROPERTY_STRING = "string";

    private static final String sCODA_DETAIL_NAMESPACE = "http://www.coda.com/efinance/schemas/common";
    private static final String sDETAIL = "detail";
    private static final String sDOT = ".";
    private static final String sLICENSING_NO_LICENCE_AVAILABLE = "LICENSING_NO_LICENCE_AVAILABLE";
    private static final String sREASON = "Reason";
    private static final String sTEXT = "Text";
    private static final String sCODE = "code";

    protected String method;
    private String mUrl;
    /**
     * Created once with the starting URL and TIME_OUT; setUrl keeps its URL in step with mUrl.
     */
    private final HttpTransport mAndroidHttpTransport;
    protected SoapObject request;
    /**
     * Set only by sendQuery from a successful body and cleared at the start of doRequest, so
     * createResponseMessage can tell success from an empty reply.
     */
    private SoapObject mResponse;
    protected String namespace;
    protected String soapAction;
    /**
     * Null until setCredentials runs; the API methods attach it to the request after setMethod,
     * because setMethod replaces the request and drops anything added before.
     */
    protected SoapObject credentials;
    protected Context context;
    /**
     * Passed unchanged to every transport call; it starts empty.
     */
    protected List<HeaderProperty> headerPropertyList;
    protected SoapSerializationEnvelope envelope;

    /**
     * setNamespace runs before setMethod because setMethod builds the request and SOAP action from
     * the namespace. Credentials are still null here, so setNamespace skips its rebuild step.
     */
    public ApiRequest(Context context, String url, String namespace, String method) {
        this.context = context;
        mAndroidHttpTransport = new HttpTransport(url, TIME_OUT);
        headerPropertyList = new ArrayList<>();
        envelope = new SoapSerializationEnvelope(110);
        envelope.dotNet = true;
        envelope.implicitTypes = true;
        envelope.xsd = "http://www.w3.org/2001/XMLSchema";
        setNamespace(namespace);
        setMethod(method);
        mResponse = null;
        setUrl(url);
        credentials = null;

        // This replaces the process-wide default cookie handler, so cookies held by the manager of
        // an earlier instance are no longer used after another instance is constructed.
        CookieHandler.setDefault(new CookieManager(null, CookiePolicy.ACCEPT_ALL));
    }

    /**
     * Limits how many 500 ms waits sendQueryAndCatchResponse makes for the SSL setup before it
     * sends anyway.
     */
    private final static int maxNumberSSLAttempts = 3;

    public String getUrl() {
        if (mUrl.contains("?")) {
            mUrl = mUrl.substring(0, mUrl.indexOf("?"));
        }
        return mUrl;
    }

    public void setUrl(String url) {
        mAndroidHttpTransport.setUrl(url);
        mUrl = url;
    }

    protected void setMethod(String method) {
        this.method = method;
        // For namespace "ns" and method "About" the action is "ns/About"; getSoapActionBase can
        // supply a different base.
        soapAction = String.format("%s/%s", getSoapActionBase(), method);
        request = new SoapObject(namespace, method);
    }

    protected String getSoapActionBase() {
        return namespace;
    }

    /**
     * When credentials exist they are rebuilt so their SoapObject carries the new namespace. A
     * token is kept when present; otherwise username, client and password are copied.
     */
    public void setNamespace(String namespace) {
        this.namespace = namespace;
        if (credentials != null) {
            if (credentials.hasProperty(PROPERTY_ACCESS_TOKEN)) {
                setCredentials(credentials.getPropertyAsString(PROPERTY_USERNAME, null),
                        credentials.getPropertyAsString(PROPERTY_CLIENT, null),
                        credentials.getPropertyAsString(PROPERTY_PASSWORD, null),
                        credentials.getPropertyAsString(PROPERTY_ACCESS_TOKEN));
            } else {
                setCredentials(credentials.getPropertyAsString(PROPERTY_USERNAME),
                        credentials.getPropertyAsString(PROPERTY_CLIENT),
                        credentials.getPropertyAsString(PROPERTY_PASSWORD));
            }
        }
    }

    public String getNamespace() {
        return namespace;
    }

    public void setCredentials(String username, String client, String password) {
        setCredentials(username, client, password, null);
    }

    /**
     * CheckFrida runs first and blocks until its detector thread ends, so every credential change
     * costs that wait. With a non-empty token, username and password are not stored, and client is
     * stored only when non-empty. Without a token, all three values are stored as given, nulls
     * included.
     */
    public void setCredentials(String username, String client, String password, String accessToken) {
        CheckFrida();
        credentials = new SoapObject(namespace, PROPERTY_CREDENTIALS);
        if ((accessToken == null) || (accessToken.isEmpty())) {
            credentials.setProperty(PROPERTY_USERNAME, username);
            credentials.setProperty(PROPERTY_CLIENT, client);
            credentials.setProperty(PROPERTY_PASSWORD, password);
        } else {
            if ((client != null) && (!client.isEmpty()))
                credentials.setProperty(PROPERTY_CLIENT, client);
            credentials.setProperty(PROPERTY_ACCESS_TOKEN, accessToken);
        }
    }

    /**
     * Throwing path: offline status, a 403 or certificate failure on the probe, transport errors
     * and SOAP faults all raise WebserviceException. Otherwise the raw bodyIn is returned.
     */
    public Object doQuery() throws WebserviceException {
        checkNetworkAvailability();
        envelope.bodyOut = request;
        checkConnectionPermission();
        makeHttpTransportCall();
        if (isSoapFaultResponse()) {
            DebugLog.logDebug(getClass().getName(), String.format("SoapFault: %s", ((SoapFault) envelope.bodyIn).getMessage()));
            // manageServerErrors always throws, so the return below is reached only when no fault
            // came back.
            manageServerErrors((SoapFault) envelope.bodyIn);
        }
        return envelope.bodyIn;
    }

    private void checkNetworkAvailability() throws WebserviceException {
        if (!AppUtils.isOnline(context)) {
            throw new WebserviceException(AuthUtils.NO_INTERNET_CONNECTION, LocalizedStrings.getString(context, 105));
        }
    }

    /**
     * Opens a throwaway connection only to read the status code. Opening failures become
     * SSL_PROTOCOL_EXCEPTION or a wrapped IOException. A 403 becomes CONNECTION_FORBIDDEN with the
     * text "(403) <server message>".
     */
    private void checkConnectionPermission() throws WebserviceException {
        HttpURLConnection conn = null;
        try {
            conn = getHttpURLConnection();
        } catch (SSLProtocolException e) {
            DebugLog.logDebug(getClass().getName(), e.getMessage());
            throw new WebserviceException(AuthUtils.SSL_PROTOCOL_EXCEPTION, e.getMessage());
        } catch (IOException e) {
            throw new WebserviceException(e);
        }

        int responseCode = 0;
        try {
            responseCode = conn.getResponseCode();
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
            // String.valueOf turns a null message into "null", so the contains check cannot fail
            // on it.
            if (String.valueOf(e.getMessage()).contains("CertPathValidatorException")) {
                conn.disconnect();
                throw new WebserviceException(AuthUtils.SSL_PROTOCOL_EXCEPTION, String.format("(%s) %s", responseCode, e.getMessage()));
            }
        }
        // If reading the code failed for any other reason, responseCode stays 0, which is not 403,
        // so the call carries on to the SOAP request.
        if (isConnectionForbidden(responseCode)) {
            try {
                // The exception is thrown inside the try so that finally disconnects first. If
                // reading the response message throws IOException, that is only logged and the
                // method returns normally.
                throw new WebserviceException(AuthUtils.CONNECTION_FORBIDDEN, String.format("(%s) %s", responseCode, conn.getResponseMessage()));
            } catch (IOException e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
            } finally {
                conn.disconnect();
            }
        } else {
            conn.disconnect();
        }
    }

    private HttpURLConnection getHttpURLConnection() throws IOException {
        URL urlConn = new URL(mUrl);
        URLConnection connection = urlConn.openConnection();
        connection.setConnectTimeout(TIME_OUT);
        return (HttpURLConnection) connection;
    }

    private void makeHttpTransportCall() throws WebserviceException {
        try {
            mAndroidHttpTransport.call(soapAction, envelope, headerPropertyList);
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
            throw new WebserviceException(e);
        }
    }

    private boolean isSoapFaultResponse() {
        return (envelope.bodyIn instanceof SoapFault);
    }

    /**
     * Maps the outcome to one string: an error string passes through updateErrorMessage, a SOAP
     * fault through analyzeException, and any other body is stored in mResponse. On the plain-http
     * path the response and bodyIn can both be null, which ends up as the "NOT OK" message for
     * string 37.
     */
    public String sendQuery() {
        Object response = sendQueryAndCatchResponse();
        if (response instanceof String) return updateErrorMessage((String) response);
        else if (envelope.bodyIn instanceof SoapFault)
            return analyzeException((SoapFault) envelope.bodyIn);
        mResponse = (SoapObject) envelope.bodyIn;
        return createResponseMessage();
    }

    /**
     * Returns either the SOAP body object or a "NOT OK" string from doRequest. For a plain http
     * URL it returns null without sending anything.
     */
    public Object sendQueryAndCatchResponse() {
        Object response = null;
        if (URLUtil.isHttpUrl(mUrl)) {
            // Plain http is not queried; the login screen is requested instead
            context.sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(context, "com.pelbefen.OPEN_LOGIN")));
        } else {
            boolean sslConfigured;
            int numAttempts = 0;
            // Waits briefly for the SSL setup before sending the request
            do {
                sslConfigured = AppPreferences.isSslConfigured(context);
                // Trace when SSL never reports configured: at attempts 0, 1 and 2 it sleeps 500
                // ms; at attempt 3 it sends anyway; the counter then reaches 4 and the loop stops.
                // As soon as SSL reports configured, it sends once and the loop ends.
                if ((sslConfigured == false) && (numAttempts != maxNumberSSLAttempts)) {
                    try {
                        Thread.sleep(500);
                    } catch (InterruptedException e) {
                        DebugLog.logDebug(getClass().getName(), e.toString());
                    }
                } else{
                    response = doRequest();
                }
                numAttempts++;
            } while ((numAttempts <= maxNumberSSLAttempts) && (sslConfigured == false));
        }
        return response;
    }

    /**
     * Non-throwing version of doQuery's steps: probe the status, make the SOAP call, and return
     * bodyIn, or a "NOT OK" string for offline, 403, faults and each kind of exception.
     */
    private Object doRequest() {
        if (AppUtils.isOnline(context)) {
            mResponse = null;
            envelope.bodyOut = request;
            try {
                // Stays -1 when reading the status throws, so the SOAP call is still tried.
                int issueResponseCode = -1;
                URL urlConn = new URL(mUrl);
                URLConnection connection = urlConn.openConnection();
                connection.setConnectTimeout(TIME_OUT);
                HttpURLConnection conn = (HttpURLConnection) connection;
                try {
                    issueResponseCode = conn.getResponseCode();
                } catch (Exception e) {
                    DebugLog.logDebug(getClass().getName(), e.toString());
                }
                if (!isConnectionForbidden(issueResponseCode)) {
                    conn.disconnect();
                    mAndroidHttpTransport.call(soapAction, envelope, headerPropertyList);
                    if (envelope.bodyIn instanceof SoapFault) {
                        DebugLog.logDebug(getClass().getName(), String.format("SoapFault: %s", ((SoapFault) envelope.bodyIn).getMessage()));
                        return readError((SoapFault) envelope.bodyIn);
                    }
                    return envelope.bodyIn;
                } else {
                    // Its "(403) " prefix is what updateErrorMessage looks for to append its extra
                    // text.
                    String forbidden = String.format("(%s) %s", issueResponseCode, conn.getResponseMessage());
                    conn.disconnect();
                    return createNotOkMessage(forbidden);
                }
            } catch (SocketTimeoutException e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
                return createNotOkMessage(LocalizedStrings.getString(context, 17));
            } catch (XmlPullParserException e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
                return createNotOkMessage(38);
            } catch (SoapFault e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
                return createNotOkMessage(e.faultString);
            } catch (IOException e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
                return createNotOkMessage(e.getMessage());
            } catch (Exception e) {
                DebugLog.logDebug(getClass().getName(), e.toString());
                return createNotOkMessage(37);
            }
        } else {
            return createNotOkMessage(105);
        }
    }

    /**
     * Uses the throwing path and sends no credentials.
     */
    public Object about() throws WebserviceException {
        setMethod(sMETHOD_ABOUT);
        return doQuery();
    }

    public Object getAppSetup() {
        setMethod(sMETHOD_GET_APP_SETUP);
        if (credentials != null)
            request.addSoapObject(credentials);
        return sendQueryAndCatchResponse();
    }

    public Object getTitlesById(List<String> titleIds) {
        setMethod(sMETHOD_GET_TITLES_BY_ID);
        // The title ids go first, and credentials follow when they are set.
        request.addSoapObject(createTitleIdsSoapObject(titleIds));
        if (credentials != null)
            request.addSoapObject(credentials);
        return sendQueryAndCatchResponse();
    }

    public Object getIDsParameters() throws WebserviceException {
        setMethod(sMETHOD_GET_IDS_PARAMETERS);
        try {
            // Credentials are sent only when they hold a non-empty Client. Any error while
            // checking is logged, and the query still runs without them.
            if ((credentials != null) && (credentials.findProperty(PROPERTY_CLIENT) != null) && (!credentials.findProperty(PROPERTY_CLIENT).toString().isEmpty())) {
                request.addSoapObject(credentials);
            }
        } catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), e.getMessage());
        }
        return doQuery();
    }

    public Object getHybridFlowSettings() {
        setMethod(sMETHOD_GET_HYBRID_FLOW_SETTINGS);
        // Credentials are attached only when they hold a non-empty access token.
        if ((credentials != null) && (credentials.findProperty(PROPERTY_ACCESS_TOKEN) != null) && (!credentials.findProperty(PROPERTY_ACCESS_TOKEN).toString().isEmpty()))
            request.addSoapObject(credentials);
        return sendQueryAndCatchResponse();
    }

    /**
     * Null ids are skipped. An empty list leaves the TitleIds object with no properties set.
     */
    private SoapObject createTitleIdsSoapObject(List<String> titleIds) {
        SoapObject ret = new SoapObject(namespace, sPROPERTY_TITLE_IDS);
        for (String string : titleIds) {
            if (string == null) continue;
            ret.setProperty(PROPERTY_STRING, string);
        }
        return ret;
    }

    /**
     * Always throws. The fault code's name part is looked up in AuthUtils, and unknown names fall
     * back to SOAP_FAULT_EXCEPTION, with the fault string as the message.
     */
    private void manageServerErrors(SoapFault response) throws WebserviceException {
        AuthUtils defaultError = AuthUtils.SOAP_FAULT_EXCEPTION;
        String errorNumber = getErrorNumber(response.faultCode);
        AuthUtils errorCode = AuthUtils.fromErrorName(errorNumber);
        errorCode = (errorCode != null) ? errorCode : defaultError;
        throw new WebserviceException(errorCode, response.faultString);
    }

    /**
     * Returns the text after the first dot, or the whole code when there is no dot. Example:
     * "Client.AuthenticationError" gives "AuthenticationError", and "a.b.c" gives "b".
     * Pattern.quote is needed because split takes a regex, where a bare "." matches every
     * character.
     */
    private String getErrorNumber(String faultCode) {
        if ((faultCode != null) && (faultCode.contains(sDOT))) {
            return faultCode.split(Pattern.quote(sDOT))[1];
        }
        return faultCode;
    }

    /**
     * With a detail element, it walks detail/Reason/Text and turns a code attribute equal to the
     * licensing constant into string 133. Without detail, a fault code containing
     * "AuthenticationError" is kept verbatim so AuthUtils.isAuthenticationError can match the
     * string later. Anything else, including exceptions during the walk, falls back to the fault
     * message.
     */
    private String readError(SoapFault response) {
        try {
            if (response.detail != null) {
                Node detail = response.detail.getElement("", sDETAIL);
                if (detail != null) {
                    Node reason = detail.getElement(sCODA_DETAIL_NAMESPACE, sREASON);
                    if (reason != null) {
                        Element text = reason.getElement(sCODA_DETAIL_NAMESPACE, sTEXT);
                        if (text != null) {
                            String attributeValue = text.getAttributeValue("", sCODE);
                            if ((attributeValue != null) && (attributeValue.compareTo(sLICENSING_NO_LICENCE_AVAILABLE) == 0)) {
                                return createNotOkMessage(133);
                            }
                        }
                    }
                }
            }
            else if ((response.faultCode != null) && (response.faultCode.contains(AuthUtils.AUTHENTICATION_ERROR.errorName))) {
                return createNotOkMessage(response.faultCode);
            }
        } catch (Exception ex) {
            DebugLog.logDebug(getClass().getName(), ex.toString());
        }
        return createNotOkMessage(response.getMessage());
    }

    private String createResponseMessage() {
        return (mResponse != null) ? OK : createNotOkMessage(37);
    }

    /**
     * Matches only the forbidden string built in doRequest, "NOT OK: (403) …", and appends
     * localized string 95 after a period.
     */
    private String updateErrorMessage(String originalErrMsg) {
        if (originalErrMsg.startsWith(createNotOkMessage(String.format("(%s) ", HttpURLConnection.HTTP_FORBIDDEN)))) {
            return String.format("%s. %s", originalErrMsg, LocalizedStrings.getString(context, 95));
        }
        return originalErrMsg;
    }

    /**
     * A fault string starting with "Authentication failed" is replaced by localized string 39. Any
     * other fault keeps its own text.
     */
    public String analyzeException(SoapFault exception) {
        if (exception.faultString.startsWith("Authentication failed")) return createNotOkMessage(39);
        return createNotOkMessage(exception.faultString);
    }

    /**
     * True whenever an active network is reported, without checking whether it is connected.
     */
    public static boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (cm != null)
            info = cm.getActiveNetworkInfo();

        return (info != null);
    }

    /**
     * Before API 23 it asks for the Wi-Fi network type directly. From API 23 it takes the first
     * Wi-Fi entry among all networks. Only that entry's isConnected decides the result, and it is
     * false when no Wi-Fi entry exists.
     */
    public static boolean isWifiConnected(Context context) {
        boolean result = false;
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo info = null;
        if (cm != null) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
                info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
            } else {
                Network[] networks = cm.getAllNetworks();
                for (Network network : networks) {
                    NetworkInfo networkInfo = cm.getNetworkInfo(network);
                    if ((networkInfo != null) && (networkInfo.getType() == ConnectivityManager.TYPE_WIFI)) {
                        info = networkInfo;
                        break;
                    }
                }
            }
        }
        if (info != null)
            result = info.isConnected();

        return result;
    }

    private String createNotOkMessage(String errMsg) {
        return String.format("%s: %s", NOT_OK, errMsg);
    }

    private String createNotOkMessage(int errMsgId) {
        return createNotOkMessage(LocalizedStrings.getString(context, errMsgId));
    }

    public static String getParameterFromUrl(String url, String paramName) {
        String paramValue = null;
        if (isValidUrl(url)) {
            Uri uri = Uri.parse(url);
            paramValue = uri.getQueryParameter(paramName);
        }
        return paramValue;
    }

    public static boolean isValidUrl(String url) {
        return (URLUtil.isHttpUrl(url) || URLUtil.isHttpsUrl(url));
    }

    /**
     * Runs the detector on a new thread and blocks until it ends. When isDetected reports
     * true, ACTION_FRIDA_DETECTED is broadcast locally; the caller continues either way.
     */
    private void CheckFrida() {
        DbusAuthDetector dbusAuthDetector = new DbusAuthDetector();
        DetectorTask detectorTask = new DetectorTask(dbusAuthDetector);
        Thread NewThread = new Thread(detectorTask);
        NewThread.start();

        //Wait for the method execution to finish
        try {
            NewThread.join();
        } catch (InterruptedException e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }

        if (dbusAuthDetector.isDetected()) {
            Intent intent = new Intent(BaseNavigationActivity.buildActionName(context, ACTION_FRIDA_DETECTED));
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
        }
    }

    public static AccountConfig getAccountSelector(Context context) {
        return new AccountConfig(context.getPackageName());
    }

    /**
     * Only status 403 counts as forbidden here.
     */
    private boolean isConnectionForbidden(int responseCode) {
        return (responseCode == HttpURLConnection.HTTP_FORBIDDEN);
    }
}
