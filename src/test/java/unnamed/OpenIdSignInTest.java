/*
 * Runs the OpenID sign-in end to end under Robolectric against a StandIn server whose data file
 * switches OpenID on: launcher, account setup, AppAuth's AuthorizationManagementActivity, a
 * browser played by browse(), the redirect receiver, back to setup, then the main screen. The
 * server and a key store holding its certificate are static and shared by every test; startServer
 * runs from the first setUp, and stopServer puts the JVM trust properties back. Further tests
 * cover renewal with a refresh token (success repeats the waiting call, failure opens login),
 * credentials following a namespace change, pinning turned back on after the sign-in tasks, and
 * stored tokens across account updates.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.Signature;
import android.net.Uri;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.pelbefen.tasks.asynctask.FinancialsGetIDsParametersAsyncTask;
import com.pelbefen.tasks.asynctask.TaskGetTitlesAsyncTask;
import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.preference.screen.TasksAccountSetupActivity;
import com.pelbefen.tasks.screen.PhoneMainActivity;
import com.pelbefen.tasks.screen.TasksLogoActivity;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import net.openid.appauth.AuthorizationManagementActivity;
import net.openid.appauth.RedirectUriReceiverActivity;

import org.junit.AfterClass;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPackageManager;

import stubserver.TaskServer;
import testsupport.StandIn;

/** Sign-in through the browser when the server's IDs parameters switch OpenID on, and renewal with the refresh token. */
@RunWith(RobolectricTestRunner.class)
public class OpenIdSignInTest {
    /**
     * Null until the first setUp starts it; stopServer relies on that to know whether anything
     * needs undoing.
     */
    private static TaskServer server;
    /**
     * Holds only the server's certificate; startServer writes it out as the trust file, and browse
     * builds its own TLS from it.
     */
    private static KeyStore trusted;
    /**
     * The JVM's trust store path and password as they were before startServer changed them, each
     * null when it was unset.
     */
    private static String[] trustProperties;

    private final Application app = RuntimeEnvironment.getApplication();
    private final AccountAuthenticator accounts = new AccountAuthenticator(app, TasksWebservice.getAccountSelector());

    /**
     * A stand-in with OpenID on (started in the test's environment). Its certificate is one the platform trusts, as an
     * identity server's is: Robolectric's platform security (Conscrypt) builds its default trust once from the JVM's
     * trust store, so the trust store is pointed at the stand-in's certificate and that trust is built again.
     */
    private static void startServer() throws Exception {
        // A temporary directory holding the changed data file and the trust file.
        Path dir = Files.createTempDirectory("openid");
        Path data = dir.resolve("tasks-data.xml");
        // Only the text of the openid element's enabled attribute changes; the rest of the data
        // stays the same.
        Files.writeString(data, Files.readString(Paths.get("stubs/server/tasks-data.xml"))
                .replace("<openid enabled=\"false\"", "<openid enabled=\"true\""));
        // Port 0 lets the server pick a free port; baseUrl reports it.
        server = TaskServer.start(0, data);
        trusted = KeyStore.getInstance("PKCS12");
        // load with nulls creates an empty store, which must happen before entries can be added.
        trusted.load(null, null);
        trusted.setCertificateEntry("stand-in", server.certificate());
        Path store = dir.resolve("trust.p12");
        try (OutputStream out = Files.newOutputStream(store)) {
            // The password written here is the same one handed to platformTrust below.
            trusted.store(out, "trust".toCharArray());
        }
        // Saved before platformTrust overwrites the properties.
        trustProperties = new String[] {System.getProperty("javax.net.ssl.trustStore"), System.getProperty("javax.net.ssl.trustStorePassword")};
        platformTrust(store.toString(), "trust");
    }

    @AfterClass
    public static void stopServer() throws Exception {
        // When no test ever ran setUp, there is nothing to stop or restore.
        if (server == null) {
            return;
        }
        server.stop();
        // Puts the saved values back and drops the cached trust again, so later classes build it
        // from the original store.
        platformTrust(trustProperties[0], trustProperties[1]);
    }

