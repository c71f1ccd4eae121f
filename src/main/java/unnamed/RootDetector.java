package unnamed;

import android.content.Context;
import android.os.Build;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Objects;

/** Checks for several ways the app might be running in a rooted environment. */
public class RootDetector {

    /** Checks if the app is running in a rooted environment. */
    public static boolean isRooted(Context context) {
        // A loaded managed configuration short-circuits every check, so the device is then never
        // reported as rooted.
        return !ManagedConfig.isLoaded(context) &&
                (hasTestKeys() || hasSuperuserApk() || hasSuBinary()
                        || hasSuInPath() || hasRootUid());
    }

    // Test-keys rom
    private static boolean hasTestKeys() {
        String tag = Build.TAGS;
        // Build.TAGS may be null on some builds, so it is checked before the substring test.
        return tag != null && tag.contains("test-keys");
    }

    // Superuser.apk
    private static boolean hasSuperuserApk() {
        try {
            File file = new File("/system/app/Superuser.apk");
            return file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    // Su binary
    private static boolean hasSuBinary() {
        CommandRunner runner = new CommandRunner();
        ArrayList<String> result = runner.runCommand(CommandRunner.ShellCommand.check_su_binary);
        // A failed exec yields null and a missing su prints nothing; only a printed path counts
        // as found.
        return result != null && !result.isEmpty();
    }

    // Su in path
    private static boolean hasSuInPath() {
        // Throws NullPointerException when PATH is unset, which propagates out of isRooted.
        String[] pathDirs = Objects.requireNonNull(System.getenv("PATH")).split(":");
        for (String dir : pathDirs) {
            File file = new File(dir, "su");
            if (file.exists())
                return true;
        }
        return false;
    }

    // Root UID
    private static boolean hasRootUid() {
        CommandRunner runner = new CommandRunner();
        ArrayList<String> result = runner.runCommand(CommandRunner.ShellCommand.check_id);

        // Only the first output line is inspected, lowercased so "UID=0" matches too.
        return (result != null
                && result.size() > 0
                && result.get(0) != null
                && result.get(0).toLowerCase().contains("uid=0"));
    }

    /*******************************
     * Command Runner
     ********************************/
    private static class CommandRunner {

        private static final String TAG = "CommandRunner";

        public ArrayList<String> runCommand(ShellCommand cmd) {
            ArrayList<String> fullResponse = new ArrayList<>();

            Process localProcess;
            try {
                localProcess = Runtime.getRuntime().exec(cmd.args);
            } catch (Exception e) {
                // Null means the command could not be started, distinct from an empty list meaning
                // it ran with no output.
                return null;
            }
            BufferedReader in = new BufferedReader(new InputStreamReader(
                    localProcess.getInputStream()));

            try {
                String response;
                while ((response = in.readLine()) != null) {
                    DebugLog.logVerbose(TAG, "Line received: " + response);
                    fullResponse.add(response);
                }
            } catch (Exception ex) {
                DebugLog.logVerbose(TAG, "Exception launched: " + ex);
            } finally {
                // Ends the process and closes its streams, the reader's included.
                localProcess.destroy();
            }
            DebugLog.logVerbose(TAG, "Full response was: " + fullResponse);

            // Stdout only; stderr is not read.
            return fullResponse;
        }

        public enum ShellCommand {
            check_su_binary(new String[]{"/system/xbin/which", "su"}),
            check_id(new String[]{"id"});

            String[] args;

            ShellCommand(String[] command) {
                args = command;
            }
        }
    }
}
