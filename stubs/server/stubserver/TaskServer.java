// Stand-in for the workflow task web service (SOAP 1.1), its IDs-parameters JSON and its sign-in (authorize/token) endpoints;
// not the real server. It answers from, and changes, the data file it loads. Start: java stubs/server/stubserver/TaskServer.java <port> <datafile>
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.Provider;
import java.security.SecureRandom;
import java.security.Security;
import java.security.cert.X509Certificate;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.regex.Pattern;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

import static java.nio.charset.StandardCharsets.UTF_8;

public final class TaskServer {
    public static final String ENDPOINT = "/services/common/mobile/workflowtasks-11.3-(wrapped)";
    public static final String IDS_PARAMETERS_PATH = "/services/common/mobile/ids-parameters";
    public static final String AUTHORIZE_PATH = "/connect/authorize";
    public static final String TOKEN_PATH = "/connect/token";
    private static final String COMMON_NS = "http://www.coda.com/efinance/schemas/common";
    private static final String SOAP_NS = "http://schemas.xmlsoap.org/soap/envelope/";

    private final HttpsServer server;
    private final ExecutorService executor;
    private final X509Certificate certificate;
    private final Element data;
    private final List<String> processed = new ArrayList<>();
    private final Map<String, Object[]> accessTokens = new HashMap<>(); // token -> {user id, expiry millis}
    private final Map<String, String> refreshTokens = new HashMap<>();  // token -> user id
    private final Map<String, String[]> codes = new HashMap<>();        // code -> {user, client, redirect, challenge, method}
    private final SecureRandom random = new SecureRandom();

