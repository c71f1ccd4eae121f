/*
 * Checks the webservice that the app builds from the stored account, talking to the StandIn server
 * over HTTPS: task groups parsed into entities, the workflow log sent with SaveTask, the replies
 * for a wrong password and an unlicensed client, the certificate checks, and the local port probe.
 * Each test first stores and selects an account with StandIn.signIn, then builds a new webservice
 * through webservice(), which reapplies the TLS settings first. The server is restarted once for
 * the whole class, so all six tests share its data.
 */
package com.pelbefen.tasks.webservice;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.ProcessedAction;
import com.pelbefen.tasks.entity.ServerId;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.entity.TaskGroupInfo;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.StandIn;
import unnamed.AccountAuthenticator;
import unnamed.ApiRequest;
import unnamed.AppPreferences;
import unnamed.AuthUtils;
import unnamed.ConnectionInformation;
import unnamed.DbusAuthDetector;
import unnamed.SoapObject;
import unnamed.SslPinning;
import unnamed.TaskResponseParser;

/** The session's webservice, built from the stored account, talking HTTPS to the stand-in server. */
@RunWith(RobolectricTestRunner.class)
public class TasksWebserviceTest {

    /**
     * The Robolectric application, used for preferences, accounts and resource strings alike.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Runs once before the class's tests, giving a server with the data file's original state;
     * data a test changes is then seen by the tests after it.
     */
    @BeforeClass
    public static void freshServerData() {
        StandIn.restart();
    }

    /** The stored account's sync task broadcasts a reset; it finishes inside the test that started it. */
    @After
    public void accountSyncDone() {
        // All six tests call StandIn.signIn, so each stores an account whose sync must be awaited
        // here; waitFor fails the test after 20 seconds if the reset broadcast never appears.
        StandIn.waitForAccountSync(context);
    }

    /** Builds the webservice as the app does, after the TLS settings have been applied again. */
    private TasksWebservice webservice() {
        // Run before every build so that TLS preferences changed earlier in the same test, as in
        // the certificate test, are in force for the new webservice.
        SslPinning.init(context);
        // Runs the main looper until the preference reports the TLS setup as done.
        StandIn.waitFor(() -> AppPreferences.isSslConfigured(context));
        // Built from the current stored account, so account changes made after signIn (a new URL,
        // password or client) reach this webservice.
        return WebserviceHelper.initializeWebservice(context);
    }

    @Test
    public void taskGroupsComeBackAsEntities() {
        StandIn.signIn(context);

        // The response is an Object: a SoapObject on success, while the error cases below get a
        // String or an authentication error back.
        Object response = webservice().getTaskGroups();

        // The cast holds only for a successful call; a String error here would fail with a
        // ClassCastException instead of an assertion.
        List<TaskGroupInfo> groups = TaskResponseParser.parseTaskGroupsResult((SoapObject) response);
        assertEquals(3, groups.size());
        assertEquals("Supplier invoices", groups.get(0).label);
        assertEquals("INVOICES", groups.get(0).getGroupId().get(0).value);
        assertEquals("Invoice 1001 - Nordic Paper AB", groups.get(0).getTaskInfoList().get(0).label);
        // Index 1 of a task's id list is the workflow id; index 0 is the task's own id.
        assertEquals("WF-AP", groups.get(0).getTaskInfoList().get(0).getTaskId().get(1).value);
        assertEquals("Purchase orders", groups.get(2).label);
    }

    /** SaveTask sends the task's workflow log events under the name GetTask gives them. */
    @Test
    public void savedTaskSendsItsWorkflowLogEvents() throws ReflectiveOperationException {
        StandIn.signIn(context);
        TasksWebservice webservice = webservice();
        // A task is named by two ServerIds, its own id and its workflow id, the same pair GetTask
        // and SaveTask take.
        List<ServerId> taskId = Arrays.asList(new ServerId("IIN", "INV-1001"), new ServerId("WorkflowId", "WF-AP"));
        // GetTask is parsed first so the number of workflow log events the request must carry is
        // known.
        Task task = TaskResponseParser.parseTaskResult((SoapObject) webservice.getTask(taskId));
        // an action the server does not know, so the task stays as it is
        webservice.saveTask(new ProcessedAction(-1, "None", 0, taskId, Collections.singletonList(new ServerId("ActionId", "NONE")),
                Collections.emptyList()), task);

        // Reads ApiRequest's private field request by reflection, the SOAP object of the last call
        // built, so the sent SaveTask body can be inspected.
        Field request = ApiRequest.class.getDeclaredField("request");
        request.setAccessible(true);
        // Path in the sent body: Task, then its WorkflowLog element.
        SoapObject log = ((SoapObject) request.get(webservice)).getSoapObject("Task").getSoapObject("WorkflowLog");
        // One child property per event that GetTask returned.
        assertEquals(task.getWorkflowLogEvent().size(), log.getPropertyCount());
        // The log's text is the failure message, so a wrong element name shows up in the report.
        assertTrue(log.toString(), log.hasProperty("WorkflowLogEvent"));
    }

