/*
 * Robolectric tests of the main screen on a phone and, through xlarge-land qualifiers, on a
 * tablet. Each test signs in against StandIn's server and launches the activity with start. It
 * then waits on the groups list, read back through groupRows as "label count" strings. Some tests
 * change server state first by posting a ProcessTaskAction SOAP request over HTTPS in
 * serverTakesOff, so a later load or refresh no longer lists that task. Others cut the network
 * through the ConnectivityManager shadow, end the session, reset account data, or read
 * LocalBroadcastManager's receivers by reflection. close destroys whatever activity start created.
 */
package com.pelbefen.tasks.screen;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.localbroadcastmanager.content.LocalBroadcastManager;
import androidx.preference.PreferenceManager;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.pelbefen.tasks.coda.R;
import com.pelbefen.tasks.entity.Task;
import com.pelbefen.tasks.entity.TaskInfo;
import com.pelbefen.tasks.preference.screen.TasksAccountSetupActivity;
import com.pelbefen.tasks.preference.screen.TasksPhonePreferenceActivity;
import com.pelbefen.tasks.webservice.TasksWebservice;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import testsupport.StandIn;
import unnamed.AccountAuthenticator;
import unnamed.BaseNavigationActivity;
import unnamed.EnvironmentStore;
import unnamed.RecentsStore;
import unnamed.TasksSettingsScreen;

