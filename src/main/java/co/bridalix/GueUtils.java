/*
 * Static helpers for the app: one progress dialog kept in a static field, the stored user id, a
 * Firebase config check, error logging, and a device id hashed from build fields.
 */
package co.bridalix;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Build;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.firebase.FirebaseOptions;

import java.util.UUID;

public class GueUtils {
    /**
     * Holds at most one dialog; OkhttpRequester removes it when an answer or a failure arrives.
     */
    private static ProgressDialog mProgressDialog;

    public static boolean checkFirebaseValid(Context context) {
        // FirebaseOptions.fromResource gives null when the app's resources lack the Firebase
        // values.
        return FirebaseOptions.fromResource(context) != null;
    }

    public static void logTryError(Context context, Exception e) {
        Log.e(context.getClass().getSimpleName(), String.valueOf(e.getMessage()), e);
    }

    /** id of the signed-in user, written at sign-in */
    public static String id_user(Context context) {
        // Gives "" when no user id has been stored.
        return PreferenceManager.getDefaultSharedPreferences(context).getString("id_user", "");
    }

    public static void showSimpleProgressDialog(Context context, String title, String message, boolean cancelable) {
        // Dismisses the previous dialog first, so two never stack.
        removeSimpleProgressDialog();
        mProgressDialog = ProgressDialog.show(context, title, message);
        mProgressDialog.setCancelable(cancelable);
    }

    public static void removeSimpleProgressDialog() {
        if (mProgressDialog != null && mProgressDialog.isShowing()) {
            mProgressDialog.dismiss();
        }
        // Cleared even when the dialog was not showing, so a second call does nothing.
        mProgressDialog = null;
    }

    public static String getUniqueIdentifier() {
        String build = Build.BOARD + Build.BRAND + Build.DEVICE + Build.MANUFACTURER + Build.MODEL + Build.PRODUCT + Build.HARDWARE;
        // A name-based UUID, so it is the same on every call for the same build values; devices
        // with identical fields share it.
        return UUID.nameUUIDFromBytes(build.getBytes()).toString();
    }
}