    @Test
    public void wrongPasswordGivesTheAuthenticationError() {
        // Only the password differs from the default sign-in, so an error here comes from
        // authentication alone.
        StandIn.signIn(context, StandIn.USER, "not-the-password", StandIn.CLIENT);

        Object response = webservice().getTaskGroups();

        assertTrue(String.valueOf(response), AuthUtils.isAuthenticationError(response));
    }

    @Test
    public void unlicensedCompanyGetsTheLicenceMessage() {
        // A client that the StandIn server holds no licence for; user and password are the valid
        // ones.
        StandIn.signIn(context, StandIn.USER, StandIn.PASSWORD, "GLOBEX");

        Object response = webservice().getTaskGroups();

        // The whole reply is the prefix "NOT OK: " followed by the app's own localized licence
        // text, not the server's wording.
        assertEquals("NOT OK: " + context.getString(R.string.coda_no_license_error), response);
    }

    /**
     * The account points at the server's address, which its certificate does not name, so the
     * user's verified host is needed as well as the "allow untrusted certificates" setting.
     */
    @Test
    public void selfSignedCertificateNeedsTheUsersTrustVerifiedHostAndPinnedKey() {
        StandIn.signIn(context);
        AppPreferences settings = new AppPreferences(context);
        new AccountAuthenticator(context, TasksWebservice.getAccountSelector()).updateAccount(settings.getCurrentAccount(),
                StandIn.server().baseUrl().replace("localhost", "127.0.0.1"), StandIn.USER, StandIn.CLIENT, StandIn.PASSWORD,
                "userTypeStandard");

        // Each step changes one setting, in this order: with untrusted certificates refused, the
        // self-signed certificate fails and the reply is an error String.
        settings.setAllowUntrustedCertificates(false);
        Object untrusted = webservice().getTaskGroups();
        assertTrue(String.valueOf(untrusted), untrusted instanceof String);

        settings.setAllowUntrustedCertificates(true);
        Object unverifiedHost = webservice().getTaskGroups();
        assertTrue(String.valueOf(unverifiedHost), unverifiedHost instanceof String);

        AppPreferences.addVerifiedHostname(context, "127.0.0.1");
        // With the host verified and the key pinned by trustServer, the call succeeds and returns
        // a SoapObject.
        assertTrue(webservice().getTaskGroups() instanceof SoapObject);

        // Pins a key that differs from the server's, so the pin check itself rejects the
        // connection and names the cause in its error.
        AppPreferences.setPublicKeyServerCertificate(context, new BigInteger(1, new byte[] {1, 2, 3}).toString(16));
        Object otherKey = webservice().getTaskGroups();
        assertTrue(String.valueOf(otherKey), String.valueOf(otherKey).contains("CheckServerTrusted: Incorrect public key"));
    }

    /** The local port probe that each webservice's credentials run: a port closing without a reply is passed over. */
    @Test
    public void localProbeGoesOnPastAPortThatClosesWithoutAReply() throws Exception {
        StandIn.signIn(context);
        // Port 0 lets the system pick a free port, and a backlog of 1 is enough for the probe's
        // single connection.
        try (ServerSocket port = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            new Thread(() -> {
                // Accepts one connection, reads until a newline or end of stream, and closes
                // without ever writing a reply.
                try (Socket peer = port.accept()) {
                    new BufferedReader(new InputStreamReader(peer.getInputStream())).readLine();
                } catch (Exception ignored) {
                }
            }).start();
            DbusAuthDetector probe = new DbusAuthDetector();
            // The probe gets a single target, the loopback port opened above.
            probe.detect(new ArrayList<>(List.of(new ConnectionInformation("127.0.0.1", port.getLocalPort()))));
            // The silent port counts as not detected; try-with-resources closes the server socket
            // afterwards.
            assertFalse(probe.isDetected());
        }
    }
}
