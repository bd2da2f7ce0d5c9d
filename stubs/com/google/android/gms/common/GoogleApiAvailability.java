// Stand-in for Google Play services' GoogleApiAvailability: checks that the Play services app
// (package com.google.android.gms) is installed and enabled, and offers a dialog to get it.
package com.google.android.gms.common;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.Uri;

public final class GoogleApiAvailability {
    private static final String PLAY_SERVICES_PACKAGE = "com.google.android.gms";
    private static final GoogleApiAvailability INSTANCE = new GoogleApiAvailability();

    private GoogleApiAvailability() {
    }

    public static GoogleApiAvailability getInstance() {
        return INSTANCE;
    }

    public int isGooglePlayServicesAvailable(Context context) {
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(PLAY_SERVICES_PACKAGE, 0);
            boolean disabled = info.applicationInfo != null && !info.applicationInfo.enabled;
            return disabled ? ConnectionResult.SERVICE_DISABLED : ConnectionResult.SUCCESS;
        } catch (PackageManager.NameNotFoundException e) {
            return ConnectionResult.SERVICE_MISSING;
        }
    }

    public boolean isUserResolvableError(int errorCode) {
        return errorCode == ConnectionResult.SERVICE_MISSING
                || errorCode == ConnectionResult.SERVICE_VERSION_UPDATE_REQUIRED
                || errorCode == ConnectionResult.SERVICE_DISABLED;
    }

    /**
     * Says what is wrong with Play services; its button opens the Play services page of the store
     * for a result with requestCode. Cancelling it, or having no store, calls cancelListener.
     */
    public Dialog getErrorDialog(Activity activity, int errorCode, int requestCode,
                                 DialogInterface.OnCancelListener cancelListener) {
        String message = errorCode == ConnectionResult.SERVICE_DISABLED
                ? "Los servicios de Google Play están desactivados."
                : "Los servicios de Google Play no están instalados en este dispositivo.";
        return new AlertDialog.Builder(activity)
                .setTitle("Servicios de Google Play")
                .setMessage(message)
                .setPositiveButton("Obtener", (dialog, which) -> {
                    try {
                        activity.startActivityForResult(new Intent(Intent.ACTION_VIEW,
                                Uri.parse("market://details?id=" + PLAY_SERVICES_PACKAGE)), requestCode);
                    } catch (ActivityNotFoundException e) {
                        if (cancelListener != null) cancelListener.onCancel(dialog);
                    }
                })
                .setOnCancelListener(cancelListener)
                .create();
    }
}
