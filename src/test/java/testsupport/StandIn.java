package testsupport;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;

import com.pelbefen.tasks.webservice.TasksWebservice;

import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import stubserver.TaskServer;
import unnamed.AccountAuthenticator;
import unnamed.AppPreferences;
import unnamed.BaseNavigationActivity;
import unnamed.SslPinning;

/**
 * The host's part for tests: the stand-in task server, and an account on it left as a finished
 * account setup leaves it (stored account, selected, steps verified, the server's self-signed
 * certificate accepted by the user).
 */
public final class StandIn {
    public static final String USER = "anna";
    public static final String PASSWORD = "anna-pw-1";
    public static final String CLIENT = "ACME";

    private static TaskServer server;

    private StandIn() {
    }

    /** The running stand-in server, started on first use. */
    public static synchronized TaskServer server() {
        if (server == null) {
            server = TaskServer.start(0, Paths.get("stubs/server/tasks-data.xml"));
        }
        return server;
    }

    /** A new server with the data file's original state (processed actions change the data). */
    public static synchronized TaskServer restart() {
        if (server != null) {
            server.stop();
            server = null;
        }
        return server();
    }

    /** Another stand-in, whose About reply carries the given diagnostics ("rooted certificate tampering"). */
    public static TaskServer startWithDiagnostics(String diagnostics) throws IOException {
        Path data = Files.createTempFile("tasks-data", ".xml");
        String xml = new String(Files.readAllBytes(Paths.get("stubs/server/tasks-data.xml")), StandardCharsets.UTF_8);
        Files.write(data, xml.replaceFirst("diagnostics=\"[^\"]*\"", "diagnostics=\"" + diagnostics + "\"").getBytes(StandardCharsets.UTF_8));
        return TaskServer.start(0, data);
    }

    /** The user accepts the stand-in's certificate, as the trust dialog of account setup does. */
    public static void trustServer(Context context) {
        trustServer(context, server());
    }

    /** The user accepts the given server's certificate, as the trust dialog of account setup does. */
    public static void trustServer(Context context, TaskServer server) {
        new AppPreferences(context).setAllowUntrustedCertificates(true);
        AppPreferences.addVerifiedHostname(context, "localhost");
        AppPreferences.setPublicKeyServerCertificate(context,
                new BigInteger(1, server.certificate().getPublicKey().getEncoded()).toString(16));
        SslPinning.init(context);
    }

    /** Installs Play services as a device has them (the launcher checks for them). */
    public static void installPlayServices(Context context) {
        PackageInfo gms = new PackageInfo();
        gms.packageName = "com.google.android.gms";
        Shadows.shadowOf(context.getPackageManager()).installPackage(gms);
    }

    /** Stores and selects an account on the stand-in and marks the login steps as passed. */
    public static void signIn(Context context, String user, String password, String client) {
        trustServer(context);
        AccountAuthenticator accounts = new AccountAuthenticator(context, TasksWebservice.getAccountSelector());
        String name = accounts.getAppTitle();
        accounts.registerAccount(name, server().baseUrl(), user, client, password, "userTypeStandard");
        AppPreferences settings = new AppPreferences(context);
        settings.saveCurrentAccount(name);
        settings.setStepStatus(-1, 0);
        settings.setStepStatus(0, 0);
        settings.setStepStatus(1, 0);
    }

    public static void signIn(Context context) {
        signIn(context, USER, PASSWORD, CLIENT);
    }

    /** Waits for the data reset that the sync task of a newly stored account broadcasts. */
    public static void waitForAccountSync(Context context) {
        String reset = BaseNavigationActivity.buildActionName(context, "com.pelbefen.RESET_DATA");
        waitFor(() -> Shadows.shadowOf((Application) context.getApplicationContext()).getBroadcastIntents().stream()
                .anyMatch(intent -> reset.equals(intent.getAction())));
        // and delivers it, so no screen started afterwards receives it
        ShadowLooper.idleMainLooper();
    }

    /** Waits until the activity has started another screen and returns that screen's intent. */
    public static Intent nextStarted(Activity activity) {
        waitFor(() -> Shadows.shadowOf(activity).peekNextStartedActivity() != null);
        return Shadows.shadowOf(activity).getNextStartedActivity();
    }

    /**
     * Runs the main looper until the condition holds (background calls to the server post their
     * results there); fails after 20 seconds.
     */
    public static void waitFor(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 20000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not reached in time");
            }
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        ShadowLooper.idleMainLooper();
    }
}