    private static void platformTrust(String store, String password) throws Exception {
        restore("javax.net.ssl.trustStore", store);
        restore("javax.net.ssl.trustStorePassword", password);
        // Clears Conscrypt's cached default trust manager by reflection; without this, the trust
        // built earlier would stay in use and ignore the new properties.
        Field trust = Class.forName("org.conscrypt.SSLParametersImpl").getDeclaredField("defaultX509TrustManager");
        trust.setAccessible(true);
        trust.set(null, null);
    }

    private static void restore(String key, String value) {
        // System.setProperty rejects a null value, so a property that was unset is cleared
        // instead.
        if (value == null) {
            System.clearProperty(key);
        } else {
            System.setProperty(key, value);
        }
    }

    /** Play services and a browser on the device; the user has accepted the server's certificate. */
    @Before
    public void setUp() throws Exception {
        // Started lazily on the first test; later tests reuse the same static server.
        if (server == null) {
            startServer();
        }
        // The launcher checks for Play services.
        StandIn.installPlayServices(app);
        // Installs a browser package with an activity that handles VIEW of http and https links as
        // BROWSABLE and DEFAULT, so AppAuth finds a browser to open its authorization page; signIn
        // asserts that package was chosen.
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo browser = new PackageInfo();
        browser.packageName = "org.example.browser";
        browser.versionName = "1.0";
        browser.signatures = new Signature[] {new Signature(new byte[] {1, 2, 3})};
        packages.installPackage(browser);
        ComponentName page = new ComponentName(browser.packageName, "org.example.browser.Page");
        packages.addActivityIfNotPresent(page);
        IntentFilter filter = new IntentFilter(Intent.ACTION_VIEW);
        filter.addCategory(Intent.CATEGORY_BROWSABLE);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        filter.addDataScheme("http");
        filter.addDataScheme("https");
        packages.addIntentFilterForActivity(page, filter);

        // Allows untrusted certificates, verifies "localhost" and pins this server's key, as a
        // user accepting the certificate does.
        StandIn.trustServer(app, server);
    }

    /** From the launcher: server address, browser sign-in, back in the app; returns the screen it opens then. */
    private Intent signIn() throws Exception {
        TasksLogoActivity logo = Robolectric.buildActivity(TasksLogoActivity.class).setup().get();
        // nextStarted waits until the launcher starts setup, then setup runs with that intent.
        TasksAccountSetupActivity setup = Robolectric.buildActivity(TasksAccountSetupActivity.class, StandIn.nextStarted(logo)).setup().get();
        // Waits until the URL field is in the layout before filling it in.
        StandIn.waitFor(() -> setup.findViewById(R.id.urlEditText) != null);
        ((TextView) setup.findViewById(R.id.urlEditText)).setText(server.baseUrl());
        // With OpenID switched on by the server's IDs parameters, continuing starts the
        // authorization request instead of a password login.
        setup.findViewById(R.id.continueButton).performClick();

        Intent request = StandIn.nextStarted(setup);
        assertEquals(AuthorizationManagementActivity.class.getName(), request.getComponent().getClassName());
        // AppAuth's management activity takes the request and starts the browser's intent on
        // setup.
        ActivityController<AuthorizationManagementActivity> auth = Robolectric.buildActivity(AuthorizationManagementActivity.class, request).setup();
        Intent page = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals("org.example.browser", page.getPackage());

        // The browser's role: fetching the authorization page gives the redirect address that
        // carries the result.
        Uri redirect = browse(page.getData());
        RedirectUriReceiverActivity receiver = Robolectric.buildActivity(RedirectUriReceiverActivity.class,
                new Intent(Intent.ACTION_VIEW, redirect)).create().get();
        // Pause, new intent, resume: the management activity is brought back with the redirect,
        // then completes and starts setup with the result.
        auth.pause().newIntent(shadowOf(receiver).getNextStartedActivity()).resume();
        Intent completed = shadowOf(auth.get()).getNextStartedActivity();
        assertEquals(TasksAccountSetupActivity.class.getName(), completed.getComponent().getClassName());

        TasksAccountSetupActivity back = Robolectric.buildActivity(TasksAccountSetupActivity.class, completed).setup().get();
        // Setup finishes the login and starts the next screen, whose intent is returned.
        return StandIn.nextStarted(back);
    }