    private TaskServer(int port, Path dataFile) throws Exception {
        data = parse(Files.newInputStream(dataFile)).getDocumentElement();
        char[] pass = UUID.randomUUID().toString().toCharArray();
        KeyStore ks = selfSignedKeyStore(pass);
        certificate = (X509Certificate) ks.getCertificate("server");
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(ks, pass);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), null, null);
        // The JDK's TLS classes set up their named groups once, from the first EC provider; Conscrypt (which Robolectric
        // puts first on some hosts) rejects some of them, so they are set up here with Conscrypt out of the way.
        Provider conscrypt = Security.getProvider("Conscrypt");
        Security.removeProvider("Conscrypt");
        try { ssl.createSSLEngine(); } finally { if (conscrypt != null) Security.insertProviderAt(conscrypt, 1); }
        server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext(ENDPOINT, guard(this::soap));
        server.createContext(IDS_PARAMETERS_PATH, guard(this::idsParameters));
        server.createContext(AUTHORIZE_PATH, guard(this::authorize));
        server.createContext(TOKEN_PATH, guard(this::token));
        executor = Executors.newCachedThreadPool(r -> { Thread t = new Thread(r, "task-server"); t.setDaemon(true); return t; });
        server.setExecutor(executor);
        server.start();
    }

    /** Starts the server on 127.0.0.1 (port 0 = any free port) with the data of the given file. */
    public static TaskServer start(int port, Path dataFile) {
        try {
            return new TaskServer(port, dataFile);
        } catch (Exception e) {
            throw new IllegalStateException("task server did not start: " + e, e);
        }
    }

    public int port() { return server.getAddress().getPort(); }

    public String baseUrl() { return "https://localhost:" + port(); }

    public X509Certificate certificate() { return certificate; }

    public void stop() { server.stop(0); executor.shutdownNow(); }

    /** One line per ProcessTaskAction/SaveTask call: "Method user taskIdValues actionIdValues ok|failed ARG=v1,v2 ...". */
    public synchronized List<String> processedActions() { return new ArrayList<>(processed); }

    /** Forgets every access token it issued (refresh tokens stay), so the next Bearer call fails authentication. */
    public synchronized void revokeAccessTokens() { accessTokens.clear(); }

    public static void main(String[] args) throws Exception {
        if (args.length != 2) {
            System.err.println("usage: java stubs/server/stubserver/TaskServer.java <port> <datafile>");
            System.exit(2);
        }
        TaskServer s = start(Integer.parseInt(args[0]), Path.of(args[1]));
        System.out.println("Task server stand-in: " + s.baseUrl());
        System.out.println("SOAP endpoint: " + s.baseUrl() + ENDPOINT);
        Thread.currentThread().join();
    }

    // ---------------------------------------------------------------- HTTP plumbing

    private interface Handler { void handle(HttpExchange ex) throws Exception; }

    private static HttpHandler guard(Handler h) {
        return ex -> {
            try {
                h.handle(ex);
            } catch (Exception e) {
                send(ex, 500, "text/plain", e.toString());
            }
        };
    }

    private static void send(HttpExchange ex, int status, String type, String body) throws IOException {
        byte[] bytes = body.getBytes(UTF_8);
        ex.getResponseHeaders().set("Content-Type", type);
        ex.sendResponseHeaders(status, bytes.length == 0 ? -1 : bytes.length);
        if (bytes.length > 0) {
            try (OutputStream os = ex.getResponseBody()) { os.write(bytes); }
        }
        ex.close();
    }

    private static KeyStore selfSignedKeyStore(char[] pass) throws Exception {
        Path dir = Files.createTempDirectory("task-server");
        Path file = dir.resolve("server.p12");
        try {
            String keytool = Path.of(System.getProperty("java.home"), "bin", "keytool").toString();
            Process p = new ProcessBuilder(keytool, "-genkeypair", "-alias", "server", "-keyalg", "RSA", "-keysize", "2048",
                    "-validity", "30", "-dname", "CN=localhost", "-ext", "SAN=dns:localhost",
                    "-storetype", "PKCS12", "-keystore", file.toString(), "-storepass", new String(pass), "-keypass", new String(pass))
                    .redirectErrorStream(true).start();
            String out = new String(p.getInputStream().readAllBytes(), UTF_8);
            if (p.waitFor() != 0) throw new IllegalStateException("keytool failed: " + out);
            KeyStore ks = KeyStore.getInstance("PKCS12");
            try (InputStream in = Files.newInputStream(file)) { ks.load(in, pass); }
            return ks;
        } finally {
            Files.deleteIfExists(file);
            Files.deleteIfExists(dir);
        }
    }

    private static Map<String, String> form(String s) {
        Map<String, String> m = new LinkedHashMap<>();
        if (s == null) return m;
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int i = pair.indexOf('=');
            m.put(URLDecoder.decode(i < 0 ? pair : pair.substring(0, i), UTF_8), i < 0 ? "" : URLDecoder.decode(pair.substring(i + 1), UTF_8));
        }
        return m;
    }

    private static String query(Map<String, String> m) {
        StringBuilder b = new StringBuilder();
        m.forEach((k, v) -> b.append(b.length() == 0 ? "" : "&").append(k).append('=').append(URLEncoder.encode(v, UTF_8)));
        return b.toString();
    }

    // ---------------------------------------------------------------- XML helpers

    private static Document parse(InputStream in) throws Exception {
        DocumentBuilderFactory f = DocumentBuilderFactory.newInstance();
        f.setNamespaceAware(true);
        f.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
        try (in) { return f.newDocumentBuilder().parse(in); }
    }

    private static String name(Node n) { return n.getLocalName() != null ? n.getLocalName() : n.getNodeName(); }

    /** Element children with the given local name (null = all), namespaces ignored. */
    private static List<Element> kids(Element e, String name) {
        List<Element> r = new ArrayList<>();
        if (e == null) return r;
        for (Node n = e.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && (name == null || name.equals(name(n)))) r.add((Element) n);
        }
        return r;
    }

    private static Element kid(Element e, String name) {
        List<Element> k = kids(e, name);
        return k.isEmpty() ? null : k.get(0);
    }

    private static String txt(Element e, String name) {
        Element k = kid(e, name);
        return k == null ? "" : k.getTextContent().trim();
    }

    private static String a(Element e, String attr) { return e == null ? "" : e.getAttribute(attr); }

    private static boolean b(Element e, String attr) { return "true".equalsIgnoreCase(a(e, attr)); }

    /** All descendants with the local name tag (any namespace), in document order. */
    private static List<Element> all(Element e, String tag) {
        List<Element> r = new ArrayList<>();
        if (e == null) return r;
        NodeList nl = e.getElementsByTagNameNS("*", tag);
        for (int i = 0; i < nl.getLength(); i++) r.add((Element) nl.item(i));
        return r;
    }

    private static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** Small writer for the reply XML. */
    private static final class X {
        final StringBuilder b = new StringBuilder();
        X o(String n) { b.append('<').append(n).append('>'); return this; }
        X c(String n) { b.append("</").append(n).append('>'); return this; }
        X v(String n, Object v) {
            String s = v == null ? "" : String.valueOf(v);
            if (s.isEmpty()) b.append('<').append(n).append("/>");
            else o(n).b.append(esc(s)).append("</").append(n).append('>');
            return this;
        }
    }

    /** ServerIds of a request list element, as "Name=Value" strings. */
    private static Set<String> reqIds(Element list) {
        Set<String> r = new LinkedHashSet<>();
        for (Element id : kids(list, null)) {
            String n = txt(id, "Name"), v = txt(id, "Value");
            if (!n.isEmpty() || !v.isEmpty()) r.add(n + "=" + v);
        }
        return r;
    }

    /** ServerIds of a data element's ids attribute ("Name=Value Name=Value"). */
    private static Set<String> ids(Element e) {
        return new LinkedHashSet<>(Arrays.asList(a(e, "ids").trim().split("\\s+")));
    }

    private static void writeIds(X x, String name, Set<String> ids) {
        x.o(name);
        for (String id : ids) {
            int i = id.indexOf('=');
            x.o("ServerId").v("Name", id.substring(0, i)).v("Value", id.substring(i + 1)).c("ServerId");
        }
        x.c(name);
    }

    private static String values(Set<String> ids) {
        StringBuilder b = new StringBuilder();
        for (String id : ids) b.append(b.length() == 0 ? "" : "/").append(id.substring(id.indexOf('=') + 1));
        return b.toString();
    }

    /** SQL LIKE with % wildcards, case-insensitive; a pattern without % matches as "contains". */
    private static boolean like(String pattern, String... candidates) {
        if (pattern == null || pattern.isEmpty()) return true;
        if (!pattern.contains("%")) pattern = "%" + pattern + "%";
        String[] parts = pattern.split("%", -1);
        StringBuilder re = new StringBuilder();
        for (int i = 0; i < parts.length; i++) re.append(i > 0 ? ".*" : "").append(parts[i].isEmpty() ? "" : Pattern.quote(parts[i]));
        Pattern p = Pattern.compile(re.toString(), Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
        for (String c : candidates) if (c != null && p.matcher(c).matches()) return true;
        return false;
    }

    // ---------------------------------------------------------------- data lookups

    private Element find(String tag, String attr, String value) {
        for (Element e : kids(data, tag)) if (a(e, attr).equalsIgnoreCase(value)) return e;
        return null;
    }

    private Element findTask(Set<String> ids) {
        for (Element g : kids(data, "group")) for (Element t : kids(g, "task")) if (ids(t).equals(ids)) return t;
        return null;
    }

    private static List<Element> actions(Element task) {
        List<Element> own = kids(task, "action");
        return own.isEmpty() ? kids((Element) task.getParentNode(), "action") : own;
    }

    private static Element byIds(List<Element> list, Set<String> ids) {
        for (Element e : list) if (ids(e).equals(ids)) return e;
        return null;
    }

    /** Entries {code, label, kind} of a value list: generated from a rule and/or listed. */
    private List<String[]> listEntries(String listName) {
        List<String[]> r = new ArrayList<>();
        Element list = find("valueList", "name", listName);
        if (list == null) return r;
        if (!a(list, "generate").isEmpty()) {
            for (int i = 1; i <= Integer.parseInt(a(list, "generate")); i++) {
                r.add(new String[] {String.format(a(list, "code"), i), String.format(a(list, "label"), i), "Other"});
            }
        }
        r.addAll(inline(list));
        return r;
    }

    private static List<String[]> inline(Element e) {
        List<String[]> r = new ArrayList<>();
        for (Element v : kids(e, "v")) r.add(new String[] {a(v, "code"), a(v, "label"), a(v, "kind").isEmpty() ? "Other" : a(v, "kind")});
        return r;
    }

    private List<String[]> argValues(Element arg) {
        return a(arg, "list").isEmpty() ? inline(arg) : listEntries(a(arg, "list"));
    }

    private byte[] content(Element doc) { return Base64.getMimeDecoder().decode(doc.getTextContent().trim()); }

    // ---------------------------------------------------------------- reply shapes (as the app's parsers read them)

    private static void displayData(X x, Element item, Map<String, String[]> overrides) {
        String[] o = overrides == null ? null : overrides.get(a(item, "name"));
        x.o("DisplayData").v("ElementName", a(item, "name")).v("Label", a(item, "label")).v("ValueType", a(item, "type"))
                .v("Value", o != null ? o[0] : a(item, "value")).v("ValueDescription", o != null ? o[1] : a(item, "desc"))
                .v("DateFormat", a(item, "format")).v("CanZoom", b(item, "canZoom")).v("Editable", b(item, "editable"))
                .v("TriggerValidation", b(item, "validate")).c("DisplayData");
    }

    private static void group(X x, String name, Element g, Map<String, String[]> overrides) {
        x.o(name).v("Label", a(g, "label")).o("Items");
        for (Element i : kids(g, "item")) displayData(x, i, overrides);
        x.c("Items").o("Children");
        for (Element i : kids(g, "child")) displayData(x, i, overrides);
        x.c("Children").c(name);
    }

    private static void groups(X x, String name, Element parent, String tag) {
        x.o(name);
        for (Element g : kids(parent, tag)) group(x, "DisplayDataGroup", g, null);
        x.c(name);
    }

    private void documents(X x, Element owner) {
        String[] docs = a(owner, "docs").trim().isEmpty() ? new String[0] : a(owner, "docs").trim().split("\\s+");
        x.o("AttachedDocumentsInfo").v("PrimaryDocumentId", docs.length > 0 ? docs[0] : "").o("Documents");
        for (String id : docs) {
            Element d = find("document", "id", id);
            if (d == null) continue;
            x.o("DocumentInfo").v("DocumentId", a(d, "id")).v("MimeType", a(d, "mime")).v("DataSize", content(d).length)
                    .v("Label", a(d, "label")).v("HasThumbnail", a(d, "mime").startsWith("image/")).c("DocumentInfo");
        }
        x.c("Documents").c("AttachedDocumentsInfo");
    }

    private static void log(X x, Element owner) {
        x.o("WorkflowLog");
        for (Element e : kids(owner, "event")) {
            x.o("WorkflowLogEvent").v("TimeStamp", a(e, "time")).v("EventType", a(e, "type")).v("UserId", a(e, "user"))
                    .v("UserComment", a(e, "comment")).v("EventFriendlyText", a(e, "text")).c("WorkflowLogEvent");
        }
        x.c("WorkflowLog");
    }

    private static void taskInfo(X x, Element t) {
        x.v("Label", a(t, "label"));
        writeIds(x, "TaskId", ids(t));
        groups(x, "TaskInfoDataList", t, "info");
    }

    private void fullTask(X x, Element t) {
        taskInfo(x, t);
        groups(x, "TaskHeaderDataList", t, "header");
        groups(x, "RelatedInfo", t, "related");
        x.o("DetailList");
        for (Element d : kids(t, "detail")) {
            x.o("DetailInfo").v("Label", a(d, "label"));
            writeIds(x, "DetailId", ids(d));
            groups(x, "DetailDataList", d, "data");
            x.o("SubDetailList");
            for (Element s : kids(d, "sub")) {
                x.o("SubDetailInfo").v("Label", a(s, "label"));
                writeIds(x, "DetailId", ids(s));
                groups(x, "SubDetailDataList", s, "data");
                x.c("SubDetailInfo");
            }
            x.c("SubDetailList");
            log(x, d);
            documents(x, d);
            x.v("Editable", b(d, "editable")).c("DetailInfo");
        }
        x.c("DetailList").o("Actions");
        for (Element ac : actions(t)) {
            x.o("ActionInfo").v("Label", a(ac, "label"));
            writeIds(x, "ActionId", ids(ac));
            x.v("ActionType", a(ac, "type")).o("ActionArgumentList");
            for (Element arg : kids(ac, "arg")) {
                writeIds(x.o("ActionArgumentInfo"), "ActionArgumentId", ids(arg));
                x.v("Label", a(arg, "label")).v("ArgumentKind", a(arg, "kind")).o("ValueList");
                for (String[] v : inline(arg)) argumentValue(x, v);
                x.c("ValueList").v("Mandatory", b(arg, "mandatory")).v("DefaultValue", a(arg, "default"))
                        .v("MaxLength", a(arg, "maxLength").isEmpty() ? "0" : a(arg, "maxLength")).c("ActionArgumentInfo");
            }
            x.c("ActionArgumentList").c("ActionInfo");
        }
        x.c("Actions");
        log(x, t);
        documents(x, t);
    }

    private static void argumentValue(X x, String[] v) {
        x.o("ActionArgumentValue").v("Label", v[1]).v("Value", v[0]).v("ValueKind", v[2]).c("ActionArgumentValue");
    }

    // ---------------------------------------------------------------- SOAP

    private static final class Fault extends Exception {
        private static final long serialVersionUID = 1L;
        final String code, detailCode;
        Fault(String code, String message, String detailCode) { super(message); this.code = code; this.detailCode = detailCode; }
    }

    private static Fault invalid(String message) { return new Fault("s.InvalidParameterError", message, null); }

    private void soap(HttpExchange ex) throws Exception {
        if (!"POST".equals(ex.getRequestMethod())) {
            send(ex, 200, "text/html; charset=utf-8", "<html><body>Workflow task service (stand-in)</body></html>");
            return;
        }
        byte[] body = ex.getRequestBody().readAllBytes();
        String reply;
        int status = 200;
        try {
            Element env;
            try {
                env = parse(new ByteArrayInputStream(body)).getDocumentElement();
            } catch (Exception e) {
                throw invalid("Request is not XML: " + e.getMessage());
            }
            Element call = kid(kid(env, "Body"), null);
            String action = ex.getRequestHeaders().getFirst("SOAPAction");
            String method = call != null ? name(call) : action == null ? "" : action.replace("\"", "").replaceAll(".*/", "");
            String ns = call == null || call.getNamespaceURI() == null ? "" : call.getNamespaceURI();
            X x = new X();
            synchronized (this) {
                Element user = "About".equals(method) ? null : authenticate(ex);
                String company = user == null || "GetHybridFlowSettings".equals(method) ? "" : company(env, user);
                call(method, call, user, company, x);
            }
            reply = "<" + method + "Response" + (ns.isEmpty() ? "" : " xmlns=\"" + esc(ns) + "\"") + "><" + method + "Result>"
                    + x.b + "</" + method + "Result></" + method + "Response>";
        } catch (Fault f) {
            status = 500;
            reply = "<soap:Fault><faultcode>" + f.code + "</faultcode><faultstring>" + esc(f.getMessage()) + "</faultstring>"
                    + (f.detailCode == null ? "" : "<detail><detail><c:Reason xmlns:c=\"" + COMMON_NS + "\"><c:Text code=\""
                    + f.detailCode + "\">" + esc(f.getMessage()) + "</c:Text></c:Reason></detail></detail>") + "</soap:Fault>";
        } catch (RuntimeException e) {
            status = 500;
            reply = "<soap:Fault><faultcode>s.GeneralError</faultcode><faultstring>" + esc(String.valueOf(e)) + "</faultstring></soap:Fault>";
        }
        send(ex, status, "text/xml; charset=utf-8", "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\""
                + SOAP_NS + "\"><soap:Body>" + reply + "</soap:Body></soap:Envelope>");
    }

    /** Basic user:password against the data's users, or a Bearer token this server issued. */
    private Element authenticate(HttpExchange ex) throws Fault {
        String h = ex.getRequestHeaders().getFirst("Authorization");
        Element user = null;
        if (h != null && h.regionMatches(true, 0, "Basic ", 0, 6)) {
            try {
                String up = new String(Base64.getDecoder().decode(h.substring(6).trim()), UTF_8);
                int i = up.indexOf(':');
                Element u = i < 0 ? null : find("user", "id", up.substring(0, i));
                if (u != null && a(u, "password").equals(up.substring(i + 1))) user = u;
            } catch (IllegalArgumentException ignored) {
                // not base64: stays unauthenticated
            }
        } else if (h != null && h.regionMatches(true, 0, "Bearer ", 0, 7)) {
            Object[] t = accessTokens.get(h.substring(7).trim());
            if (t != null && (Long) t[1] > System.currentTimeMillis()) user = find("user", "id", (String) t[0]);
        }
        if (user == null) throw new Fault("s.AuthenticationError", "Authentication failed: unknown user, wrong password or invalid token", null);
        return user;
    }

    /** The Options header's company (else the user's client); it must be known and licensed. */
    private String company(Element env, Element user) throws Fault {
        String company = a(kid(kid(env, "Header"), "Options"), "company");
        Element c = find("company", "code", company.isEmpty() ? a(user, "client") : company);
        if (c == null) throw new Fault("s.AuthenticationError", "Authentication failed: unknown company " + company, null);
        if (!b(c, "licensed")) {
            throw new Fault("s.GeneralError", "No licence available for company " + a(c, "code"), "LICENSING_NO_LICENCE_AVAILABLE");
        }
        return a(c, "code");
    }

    private void call(String method, Element call, Element user, String company, X x) throws Fault {
        switch (method) {
            case "About": {
                String[] flags = a(kid(data, "about"), "diagnostics").trim().split("\\s+");
                byte[] raw = new byte[flags.length];
                for (int i = 0; i < flags.length; i++) raw[i] = Byte.parseByte(flags[i]);
                x.b.append(esc("<About><MobileDiagnostics>" + Base64.getEncoder().encodeToString(raw) + "</MobileDiagnostics></About>"));
                return;
            }
            case "GetHybridFlowSettings":
                x.b.append(esc("<HybridFlowSettings><NativeClientSecret>" + esc(a(kid(data, "openid"), "clientSecret"))
                        + "</NativeClientSecret></HybridFlowSettings>"));
                return;
            case "GetEnvironment": {
                Element env = kid(data, "environment");
                x.o("System").v("SystemType", a(env, "systemType")).v("Label", a(env, "label"))
                        .v("DecimalSeparator", a(env, "decimalSeparator")).v("GroupSeparator", a(env, "groupSeparator")).o("GroupSizes");
                for (String s : a(env, "groupSizes").trim().split("\\s+")) if (!s.isEmpty()) x.v("int", s);
                x.c("GroupSizes").c("System").o("User").v("UserID", a(user, "id")).v("Name", a(user, "name"))
                        .v("Client", company).v("Language", a(user, "language")).c("User");
                return;
            }
            case "GetTitlesById":
                for (Element id : kids(kid(call, "TitleIds"), null)) {
                    Element t = find("title", "id", id.getTextContent().trim());
                    if (t != null) x.o("Title").v("Id", a(t, "id")).v("Value", t.getTextContent()).c("Title");
                }
                return;
            case "GetTaskGroups":
                for (Element g : kids(data, "group")) {
                    List<Element> open = new ArrayList<>();
                    for (Element t : kids(g, "task")) if (!b(t, "removed")) open.add(t);
                    if (open.isEmpty()) continue;
                    x.o("TaskGroupInfo").v("Label", a(g, "label"));
                    writeIds(x, "GroupId", ids(g));
                    x.o("TaskInfoList");
                    for (Element t : open) { x.o("TaskInfo"); taskInfo(x, t); x.c("TaskInfo"); }
                    x.c("TaskInfoList").c("TaskGroupInfo");
                }
                return;
            case "GetTask":
                fullTask(x, openTask(call));
                return;
            case "GetDocument": {
                Element d = find("document", "id", txt(call, "DocumentId"));
                if (d == null) throw invalid("Unknown document " + txt(call, "DocumentId"));
                boolean thumb = "true".equalsIgnoreCase(txt(call, "RequestingThumbnail"));
                byte[] bytes = thumb && !a(d, "mime").startsWith("image/") ? new byte[0] : content(d);
                x.v("DocumentId", a(d, "id")).v("MimeType", a(d, "mime")).v("DataSize", bytes.length).v("Label", a(d, "label"))
                        .v("FileContent", Base64.getEncoder().encodeToString(bytes));
                return;
            }
            case "GetActionArgumentValues": {
                Element task = openTask(call);
                Element ac = byIds(actions(task), reqIds(kid(call, "ActionId")));
                Element argIds = kid(call, "ActionArgumentId") != null ? kid(call, "ActionArgumentId") : kid(call, "ActionArgumentInfoId");
                Element arg = ac == null ? null : byIds(kids(ac, "arg"), reqIds(argIds));
                if (arg == null) throw invalid("Unknown action or action argument");
                for (String[] v : argValues(arg)) if (like(txt(call, "SearchValue"), v[0], v[1])) argumentValue(x, v);
                return;
            }
            case "GetValueList": {
                Element item = field(call);
                List<String[]> hits = new ArrayList<>();
                for (String[] v : listEntries(a(item, "list"))) if (like(txt(call, "SearchString"), v[0], v[1])) hits.add(v);
                int from = Math.max(0, intOf(txt(call, "StartPosition"))); // values to skip; 0 = from the start
                int size = intOf(txt(call, "BatchSize")) > 0 ? intOf(txt(call, "BatchSize")) : hits.size();
                x.v("Field", txt(call, "Field")).o("Items");
                for (String[] v : hits.subList(Math.min(from, hits.size()), Math.min(from + size, hits.size()))) {
                    x.o("LegalValue").v("Value", v[0]).v("Description", v[1]).c("LegalValue");
                }
                x.c("Items");
                return;
            }
            case "ValidateField":
                validateField(call, x);
                return;
            case "ProcessTaskAction":
            case "SaveTask":
                processAction(method, call, user, x);
                return;
            default:
                throw invalid("Unknown method " + method);
        }
    }

    private static int intOf(String s) {
        try { return Integer.parseInt(s); } catch (NumberFormatException e) { return 0; }
    }

    private Element openTask(Element call) throws Fault {
        Element t = findTask(reqIds(kid(call, "TaskId")));
        if (t == null || b(t, "removed")) throw invalid("Task not found or no longer in the task list");
        return t;
    }

    /** The item named by Field, within the detail whose ids hold the request's TaskDetailId ids (or anywhere in the task). */
    private Element field(Element call) throws Fault {
        Element task = openTask(call);
        Set<String> detailIds = reqIds(kid(call, "TaskDetailId"));
        List<Element> scopes = new ArrayList<>();
        for (Element d : all(task, "detail")) if (ids(d).containsAll(detailIds)) scopes.add(d);
        for (Element d : all(task, "sub")) if (ids(d).containsAll(detailIds)) scopes.add(d);
        if (scopes.isEmpty() || detailIds.isEmpty()) scopes.add(task);
        for (Element scope : scopes) {
            for (Element item : all(scope, "item")) if (a(item, "name").equals(txt(call, "Field"))) return item;
            for (Element item : all(scope, "child")) if (a(item, "name").equals(txt(call, "Field"))) return item;
        }
        throw invalid("Unknown field " + txt(call, "Field"));
    }

    /** Error text when value does not fit the kind/legal values, else null. */
    private String check(String label, String kind, String value, List<String[]> legal, int maxLength) {
        try {
            switch (kind) {
                case "Integer": Long.parseLong(value); break;
                case "Decimal": new BigDecimal(value.replace(',', '.')); break;
                case "Boolean": if (!value.equalsIgnoreCase("true") && !value.equalsIgnoreCase("false")) return label + ": not true/false"; break;
                case "DateTime":
                    try { LocalDateTime.parse(value); } catch (RuntimeException e) { LocalDate.parse(value); }
                    break;
                default: break;
            }
        } catch (RuntimeException e) {
            return label + ": '" + value + "' is not a valid " + kind;
        }
        if (maxLength > 0 && value.length() > maxLength) return label + ": longer than " + maxLength + " characters";
        if (legal != null) {
            for (String[] v : legal) if (v[0].equals(value)) return null;
            return label + ": '" + value + "' is not a legal value";
        }
        return null;
    }

    private void validateField(Element call, X x) throws Fault {
        Element task = openTask(call);
        Element item = field(call);
        String value = txt(call, "NewValue");
        List<String[]> legal = a(item, "list").isEmpty() ? null : listEntries(a(item, "list"));
        String error = !b(item, "editable") ? a(item, "label") + " cannot be changed"
                : value.isEmpty() ? null : check(a(item, "label"), a(item, "type"), value, legal, 0);
        writeIds(x, "TaskId", ids(task));
        writeIds(x, "TaskDetailId", reqIds(kid(call, "TaskDetailId")));
        x.v("Success", error == null);
        if (error == null) {
            Map<String, String[]> overrides = new HashMap<>(); // the app's unsaved values, then the new one
            for (Element d : all(kid(call, "Detail"), "ElementName")) {
                Element dd = (Element) d.getParentNode();
                if (!d.getTextContent().trim().isEmpty()) overrides.put(d.getTextContent().trim(), new String[] {txt(dd, "Value"), txt(dd, "ValueDescription")});
            }
            String desc = value;
            if (legal != null) for (String[] v : legal) if (v[0].equals(value)) desc = v[1];
            overrides.put(a(item, "name"), new String[] {value, desc});
            group(x, "Detail", (Element) item.getParentNode(), overrides);
        }
        x.o("Errors");
        if (error != null) x.v("String", error);
        x.c("Errors");
    }

    private void processAction(String method, Element call, Element user, X x) {
        Set<String> taskIds = reqIds(kid(call, "TaskId"));
        Set<String> actionIds = reqIds(kid(call, "ActionId"));
        Element task = findTask(taskIds);
        Element ac = task == null ? null : byIds(actions(task), actionIds);
        List<String> errors = new ArrayList<>();
        StringBuilder argsText = new StringBuilder();
        String comment = "";
        if (task == null || b(task, "removed")) errors.add("Task not found or no longer in the task list");
        else if (ac == null) errors.add("Unknown action " + values(actionIds));
        else {
            Map<Element, List<String>> given = new HashMap<>();
            for (Element aa : kids(kid(call, "ActionArguments"), null)) {
                Element arg = byIds(kids(ac, "arg"), reqIds(kid(aa, "ActionArgumentId")));
                List<String> vals = new ArrayList<>();
                for (Element v : kids(kid(aa, "ValueList"), null)) if (!v.getTextContent().trim().isEmpty()) vals.add(v.getTextContent().trim());
                if (arg == null) errors.add("Unknown action argument " + values(reqIds(kid(aa, "ActionArgumentId"))));
                else given.put(arg, vals);
            }
            for (Element arg : kids(ac, "arg")) {
                List<String> vals = given.getOrDefault(arg, List.of());
                String kind = a(arg, "kind");
                argsText.append(' ').append(values(ids(arg))).append('=').append(String.join(",", vals));
                if (vals.isEmpty() && b(arg, "mandatory")) errors.add(a(arg, "label") + " is mandatory");
                if (vals.size() > 1 && !kind.equals("MultipleChoiceList")) errors.add(a(arg, "label") + " takes one value");
                boolean listed = kind.endsWith("ChoiceList") || kind.equals("Search");
                for (String v : vals) {
                    String e = check(a(arg, "label"), kind, v, listed ? argValues(arg) : null, intOf(a(arg, "maxLength")));
                    if (e != null) errors.add(e);
                }
                if (kind.equals("Text") && !vals.isEmpty() && comment.isEmpty()) comment = vals.get(0);
            }
            if (!a(ac, "fails").isEmpty()) errors.add(a(ac, "fails"));
        }
        boolean ok = errors.isEmpty();
        if (ok) {
            if (method.equals("SaveTask")) saveFields(task, kid(call, "Task"));
            Element ev = task.getOwnerDocument().createElement("event");
            ev.setAttribute("time", new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss").format(new Date()));
            ev.setAttribute("type", a(ac, "label"));
            ev.setAttribute("user", a(user, "id"));
            ev.setAttribute("comment", comment);
            ev.setAttribute("text", a(ac, "performed") + " by " + a(user, "name"));
            task.appendChild(ev);
            if (b(ac, "removes")) task.setAttribute("removed", "true");
        }
        processed.add(method + " " + a(user, "id") + " " + values(taskIds) + " " + values(actionIds) + " " + (ok ? "ok" : "failed") + argsText);
        writeIds(x, "TaskId", taskIds);
        x.v("Success", ok).v("ActionPerformedLabel", ok ? a(ac, "performed") : "").o("Errors");
        for (String e : errors) x.v("string", e);
        x.c("Errors").v("RemovedFromTaskList", ok && b(ac, "removes"));
    }

    /** SaveTask: the Value/ValueDescription sent for editable items of each detail are kept in the data. */
    private static void saveFields(Element task, Element sent) {
        for (Element di : kids(kid(sent, "DetailList"), null)) {
            Element detail = byIds(kids(task, "detail"), reqIds(kid(di, "DetailId")));
            if (detail == null) continue;
            for (Element n : all(di, "ElementName")) {
                Element dd = (Element) n.getParentNode();
                for (Element item : all(detail, "item")) {
                    if (b(item, "editable") && a(item, "name").equals(n.getTextContent().trim())) {
                        item.setAttribute("value", txt(dd, "Value"));
                        item.setAttribute("desc", txt(dd, "ValueDescription"));
                    }
                }
            }
        }
    }

    // ---------------------------------------------------------------- IDs parameters (JSON) and sign-in

    private static String json(Map<String, Object> m) {
        StringBuilder b = new StringBuilder("{");
        m.forEach((k, v) -> b.append(b.length() > 1 ? "," : "").append('"').append(k).append("\":")
                .append(v instanceof String ? "\"" + ((String) v).replace("\\", "\\\\").replace("\"", "\\\"") + "\"" : v));
        return b.append('}').toString();
    }

    private void idsParameters(HttpExchange ex) throws IOException {
        Element o = kid(data, "openid");
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("identityServerTenantId", a(o, "tenant"));
        m.put("openIdAuthorisationEndPoint", baseUrl() + AUTHORIZE_PATH);
        m.put("openIdClientId", a(o, "clientId"));
        m.put("useContainerManagedAuthentication", b(o, "containerManaged"));
        m.put("useOpenIDConnectAuthentication", b(o, "enabled"));
        send(ex, 200, "application/json", json(m));
    }

    private String newToken() {
        byte[] b = new byte[24];
        random.nextBytes(b);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(b);
    }

    private String accessToken(String user) {
        String t = newToken();
        accessTokens.put(t, new Object[] {user, System.currentTimeMillis() + 1000L * lifetime()});
        return t;
    }

    private long lifetime() {
        String s = a(kid(data, "openid"), "tokenLifetime");
        return s.isEmpty() ? 3600 : Long.parseLong(s);
    }

    /** Unsigned JWT (alg none) with the claims AppAuth checks: iss, sub, aud, exp, iat; no nonce. Also accepted as Bearer (backend 1 sends it). */
    private String idToken(String user, String clientId) {
        long now = System.currentTimeMillis() / 1000;
        Map<String, Object> claims = new LinkedHashMap<>();
        claims.put("iss", baseUrl() + "/");
        claims.put("sub", user);
        claims.put("aud", clientId);
        claims.put("exp", now + lifetime());
        claims.put("iat", now);
        Base64.Encoder e = Base64.getUrlEncoder().withoutPadding();
        // OpenID Connect allows alg none only when no ID token comes from the authorization
        // endpoint and the client registered for it; here the same unsigned token is also returned
        // from implicit and hybrid redirects.
        String t = e.encodeToString("{\"alg\":\"none\",\"typ\":\"JWT\"}".getBytes(UTF_8)) + "." + e.encodeToString(json(claims).getBytes(UTF_8)) + ".";
        accessTokens.put(t, new Object[] {user, 1000L * (now + lifetime())});
        return t;
    }

    /** Signs in login_hint (if a known user) or the data's openid user, and redirects with state and a code and/or tokens. */
    private synchronized void authorize(HttpExchange ex) throws IOException {
        Map<String, String> q = form(ex.getRequestURI().getRawQuery());
        Element o = kid(data, "openid");
        String redirect = q.getOrDefault("redirect_uri", ""), client = q.getOrDefault("client_id", "");
        // A missing response_type is taken as code here, whereas OAuth 2.0 makes the parameter
        // required and answers its absence with an invalid_request error.
        String type = q.getOrDefault("response_type", "code");
        // Only the presence of redirect_uri is checked. OAuth 2.0 requires public clients to
        // register their redirect URIs and the server to compare against them, and no such match
        // is made here. client_id must be the data's openid clientId or native_client_implicit.
        if (redirect.isEmpty() || !(client.equals(a(o, "clientId")) || client.equals("native_client_implicit"))) {
            send(ex, 400, "text/plain", "invalid request: redirect_uri or client_id");
            return;
        }
        // No login page or consent step: the user named by login_hint (if the data has one), else
        // the data's openid user, is signed in at once, whereas an OpenID Connect provider
        // authenticates the end user first. An openid user missing from the data gives the empty
        // user id.
        Element u = find("user", "id", q.getOrDefault("login_hint", ""));
        String user = a(u != null ? u : find("user", "id", a(o, "user")), "id");
        Map<String, String> params = new LinkedHashMap<>();
        if (q.containsKey("state")) params.put("state", q.get("state"));
        if (type.contains("code")) {
            String code = newToken();
            // The nonce parameter is neither stored nor put into the ID token, whereas OpenID
            // Connect requires a nonce claim whenever the authentication request carries one.
            codes.put(code, new String[] {user, client, redirect, q.get("code_challenge"), q.getOrDefault("code_challenge_method", "plain")});
            params.put("code", code);
        }
        Map<String, String> tokens = new LinkedHashMap<>();
        if (type.contains("token")) {
            for (String t : type.split(" ")) {
                if (t.equals("token")) { tokens.put("access_token", accessToken(user)); tokens.put("token_type", "Bearer"); tokens.put("expires_in", "" + lifetime()); }
                if (t.equals("id_token")) tokens.put("id_token", idToken(user, client));
            }
            if (q.containsKey("state")) tokens.put("state", q.get("state"));
        }
        params.putAll(tokens);
        // Tokens go into both the query and the fragment, and the code stays in the query; OpenID
        // Connect's default for implicit and hybrid responses puts every parameter in the
        // fragment. Example: redirect app:/cb, response_type "code id_token" and state s give
        // app:/cb?state=s&code=C&id_token=T#id_token=T&state=s, since putAll keeps state in its
        // first place.
        String location = redirect + (redirect.contains("?") ? "&" : "?") + query(params) + (tokens.isEmpty() ? "" : "#" + query(tokens));
        ex.getResponseHeaders().set("Location", location);
        send(ex, 302, "text/plain", "");
    }

    /** authorization_code (with PKCE check) and refresh_token grants; JSON tokens, or 400 {"error":...}. */
    private synchronized void token(HttpExchange ex) throws Exception {
        Map<String, String> f = form(new String(ex.getRequestBody().readAllBytes(), UTF_8));
        // No client authentication is done, and client_id is never compared with the client the
        // code was issued to, which RFC 6749 requires. For a code grant, client_id only fills the
        // ID token's aud and falls back to the code's client when absent.
        String grant = f.getOrDefault("grant_type", ""), user, client = f.getOrDefault("client_id", "");
        String refresh;
        if (grant.equals("authorization_code")) {
            String[] c = codes.remove(f.getOrDefault("code", ""));
            // redirect_uri is compared only when the token request sends it; RFC 6749 makes it
            // required whenever the authorization request had one, as every code issued here did.
            boolean ok = c != null && (!f.containsKey("redirect_uri") || f.get("redirect_uri").equals(c[2]));
            if (ok && c[3] != null) {
                String v = f.getOrDefault("code_verifier", "");
                // Any method other than S256 is treated as plain, whereas RFC 7636 defines only
                // plain and S256 and has the server reject transformations it does not support.
                // Example: with method plain and challenge abc, only the verifier abc passes.
                String expect = "S256".equals(c[4]) ? Base64.getUrlEncoder().withoutPadding()
                        .encodeToString(MessageDigest.getInstance("SHA-256").digest(v.getBytes(UTF_8))) : v;
                ok = expect.equals(c[3]);
            }
            if (!ok) { send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}"); return; }
            user = c[0];
            client = client.isEmpty() ? c[1] : client;
            refresh = newToken();
            refreshTokens.put(refresh, user);
        } else if (grant.equals("refresh_token")) {
            refresh = f.getOrDefault("refresh_token", "");
            user = refreshTokens.get(refresh);
            if (user == null) { send(ex, 400, "application/json", "{\"error\":\"invalid_grant\"}"); return; }
        } else {
            send(ex, 400, "application/json", "{\"error\":\"unsupported_grant_type\"}");
            return;
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("access_token", accessToken(user));
        m.put("token_type", "Bearer");
        m.put("expires_in", lifetime());
        m.put("refresh_token", refresh);
        m.put("id_token", idToken(user, client));
        send(ex, 200, "application/json", json(m));
    }
}
