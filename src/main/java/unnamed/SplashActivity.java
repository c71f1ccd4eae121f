/*
 * Shows a logo splash and checks for Google Play services, then after 1250 ms starts the intent
 * from createNextIntent and finishes. When launched with a data URI, it shows a security warning
 * instead. Accepting logs out and writes url, username and client from the URI into the stored
 * account; either button then moves on. The timer is scheduled in onPostResume and cancelled in
 * onPause, and none is started when a data URI was received.
 */
package unnamed;

import com.pelbefen.tasks.coda.R;
import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;

public abstract class SplashActivity extends Activity
{
    private Dialog playServicesDialog;
    private Uri dataUri;
    private Timer splashTimer;

    static {
        // A load failure is swallowed, so the class still initializes when the native library is
        // absent.
        try {
            System.loadLibrary("native-lib");
        }
        catch(Error ignore) {

        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        if (UiUtils.isTablet(this)) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
        }

        // Window features must be requested before setContentView below.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);

        // A missing layout or logo is only logged; the splash continues without it.
        try {
            setContentView(R.layout.splash_screen);
            ImageView logo = findViewById(R.id.splash_unit4_logo);
            logo.setImageDrawable(UiUtils.getDrawableCompat(this, getLogoResId()));
        }
        catch (Exception e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }

        Intent intent = getIntent();
        if (intent != null) {
            Uri data = intent.getData();
            if (data != null) {
                dataUri = data;
                showSecurityWarning();
            }
        }
    }

    @Override
    public void onPostResume()
    {
        super.onPostResume();

        int errorCode = com.google.android.gms.common.GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(this);

        // 0 is ConnectionResult.SUCCESS. Any other code shows the library's error dialog, which is
        // built once and reused across resumes; dismissing it finishes the activity.
        if (errorCode == 0) {
            scheduleSplash();
        }
        else {
            if (playServicesDialog == null) {
                playServicesDialog = com.google.android.gms.common.GoogleApiAvailability.getInstance().getErrorDialog(this,
                    errorCode, 0, this::onDialogDismissed);
            }
            if (!playServicesDialog.isShowing()) { playServicesDialog.show(); }
        }
    }

    @Override
    protected void onPause()
    {
        // onPostResume schedules the splash again
        if (splashTimer != null) {
            splashTimer.cancel();
        }
        super.onPause();
    }

    private void onDialogDismissed(DialogInterface dialogInterface)
    {
        finish();
    }

    public void scheduleSplash()
    {
        // With a data URI, the dialog buttons launch the next screen, so no timer is set.
        if (dataUri == null) {
            TimerTask task = new TimerTask()
            {
                @Override
                public void run()
                {
                    launchNextAndFinish();
                }
            };

            splashTimer = new Timer();
            // The TimerTask runs on the Timer's background thread, not the main thread.
            splashTimer.schedule(task, 1250);
        }
    }

    private void showSecurityWarning()
    {
        UiUtils.createDialogWithIcon(this,
            LocalizedStrings.getString(this, 159),
            LocalizedStrings.getString(this, 160),
            LocalizedStrings.getString(this, 108),
            LocalizedStrings.getString(this, 47),
            androidx.core.content.ContextCompat.getDrawable(this, R.drawable.ic_securitywarning),
            androidx.core.content.ContextCompat.getColor(this, R.color.red),
            androidx.core.content.ContextCompat.getColor(this, R.color.red),
            androidx.core.content.ContextCompat.getColor(this, R.color.blue),
            this::onAcceptClicked, this::onCancelClicked
        ).show();
    }

    private void onAcceptClicked(View view)
    {
        // Accepting logs the current session out before the URI's values are saved.
        clearPendingState();
        processDataUri();

        launchNextAndFinish();
    }

    private void onCancelClicked(View view)
    {
        launchNextAndFinish();
    }

    protected abstract int getLogoResId();

    private void processDataUri()
    {
        AccountConfig appConfig = new AccountConfig(getPackageName());
        AccountAuthenticator accountAuthenticator = new AccountAuthenticator(this, appConfig);

        String username = "";
        String client = "";
        String webserviceUrl = "";

        String uriStr = dataUri.toString();
        String title = accountAuthenticator.getAppTitle();

        String[] properties = uriStr.split(";");

        // Each ';' piece is split on '='. The key is the first part and the value the last, so
        // "username=ann" gives ann, and a piece without '=' has key and value equal. Any key
        // containing "url" sets the service URL; username and client must match exactly.
        for (String property: properties) {
            String[] keyValuePair = property.split("=");
            String key = keyValuePair[0];
            String value = keyValuePair[keyValuePair.length - 1];

            if (key.contains("url")) {
                webserviceUrl = decodeValue(value);
            }
            else if (key.equals("username")) {
                username = decodeValue(value);
            }
            else if (key.equals("client")) {
                client = decodeValue(value);
            }
        }

        // Fields the link did not supply keep the stored account's values.
        if (webserviceUrl.isEmpty()) webserviceUrl = accountAuthenticator.getWebserviceUrl(title);
        if (username.isEmpty()) username = accountAuthenticator.getUsername(title);
        if (client.isEmpty()) client = accountAuthenticator.getClient(title);

        saveUserCredentials(accountAuthenticator, webserviceUrl, username, client);
    }

    private void saveUserCredentials(AccountAuthenticator accountAuthenticator, String url, String username, String client)
    {
        String title = accountAuthenticator.getAppTitle();
        String token = accountAuthenticator.getAccessToken(title);

        // With an access token present the account is updated; otherwise a new one is registered
        // with an empty password.
        if (token != null) {
            // The stored password stays only when the link keeps the account's server.
            boolean sameServer = Objects.equals(Uri.parse(String.valueOf(url)).getAuthority(),
                Uri.parse(String.valueOf(accountAuthenticator.getWebserviceUrl(title))).getAuthority());
            accountAuthenticator.updateAccount(title, url, username, client, sameServer ? accountAuthenticator.getPassword(title) : "",
                "userTypeStandard");
        }
        else {
            accountAuthenticator.registerAccount(title, url, username, client, "",
                "userTypeStandard");
        }
    }

    private String decodeValue(String value)
    {
        String safeValue = value;
        // Single quotes are stripped before URL decoding, e.g. "'a%20b'" becomes "a b"; on an
        // encoding error the result is empty.
        safeValue = safeValue.replace("'", "");

        String decodedValue = "";
        try {
            decodedValue = URLDecoder.decode(safeValue, "UTF-8");
        }
        catch (UnsupportedEncodingException e) {
            DebugLog.logDebug(getClass().getName(), e.toString());
        }
        return decodedValue;
    }

    private void clearPendingState()
    {
        new AppPreferences(this).logOut();
    }

    private void launchNextAndFinish()
    {
        Intent newIntent = createNextIntent();

        startActivity(newIntent);
        // Must follow startActivity to apply the fade to that transition.
        overridePendingTransition(R.anim.fade_in, R.anim.fade_out);

        finish();
    }

    public Intent createNextIntent()
    {
        return null;
    }
}