    /** The browser's part: it requests the authorization page and is sent to the redirect address. */
    private static Uri browse(Uri uri) throws Exception {
        // A TLS context that trusts only the server's certificate, independent of the platform
        // trust changed above.
        TrustManagerFactory trust = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        trust.init(trusted);
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(null, trust.getTrustManagers(), null);
        HttpsURLConnection connection = (HttpsURLConnection) new URL(uri.toString()).openConnection();
        connection.setSSLSocketFactory(tls.getSocketFactory());
        // Redirects are not followed, so the 302 and its Location header are read directly.
        connection.setInstanceFollowRedirects(false);
        assertEquals(302, connection.getResponseCode());
        return Uri.parse(connection.getHeaderField("Location"));
    }

    private String accessToken() {
        return accounts.getAccessToken(accounts.getAppTitle());
    }

    /**
     * Returns 0 until both the list and its adapter exist, so waitFor can poll it from the start.
     */
    private static int groups(Activity main) {
        ExpandableListView list = main.findViewById(android.R.id.list);
        return list == null || list.getExpandableListAdapter() == null ? 0 : list.getExpandableListAdapter().getGroupCount();
    }

    @Test
    public void openIdSignInReachesTheMainScreenWithTheStoredToken() throws Exception {
        Intent next = signIn();

        // Sign-in ends on the main screen, with both the access and the refresh token stored for
        // the account.
        assertEquals(PhoneMainActivity.class.getName(), next.getComponent().getClassName());
        assertNotNull(accessToken());
        assertNotNull(accounts.getRefreshToken(accounts.getAppTitle()));
        Activity main = Robolectric.buildActivity(PhoneMainActivity.class, next).setup().get();
        // The three groups appear only after the main screen's call with the token succeeds.
        StandIn.waitFor(() -> groups(main) == 3);
    }

