/*
 * Starts VerifyActivity under Robolectric with a stored user id and intent extras read from system
 * properties, each defaulting to 1. It then idles the main looper while the latest dialog shows.
 * Afterwards it prints the visible text views of the screen and of any dialog still open, the
 * latest toast, and the next activity started.
 */
package co.bridalix;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import co.bridalix.AUTH.VerifyActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Example, no test: hosts VerifyActivity for -Did_user, -Dtipe, -DtipeDaftar (0: none) and prints the screen. */
@RunWith(RobolectricTestRunner.class)
public class VerifyExample {
    @Test public void show() throws InterruptedException {
        // GueUtils.id_user reads this key from the same default preferences; commit writes it at
        // once, before setup() creates the activity.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putString("id_user", System.getProperty("id_user", "1")).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class)
                .putExtra("tipe", Integer.getInteger("tipe", 1));
        // Only 0 leaves the extra out, and an unset property gives 1, so -DtipeDaftar=0 opens the
        // screen without tipeDaftar.
        if (Integer.getInteger("tipeDaftar", 1) != 0) intent.putExtra("tipeDaftar", Integer.getInteger("tipeDaftar", 1));
        Activity activity = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        // Runs at most 250 rounds of 20 ms, about 5 s; idling runs the runnables that
        // OkhttpRequester posts through runOnUiThread, and those close the progress dialog.
        for (int i = 0; i < 250 && !activity.isFinishing() && ShadowDialog.getLatestDialog().isShowing(); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        print(activity.getWindow().getDecorView());
        if (!activity.isFinishing() && ShadowDialog.getLatestDialog().isShowing()) print(ShadowDialog.getLatestDialog().getWindow().getDecorView());
        Intent next = shadowOf(activity).getNextStartedActivity();
        System.out.println("toast: " + ShadowToast.getTextOfLatestToast() + "\nstarted: " + (next == null ? "-" : next.getComponent()));
    }

    private static void print(View view) {
        // A hidden view is skipped together with all of its children.
        if (view.getVisibility() != View.VISIBLE) return;
        if (view instanceof TextView) {
            TextView text = (TextView) view;
            System.out.println(text.getClass().getSimpleName() + " [" + (text.getHint() == null ? "" : text.getHint())
                    + "]: " + text.getText().toString().trim());
        }
        // The instanceof check in the condition makes the loop run zero times for a leaf view.
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            print(((ViewGroup) view).getChildAt(i));
        }
    }
}
