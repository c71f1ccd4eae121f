/*
 * Asks the webservice for its about information, saves the parsed mobile diagnostics to
 * preferences, and reduces the outcome to a Boolean that is true only when the call failed a
 * server certificate check. notifyUpdate then either shows a certificate dialog wired to the
 * listener given at construction or broadcasts the start of data processing. In both cases it also
 * broadcasts a mobile diagnostics check.
 */
package unnamed;

import android.content.Context;
import android.content.Intent;
import android.view.View;

import com.pelbefen.parser.CommonParser;

import java.util.Objects;

public abstract class AboutWebserviceTask extends WebserviceRefreshTask {
    private final View.OnClickListener mServerCertDialogListener;

    public AboutWebserviceTask(Context context, View.OnClickListener serverCertDialogListener) {
        super(context, null);
        this.mServerCertDialogListener = serverCertDialogListener;
    }

    @Override
    protected Object getDataFromWebservice() {
        Object response = null;
        boolean pinningError = false;
        try {
            response = getWebservice().about();
            if (response instanceof SoapObject) {
                AboutInfo preferenceAboutInfo = CommonParser.parseAboutResponse((SoapObject) response);
                if (preferenceAboutInfo != null) {
                    AppPreferences.setMobileDiagnostics(context, preferenceAboutInfo);
                }
            }
        } catch (WebserviceException e) {
            // Only a WebserviceException whose message contains the CheckServerTrusted: marker
            // sets the flag. Other webservice failures return false, the same as success.
            pinningError = Objects.requireNonNull(e.getMessage()).contains("CheckServerTrusted:");
        }
        return pinningError;
    }

    @Override
    protected void notifyUpdate(Object pinningError) {
        if (context != null) {
            // Anything but Boolean true, including null, takes the broadcast path.
            if (pinningError instanceof Boolean && (boolean) pinningError) {
                UiUtils.createDialog(context, null, LocalizedStrings.getString(context, 16),
                        null, LocalizedStrings.getString(context, 20), null, mServerCertDialogListener,
                        null).show();
            } else {
                context.sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(context, "com.pelbefen.START_DATA_PROCESS")));
            }

            context.sendBroadcast(new Intent(BaseNavigationActivity.buildActionName(context, "com.pelbefen.CHECK_MOBILE_DIAGNOSTICS")));
        }
    }
}