    /**
     * A call whose token the server no longer takes waits for a renewal; the renewal then runs as
     * BaseActivity.renewAuthentication runs it (in this flavour the main screen opens login instead).
     */
    private List<String> callAndRenew(String refreshToken) {
        List<String> broadcasts = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        // Full action names are built the way the app builds them, so the receiver matches the
        // app's own broadcasts.
        for (String action : new String[] {"RENEW_AUTHENTICATION", "UPDATE_TITLES", "OPEN_LOGIN"}) {
            filter.addAction(BaseNavigationActivity.buildActionName(app, "com.pelbefen." + action));
        }
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Keeps only the part after the last dot, e.g. a full action ending in
                // ".RENEW_AUTHENTICATION" is recorded as "RENEW_AUTHENTICATION".
                broadcasts.add(intent.getAction().replaceAll(".*\\.", ""));
            }
        }, filter, Context.RECEIVER_NOT_EXPORTED);
        // Revoking every access token makes the next call fail its token check.
        server.revokeAccessTokens();
        // A titles request for a single id; its result callback does nothing, because only the
        // broadcasts are checked.
        new TaskGetTitlesAsyncTask(app, Collections.singletonList("70066"), (context, titles) -> { }).execute();
        // The failed call signals that a renewal is needed and then waits for it.
        StandIn.waitFor(() -> broadcasts.contains("RENEW_AUTHENTICATION"));

        String account = accounts.getAppTitle();
        AuthManager renewal = AuthManager.getInstance();
        renewal.initialize(app, TasksAccountSetupActivity.class, TasksAccountSetupActivity.class, null, accounts, false);
        // The renewal runs with the account's stored code and the refresh token the caller passes.
        renewal.authorize(app, accounts.getCode(account), refreshToken);
        return broadcasts;
    }

    @Test
    public void renewalWithTheRefreshTokenRepeatsTheWaitingCallWithTheNewToken() throws Exception {
        signIn();
        String first = accessToken();

        List<String> broadcasts = callAndRenew(accounts.getRefreshToken(accounts.getAppTitle()));
        // A successful renewal repeats the waiting titles call, which then broadcasts
        // UPDATE_TITLES.
        StandIn.waitFor(() -> broadcasts.contains("UPDATE_TITLES"));
        // The stored access token has been replaced by the renewed one.
        assertNotEquals(first, accessToken());
        assertNotNull(accessToken());
    }

    @Test
    public void tokenCredentialsMoveToANewNamespace() {
        // A request for About under the namespace "urn:old".
        ApiRequest request = new ApiRequest(app, server.baseUrl(), "urn:old", "About");
        // Null user and password with a token, so the credentials carry an AccessToken property.
        request.setCredentials(null, StandIn.CLIENT, null, "token-1");
        // Changing the namespace must carry the credentials, token included, over to the new
        // namespace.
        request.setNamespace("urn:new");

        assertEquals("urn:new", request.credentials.getNamespace());
        assertEquals("token-1", request.credentials.getPropertyAsString("AccessToken"));
    }

    @Test
    public void invalidRefreshTokenOpensLogin() throws Exception {
        signIn();

        // A refresh token the server does not know makes the renewal fail.
        List<String> broadcasts = callAndRenew("no-such-refresh-token");
        StandIn.waitFor(() -> broadcasts.contains("OPEN_LOGIN"));
        // The waiting call is not repeated, so no UPDATE_TITLES is ever recorded.
        assertEquals(-1, broadcasts.indexOf("UPDATE_TITLES"));
    }

    /** The sign-in's requests with pinning off (no key is stored before a first sign-in) turn it on again as soon as they end. */
    @Test
    public void settingsAndParametersRequestsTurnPinningBackOnWhenTheyEnd() throws Exception {
        // A webservice built directly from the server's URL, with no stored account.
        ApiRequest webservice = new TasksWebservice(app, server.baseUrl(), null);
        webservice.setCredentials(StandIn.USER, StandIn.CLIENT, StandIn.PASSWORD);
        // Each of the three tasks runs in turn against the same webservice.
        for (WebserviceRefreshTask task : List.of(new HybridFlowSettingsTask(app, webservice, null, null),
                new IdsParametersTask(app, webservice, null), new FinancialsGetIDsParametersAsyncTask(app, webservice, null))) {
            task.execute();
            // Waits up to 20 seconds for the background request; a TimeoutException fails the
            // test.
            task.get(20, TimeUnit.SECONDS);
            // cancelled after its request, before its result is handed over
            task.cancel(true);
            // enforcePinning is a static flag, so each task must set it back by the time its
            // request ends.
            assertTrue(SslPinning.enforcePinning);
        }
    }

    @Test
    public void storedTokensStayReadableWhenTheAccountChangesOrOneTokenIsRenewed() {
        String name = accounts.getAppTitle();
        // Registers the account together with its access token, code and refresh token.
        accounts.registerAccount(name, server.baseUrl(), StandIn.USER, StandIn.CLIENT, StandIn.PASSWORD, "userTypeStandard", "access-1", "code-1", "refresh-1");
        // An update that names no tokens must leave the stored ones readable.
        accounts.updateAccount(name, server.baseUrl(), StandIn.USER, StandIn.CLIENT, StandIn.PASSWORD, "userTypeStandard");
        assertEquals("access-1", accessToken());
        assertEquals("refresh-1", accounts.getRefreshToken(name));

        // Saves a new access token; the assertions show the refresh token unchanged.
        accounts.saveTokens(name, "", "access-2");
        assertEquals("access-2", accessToken());
        assertEquals("refresh-1", accounts.getRefreshToken(name));
    }
}