/** The main screen on a phone: task groups loaded from the stand-in server, refresh, open a task, session loss. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {
    /**
     * The XML namespace of the ProcessTaskAction element that serverTakesOff builds.
     */
    static final String NS = "http://www.coda.com/common/schemas/mobile/workflowtasks-11.3/webservice";

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Set by start and destroyed by close. It is null when no activity was started, or when a test
     * has already destroyed its own activity.
     */
    private ActivityController<? extends Activity> controller;

    @Test
    public void loadShowsGroupsWithCountsTitlesAndEnvironment() {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        Activity activity = start(PhoneMainActivity.class);
        // Loading is asynchronous, so waitFor polls until the three groups are listed.
        StandIn.waitFor(() -> groupRows(activity).size() == 3);

        // List.toString joins the rows as "[a, b, c]", and each count is the number of tasks in
        // that group.
        assertEquals("[Supplier invoices 2, Expense claims 2, Purchase orders 1]", groupRows(activity).toString());
        // Waits until RecentsStore returns the asserted text for these keys. This shows that
        // localized strings from the load were stored.
        StandIn.waitFor(() -> RecentsStore.getLocalizedString(app, 174, 3).equals("Number of tasks less than 3"));
        // The load also stores the server's environment: the user's display name and the system's
        // decimal separator.
        StandIn.waitFor(() -> "Anna Berg".equals(EnvironmentStore.loadEnvironment(app).user.name));
        assertEquals(".", EnvironmentStore.loadEnvironment(app).system.decimalSeparator);
        // With the default setting, groups start collapsed.
        assertFalse(((ExpandableListView) activity.findViewById(android.R.id.list)).isGroupExpanded(0));
    }

    @Test
    public void groupsOpenExpandedWithTaskDataWhenFewerTasksThanTheSetting() {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        // Committed synchronously before the activity starts so that the load reads it. The groups
        // hold 2, 2 and 1 tasks (5 in all), every figure below 6, and all three groups open
        // expanded.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putString(TasksSettingsScreen.numberOfTasksLessThanKey, "6").commit();
        Activity activity = start(PhoneMainActivity.class);
        StandIn.waitFor(() -> groupRows(activity).size() == 3);

        ExpandableListView list = activity.findViewById(android.R.id.list);
        assertTrue(list.isGroupExpanded(0) && list.isGroupExpanded(1) && list.isGroupExpanded(2));
        List<String> texts = new ArrayList<>();
        // A fresh child view for the first task of group 0. collectTexts walks it to gather every
        // TextView text it shows.
        collectTexts(list.getExpandableListAdapter().getChildView(0, 0, false, null, list), texts);
        assertTrue(texts.toString(), texts.containsAll(List.of("Invoice 1001 - Nordic Paper AB", "Invoice 1001", "Supplier", "Nordic Paper AB")));
    }

    @Test
    public void menuRefreshDropsTaskTheServerTookOff() throws Exception {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        Activity activity = start(PhoneMainActivity.class);
        StandIn.waitFor(() -> groupRows(activity).size() == 3);

        // PO-3001 is the only task in Purchase orders, so after the refresh that whole group
        // disappears, leaving 2 rows.
        serverTakesOff("TaskId=PO-3001 WorkflowId=WF-PO", "APPROVE");
        shadowOf(activity).clickMenuItem(R.id.refreshWhiteMenuItem);

        StandIn.waitFor(() -> groupRows(activity).size() == 2);
        assertEquals("[Supplier invoices 2, Expense claims 2]", groupRows(activity).toString());
    }

    @Test
    public void pullToRefreshOfflineShowsNoNetworkAndOnlineReloads() {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        Activity activity = start(PhoneMainActivity.class);
        StandIn.waitFor(() -> groupRows(activity).size() == 3);

        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Saved so that the same network can be restored later in the test.
        android.net.NetworkInfo online = connectivity.getActiveNetworkInfo();
        // With no active network, a pull-to-refresh is refused with a snackbar. requestId stays at
        // 1, the initial load.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        pull(activity);
        StandIn.waitFor(() -> app.getString(R.string.cannot_refresh_network).equals(message(activity)));
        assertEquals(1, groupsFragment(activity).requestId);

        // Back online, the next pull makes a second request (requestId 2) and the three groups are
        // listed again.
        shadowOf(connectivity).setActiveNetworkInfo(online);
        pull(activity);
        StandIn.waitFor(() -> groupsFragment(activity).requestId == 2 && groupRows(activity).size() == 3);
    }

    @Test
    public void emptyListShowsNoTasks() throws Exception {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        // All five tasks are taken off before the activity starts. INV-1001's id is named IIN and
        // the others TaskId, matching how the server keys each task.
        serverTakesOff("IIN=INV-1001 WorkflowId=WF-AP", "APPROVE");
        serverTakesOff("TaskId=INV-1002 WorkflowId=WF-AP", "APPROVE");
        serverTakesOff("TaskId=EXP-2001 WorkflowId=WF-EXP", "APPROVE");
        serverTakesOff("TaskId=EXP-2002 WorkflowId=WF-EXP", "APPROVE");
        serverTakesOff("TaskId=PO-3001 WorkflowId=WF-PO", "APPROVE");
        Activity activity = start(PhoneMainActivity.class);

        TextView message = activity.findViewById(R.id.taskGroupsMessage);
        StandIn.waitFor(() -> message.getVisibility() == View.VISIBLE);
        assertEquals("No tasks", message.getText().toString());
        assertEquals(0, groupRows(activity).size());
    }

    @Test
    public void errorReplyShowsTheServerMessage() {
        // The server answers this client with an error whose message mentions the licence. That
        // text is shown in the snackbar and no groups are listed.
        TaskScreens.signIn(StandIn.PASSWORD, "GLOBEX");
        Activity activity = start(PhoneMainActivity.class);

        StandIn.waitFor(() -> message(activity) != null);
        assertTrue(message(activity), message(activity).contains("licence"));
        assertEquals(0, groupRows(activity).size());
    }

    @Test
    public void authenticationErrorOpensLogin() {
        // An authentication failure on the first load starts the account setup screen.
        TaskScreens.signIn("wrong-password", StandIn.CLIENT);
        Activity activity = start(PhoneMainActivity.class);

        StandIn.waitFor(() -> startedLogin(activity));
    }

    @Test
    public void menuRefreshAfterTheSessionEndedOpensLogin() {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        Activity activity = start(PhoneMainActivity.class);
        StandIn.waitFor(() -> groupRows(activity).size() == 3);

        // Ends the session between the first load and the refresh, so the refresh is what runs
        // into the missing session.
        new TasksSettingsScreen(app).logOut();
        shadowOf(activity).clickMenuItem(R.id.refreshWhiteMenuItem);
        StandIn.waitFor(() -> startedLogin(activity));
    }

    @Test
    public void dataResetAfterTheLoadEmptiesTheListAndLoadsTheGroupsAgain() throws Exception {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        Activity activity = start(PhoneMainActivity.class);
        StandIn.waitFor(() -> groupRows(activity).size() == 3);

        serverTakesOff("IIN=INV-1001 WorkflowId=WF-AP", "APPROVE");
        // Updating the account starts a data reset. The first wait sees the list emptied and the
        // second sees it reloaded without INV-1001.
        AccountAuthenticator accounts = new AccountAuthenticator(app, TasksWebservice.getAccountSelector());
        accounts.updateAccount(accounts.getAppTitle(), null, null, null, StandIn.PASSWORD, null);
        StandIn.waitFor(() -> groupRows(activity).isEmpty());
        StandIn.waitFor(() -> "[Supplier invoices 1, Expense claims 2, Purchase orders 1]".equals(groupRows(activity).toString()));
    }

    @Test
    public void taskOpensFullScreenAndBackReturnsToTheGroups() {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        // Registered before start so that the broadcast sent while the screen loads is not missed.
        boolean[] diagnosed = received("com.pelbefen.CHECK_MOBILE_DIAGNOSTICS");
        TasksBaseActivity activity = (TasksBaseActivity) start(PhoneMainActivity.class);
        StandIn.waitFor(() -> groupRows(activity).size() == 3 && diagnosed[0]);
        // The stand-in's About does not allow tampering and a test build is not signed, so the check closes the screen; Back is watched from here.
        shadowOf(activity).resetIsFinishing();
        ExpandableListView list = activity.findViewById(android.R.id.list);

        // A click on row 0, the first group's header, expands it. Child rows then follow, and
        // position 1 is that group's first task.
        list.performItemClick(list.getChildAt(0), 0, 0);
        StandIn.waitFor(() -> list.getChildCount() > 1);
        list.performItemClick(list.getChildAt(1), 1, list.getItemIdAtPosition(1));
        StandIn.waitFor(() -> "Invoice 1001 - Nordic Paper AB".equals(openTaskLabel(activity)));
        // On a phone the task opens in the full-screen container. Its TaskType argument is the
        // label of the group it came from.
        assertEquals(R.id.fragment_full_screen, activity.findFragment("TaskFragment").getId());
        assertEquals("Supplier invoices", activity.findFragment("TaskFragment").getArguments().getString("TaskType"));

        // The first Back removes the task screen and puts the groups back full screen. Only the
        // second Back finishes the activity.
        activity.onBackPressed();
        StandIn.waitFor(() -> activity.findFragment("TaskFragment") == null);
        assertEquals(R.id.fragment_full_screen, groupsFragment(activity).getId());
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void settingsIconOpensSettings() {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        Activity activity = start(PhoneMainActivity.class);
        ViewGroup toolbar = ((com.pelbefen.view.ToolbarLayout) activity.findViewById(R.id.toolbar_layout)).toolbar;
        // Clicks every ImageButton in the toolbar. The settings icon is among them, and the next
        // started activity must be the phone preferences screen.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) {
                toolbar.getChildAt(i).performClick();
            }
        }
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertNotNull(next);
        assertEquals(TasksPhonePreferenceActivity.class.getName(), next.getComponent().getClassName());
    }

    @Test
    public void closedScreenNoLongerHoldsItsLocalReceiver() throws Exception {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        // mReceivers is LocalBroadcastManager's private map of registered receivers. Its size
        // before start is the baseline that must return after destroy.
        Field receivers = LocalBroadcastManager.class.getDeclaredField("mReceivers");
        receivers.setAccessible(true);
        Map<?, ?> registered = (Map<?, ?>) receivers.get(LocalBroadcastManager.getInstance(app));
        int before = registered.size();
        start(PhoneMainActivity.class);
        controller.pause().stop().destroy();
        // Cleared so that close does not destroy the activity a second time.
        controller = null;
        assertEquals(before, registered.size());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletLoadShowsGroupsLeftAndOpensTheFirstTaskRight() {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        Activity activity = start(TabletMainActivity.class);
        StandIn.waitFor(() -> groupRows(activity).size() == 3);

        assertEquals(R.id.fragment_left_screen, groupsFragment(activity).getId());
        assertEquals("[Supplier invoices 2, Expense claims 2, Purchase orders 1]", groupRows(activity).toString());
        StandIn.waitFor(() -> "Invoice 1001 - Nordic Paper AB".equals(openTaskLabel(activity)));
        assertEquals(R.id.fragment_right_screen, ((TasksBaseActivity) activity).findFragment("TaskFragment").getId());
    }

    @Test
    @Config(qualifiers = "xlarge-land")
    public void tabletMenuRefreshDropsTaskTheServerTookOffAndOpensTheNewFirstTask() throws Exception {
        TaskScreens.signIn(StandIn.PASSWORD, StandIn.CLIENT);
        Activity activity = start(TabletMainActivity.class);
        StandIn.waitFor(() -> "Invoice 1001 - Nordic Paper AB".equals(openTaskLabel(activity)));

        // Once the open first task is taken off, the refresh opens INV-1002 in its place and the
        // Supplier invoices count drops to 1.
        serverTakesOff("IIN=INV-1001 WorkflowId=WF-AP", "APPROVE");
        shadowOf(activity).clickMenuItem(R.id.refreshWhiteMenuItem);

        StandIn.waitFor(() -> "Invoice 1002 - Lumen Office Oy".equals(openTaskLabel(activity)));
        assertEquals("[Supplier invoices 1, Expense claims 2, Purchase orders 1]", groupRows(activity).toString());
    }

    // ---------------------------------------------------------------- helpers

    /** Flag set once the app sends the given broadcast. */
    boolean[] received(String action) {
        // A one-element array lets the anonymous receiver set a flag the caller can read after
        // start.
        boolean[] seen = new boolean[1];
        app.registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                seen[0] = true;
            }
        }, new IntentFilter(BaseNavigationActivity.buildActionName(app, action)), Context.RECEIVER_NOT_EXPORTED);
        return seen;
    }

    Activity start(Class<? extends Activity> type) {
        // setup drives the activity through create, start, resume and making it visible.
        controller = Robolectric.buildActivity(type).setup();
        return controller.get();
    }

    /** Ends the screen, which stops its polling of the action queue (it would run on into the next test). */
    @After
    public void close() {
        if (controller != null) {
            controller.pause().stop().destroy();
        }
    }

    static TaskGroupsFragment groupsFragment(Activity activity) {
        // Looks up the fragment by its tag, which only TasksBaseActivity offers.
        return (TaskGroupsFragment) ((TasksBaseActivity) activity).findFragment("TaskGroupsFragment");
    }

    /** The label of the task the open task screen was given. */
    static String openTaskLabel(Activity activity) {
        Fragment task = ((TasksBaseActivity) activity).findFragment("TaskFragment");
        if (task == null) {
            return null;
        }
        TaskInfo info = task.getArguments().getParcelable("TaskInfo");
        // The task screen's label is read from its TaskInfo argument, or from its Task argument
        // when no TaskInfo was passed.
        return info == null ? ((Task) task.getArguments().getParcelable("Task")).label : info.label;
    }

    /** "label count" of each group row the list shows. */
    static List<String> groupRows(Activity activity) {
        List<String> rows = new ArrayList<>();
        ExpandableListView list = activity.findViewById(android.R.id.list);
        // Returns an empty list until the list and its adapter exist, so waits keep polling
        // instead of throwing.
        if (list == null || list.getExpandableListAdapter() == null) {
            return rows;
        }
        for (int g = 0; g < list.getExpandableListAdapter().getGroupCount(); g++) {
            // Builds a fresh group view from the adapter rather than reading on-screen children,
            // so collapsed or off-screen groups are counted too.
            View row = list.getExpandableListAdapter().getGroupView(g, false, null, list);
            rows.add(((TextView) row.findViewById(R.id.taskGroupsDescription)).getText() + " "
                    + ((TextView) row.findViewById(R.id.taskGroupsNumber)).getText());
        }
        return rows;
    }

    static void collectTexts(View view, List<String> texts) {
        // Depth-first: a view's own text is added before its children's. Non-group views end the
        // loop at once.
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            collectTexts(((ViewGroup) view).getChildAt(i), texts);
        }
    }

    /** The text of the snackbar shown, or null. */
    static String message(Activity activity) {
        // Looks up the Material snackbar's text view in the decor view and returns null when no
        // snackbar is shown.
        TextView text = activity.getWindow().getDecorView().findViewById(com.google.android.material.R.id.snackbar_text);
        return text == null ? null : text.getText().toString();
    }

    static boolean startedLogin(Activity activity) {
        // Each getNextStartedActivity call removes that intent from the shadow's queue, so the
        // loop drains it. A later call will not see the same intents again. Intents without a
        // component are skipped.
        for (Intent next = shadowOf(activity).getNextStartedActivity(); next != null; next = shadowOf(activity).getNextStartedActivity()) {
            if (next.getComponent() != null && TasksAccountSetupActivity.class.getName().equals(next.getComponent().getClassName())) {
                return true;
            }
        }
        return false;
    }

    /** A pull-down on the list: the layout reports the finished pull to its refresh listener (Robolectric draws no spinner). */
    static void pull(Activity activity) {
        SwipeRefreshLayout swipe = activity.findViewById(R.id.swipe);
        try {
            // SwipeRefreshLayout keeps its listener in a private field. Calling onRefresh on it
            // directly stands for a finished pull.
            Field listener = SwipeRefreshLayout.class.getDeclaredField("mListener");
            listener.setAccessible(true);
            ((SwipeRefreshLayout.OnRefreshListener) listener.get(swipe)).onRefresh();
        } catch (ReflectiveOperationException e) {
            // A failed reflective lookup becomes a test failure rather than a checked exception.
            throw new AssertionError(e);
        }
    }

    /** Another client acts on a task, so the server takes it off the task list. */
    void serverTakesOff(String taskIds, String actionId) throws Exception {
        StringBuilder ids = new StringBuilder();
        // For example, "TaskId=PO-3001 WorkflowId=WF-PO" becomes two ServerId elements, one named
        // TaskId with value PO-3001 and one named WorkflowId with value WF-PO.
        for (String id : taskIds.split(" ")) {
            String[] nv = id.split("=");
            ids.append("<ServerId><Name>").append(nv[0]).append("</Name><Value>").append(nv[1]).append("</Value></ServerId>");
        }
        String body = "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
                + "<soap:Body><ProcessTaskAction xmlns=\"" + NS + "\"><TaskId>" + ids + "</TaskId><ActionId><ServerId><Name>ActionId</Name><Value>"
                + actionId + "</Value></ServerId></ActionId><ActionArguments/></ProcessTaskAction></soap:Body></soap:Envelope>";
        // An empty key store that holds only the server's certificate, so the TLS connection
        // accepts that server.
        KeyStore trust = KeyStore.getInstance(KeyStore.getDefaultType());
        trust.load(null, null);
        trust.setCertificateEntry("stand-in", StandIn.server().certificate());
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(trust);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(null, tmf.getTrustManagers(), null);
        HttpsURLConnection c = (HttpsURLConnection) new URL(StandIn.server().baseUrl() + stubserver.TaskServer.ENDPOINT).openConnection();
        c.setSSLSocketFactory(ssl.getSocketFactory());
        c.setHostnameVerifier((host, session) -> true);
        c.setDoOutput(true);
        c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
        // Basic authentication with the test user's name and password, encoded as UTF-8 and then
        // Base64.
        c.setRequestProperty("Authorization", "Basic " + java.util.Base64.getEncoder()
                .encodeToString((StandIn.USER + ":" + StandIn.PASSWORD).getBytes("UTF-8")));
        // Closing the stream finishes the request body before the reply is read.
        try (OutputStream out = c.getOutputStream()) {
            out.write(body.getBytes("UTF-8"));
        }
        String reply = new String(c.getInputStream().readAllBytes(), "UTF-8");
        // The failure message includes the server's processed actions and the raw reply.
        assertTrue(StandIn.server().processedActions() + reply, reply.contains("<Success>true</Success>"));
    }
}
