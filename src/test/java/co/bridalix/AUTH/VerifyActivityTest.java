/*
 * Drives VerifyActivity under Robolectric against a local BackendServer and the in-memory Firebase
 * stubs. Each test stores a user id, opens the screen with tipe and tipeDaftar extras, types into
 * fields, and clicks the single save button. It then checks button labels, field errors, toasts,
 * the backend's records, and the move to Dashboard_New. Answers come back from OkHttp threads
 * through the main looper, so the helpers poll and idle it. SMS codes are read back from the log,
 * where the PhoneAuthProvider stub writes them.
 */
package co.bridalix.AUTH;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.appcompat.app.AlertDialog;

import backend.BackendServer;

import co.bridalix.DASHBOARD.Dashboard_New;
import co.bridalix.GueUtils;
import co.bridalix.R;

import com.google.firebase.FirebaseApp;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.PhoneAuthProvider;
import com.kofigyan.stateprogressbar.StateProgressBar;

import java.io.IOException;
import java.util.concurrent.locks.LockSupport;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class VerifyActivityTest {
    private BackendServer backend;
    private VerifyActivity activity;

    @Before public void startBackend() throws IOException {
        // A new server for each test reloads the users from data.txt and starts with no referral
        // uses; stop() in @After frees the fixed port for the next test.
        backend = BackendServer.start(BackendServer.PORT);
    }

    @After public void stop() {
        backend.stop();
        // The FirebaseAuth stub keeps instances in a static map across tests, so a user signed in
        // during one test is removed here.
        FirebaseAuth auth = FirebaseAuth.getInstance(FirebaseApp.getInstance());
        if (auth.getCurrentUser() != null) auth.getCurrentUser().delete();
    }

    /** opens VerifyActivity for the signed-in idUser (tipeDaftar 0: none), waits for the backend's answer */
    private void open(String idUser, int tipe, int tipeDaftar) {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putString("id_user", idUser).commit();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), VerifyActivity.class).putExtra("tipe", tipe);
        if (tipeDaftar != 0) intent.putExtra("tipeDaftar", tipeDaftar);
        activity = Robolectric.buildActivity(VerifyActivity.class, intent).setup().get();
        // Waits while GueUtils's ProgressDialog is the showing dialog; the wait also ends when an
        // AlertDialog replaces it.
        waitUntil(() -> !(ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing()));
    }

    private static void waitUntil(BooleanSupplier done) {
        // At most 250 × 20 ms, about 5 s; on timeout it returns quietly and the next assertion
        // reports the failure.
        for (int i = 0; i < 250 && !done.getAsBoolean(); i++) {
            LockSupport.parkNanos(20_000_000);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private void assertDashboard() {
        waitUntil(activity::isFinishing);
        // The intent that finishing the screen started; it must name Dashboard_New and carry "new"
        // under "new".
        Intent next = shadowOf(activity).getNextStartedActivity();
        assertEquals(Dashboard_New.class.getName(), next.getComponent().getClassName());
        assertEquals("new", next.getStringExtra("new"));
    }

    private <T extends View> T view(int id) {
        return activity.findViewById(id);
    }

    private String button() {
        return ((Button) view(R.id.btn_simpan_verif)).getText().toString().trim();
    }

    private void click() {
        view(R.id.btn_simpan_verif).performClick();
        // Idling runs what the click posted, such as the stub's onCodeSent callback.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void type(int id, String text) {
        ((EditText) view(id)).setText(text);
    }

    private String error(int id) {
        // String.valueOf gives "null" when no error is set, which is what the referral test polls
        // on.
        return String.valueOf(((EditText) view(id)).getError());
    }

    /** the code of the last "SMS" that the Firebase stand-in sent to number */
    private static String sms(String number) {
        String code = null;
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("SMS")) {
            // The last match wins, so after a resend the newest code is returned; the ": " suffix
            // keeps "+62812345" from matching "+6281234567890: …".
            if (item.msg.startsWith(number + ": ")) code = item.msg.substring(number.length() + 2);
        }
        return code;
    }

    /** types the number and sends the SMS */
    private void send(String nomor) {
        type(R.id.nomor_hp, nomor);
        click();
        // After sending, the label changes, the code row appears, and the number field locks.
        assertEquals("Konfirmasi Kode SMS", button());
        assertEquals(View.VISIBLE, view(R.id.linier_kode_verif).getVisibility());
        assertFalse(view(R.id.nomor_hp).isEnabled());
    }

    private void confirm(String code) {
        type(R.id.txt_kode, code);
        click();
    }

    @Test public void opensAndShowsTheFormThatTheUsersDataCallsFor() {
        open("1", 1, 1);
        StateProgressBar bar = view(R.id.state_verify);
        assertEquals(View.VISIBLE, bar.getVisibility());
        // The stub renders states as text, and both "●" mean the current state is TWO.
        assertEquals("● Pendaftaran   ● Informasi Tambahan", bar.getText().toString());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.linier_referral).getVisibility());
        assertEquals("Kirim Kode SMS", button());
    }

    @Test public void savesTheNumberAndReferralWithoutSms() {
        open("2", 1, 1);
        assertEquals(View.VISIBLE, view(R.id.linier_referral).getVisibility());
        // User 2 saves without SMS, so the phone row is hidden and the button reads "Simpan".
        assertEquals(View.GONE, view(R.id.txt_linier_phone).getVisibility());
        assertEquals("Simpan", button());
        type(R.id.nomor_hp, "081234567");
        click();
        // The short number is rejected locally, before any request.
        assertEquals("Silahkan masukkan nomor hp yang benar", error(R.id.nomor_hp));

        type(R.id.nomor_hp, "081234567890");
        type(R.id.v_referral, "REF9");
        click();
        // The referral answer comes over the network, so this waits until an error is set.
        waitUntil(() -> !error(R.id.v_referral).equals("null"));
        assertEquals("Kode referral salah atau tidak tersedia", error(R.id.v_referral));
        // REF9 is held by no other user, so saveDataVerif returns invalid_ref before it changes
        // any field, and hp stays "".
        assertEquals("", backend.users.get("2").get("hp"));

        type(R.id.v_referral, "REF1");
        click();
        assertDashboard();
        assertEquals("Data berhasil disimpan", ShadowToast.getTextOfLatestToast());
        assertEquals("081234567890", backend.users.get("2").get("hp"));
        // "0" because no verify token was sent; the backend writes "2" only when one is.
        assertEquals("0", backend.users.get("2").get("no_valid"));
        assertTrue(backend.referralUses.contains("REF1 " + GueUtils.getUniqueIdentifier()));
    }

    @Test public void warnsOfAReferralCodeUsedBeforeOnThisDeviceAndGoesOn() {
        // With the pair already present, referralUses.add returns false, so the backend answers
        // "duplikat"; the screen warns but still goes on.
        backend.referralUses.add("REF1 " + GueUtils.getUniqueIdentifier());
        open("2", 1, 1);
        type(R.id.nomor_hp, "081234567890");
        type(R.id.v_referral, "REF1");
        click();
        assertDashboard();
        assertTrue(ShadowToast.showedToast("Maaf, kamu telah melakukan pendaftaran dan mendapatkan komisi dari kode referral ini sebelumnya."));
    }

    @Test public void goesOnToTheDashboardWhenNothingIsToBeDone() {
        String[][] cases = {{"3", "1"}, {"4", "1"}, {"4", "2"}, {"2", "0"}}; // verified; saved, no check; manual; none
        for (String[] c : cases) {
            // open replaces activity in each round, so each case checks its own screen.
            open(c[0], 1, Integer.parseInt(c[1]));
            assertDashboard();
        }
    }

    @Test public void asksToTryAgainWhenTheBackendDoesNotAnswer() throws IOException {
        // With the backend down, the request fails and the screen offers a retry dialog.
        backend.stop();
        open("2", 1, 1);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Restarted before the retry is clicked, so the retried request succeeds.
        backend = BackendServer.start(BackendServer.PORT);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitUntil(() -> !ShadowDialog.getLatestDialog().isShowing());
        assertEquals(View.VISIBLE, view(R.id.linier_referral).getVisibility());

        backend.stop();
        open("2", 1, 1);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitUntil(activity::isFinishing);
        assertTrue(activity.isFinishing());
        // Restarted so that stop() in @After has a running server.
        backend = BackendServer.start(BackendServer.PORT);
    }

    @Test public void verifiesTheNumberBySmsCodeAndSavesIt() {
        open("1", 1, 1);
        type(R.id.nomor_hp, "0812345");
        click();
        assertEquals("Silahkan masukkan nomor hp yang benar", error(R.id.nomor_hp));
        // No SMS is logged for the rejected number.
        assertNull(sms("+62812345"));

        send("081234567890");
        confirm("12345");
        assertEquals("Kode harus berjumlah 6 digit", error(R.id.txt_kode));
        // Chooses a code that must differ from the one sent: 111111 if 000000 went out, otherwise
        // 000000.
        confirm(sms("+6281234567890").equals("000000") ? "111111" : "000000");
        assertEquals("Kode SMS salah atau telah kaldaluarsa", ShadowToast.getTextOfLatestToast());
        assertEquals("Kirim Kode SMS", button());

        // A number without the leading 0 also passes, because the backend drops one leading 0
        // before comparing with the token's "+62…" ending; hp stores the number as typed.
        send("81234567890");
        confirm(sms("+6281234567890"));
        assertDashboard();
        assertEquals("Nomor telepon berhasil di verifikasi", ShadowToast.getTextOfLatestToast());
        assertEquals("2", backend.users.get("1").get("no_valid"));
        assertEquals("81234567890", backend.users.get("1").get("hp"));
    }

    @Test public void linksTheCodeToTheSignedInFirebaseUser() {
        open("1", 1, 1);
        send("089900001111");
        FirebaseAuth.getInstance(FirebaseApp.getInstance())
                .signInWithCredential(PhoneAuthProvider.getCredential(activity.verifikasi_id, sms("+6289900001111")));
        confirm(sms("+6289900001111").equals("000000") ? "111111" : "000000");
        assertEquals("Kode SMS salah atau telah kadaluarsa", ShadowToast.getTextOfLatestToast());

        send("081234567890");
        confirm(sms("+6281234567890"));
        assertDashboard();
        assertEquals("2", backend.users.get("1").get("no_valid"));
    }

    @Test public void verifiesTheNumberOfAManualUser() {
        // With tipe 2 and tipeDaftar 2, the screen shows txtverify without the progress bar and
        // fills in the number from the backend.
        open("5", 2, 2);
        assertEquals(View.VISIBLE, view(R.id.txtverify).getVisibility());
        assertEquals(View.GONE, view(R.id.state_verify).getVisibility());
        assertEquals("081255556666", ((EditText) view(R.id.nomor_hp)).getText().toString());
        send("081255556666");
        confirm(sms("+6281255556666"));
        assertDashboard();
        assertEquals("2", backend.users.get("5").get("no_valid"));
    }

    @Test public void staysOnTheScreenWhenTheSaveFails() {
        open("1", 1, 1);
        // Feeds flag-2 answers directly, without a request; "gagal" and "gagalid" are the two
        // failure values that saveDataVerif can return.
        activity.onTaskCompleted("{\"verifikasi_hp\":\"gagal\"}", 2);
        assertEquals("Terjadi kesalahan saat menyimpan nomor telepon", ShadowToast.getTextOfLatestToast());
        activity.onTaskCompleted("{\"verifikasi_hp\":\"gagalid\"}", 2);
        assertEquals("Nomor gagal diverifikasi", ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
