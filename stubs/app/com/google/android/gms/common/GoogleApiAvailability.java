// Stand-in for Google Play services' availability check (play-services-base GoogleApiAvailability), which no
// registry here serves: only the members the app calls. Available only when com.google.android.gms is installed.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;

public class GoogleApiAvailability {
    private static final int SUCCESS = 0;
    private static final int SERVICE_MISSING = 1;
    private static final GoogleApiAvailability instance = new GoogleApiAvailability();

    public static GoogleApiAvailability getInstance() {
        return instance;
    }

    /**
     * In this stub any installed package gives SUCCESS; Google Play services also checks version
     * and enabled state and returns other codes.
     */
    public int isGooglePlayServicesAvailable(Context context) {
        try {
            context.getPackageManager().getPackageInfo("com.google.android.gms", 0);
            return SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return SERVICE_MISSING;
        }
    }

    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode, DialogInterface.OnCancelListener cancelListener) {
        AlertDialog dialog = new AlertDialog.Builder(activity)
                .setMessage("Google Play services are missing on this device (error " + errorCode + ").")
                .create();
        dialog.setOnCancelListener(cancelListener);
        return dialog;
    }
}
