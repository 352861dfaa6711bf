/*
 * Runs the phone-number step after registration. It loads the user's verification settings from
 * the server and, depending on the registration type, either jumps to the dashboard or shows a
 * form for a phone number and, optionally, a referral code. The number is checked by Firebase SMS
 * verification: send the code, confirm it, sign in or link, take an ID token, then post everything
 * to the server and go to the dashboard. One button drives the flow, and its label and click
 * listener are replaced at each stage. The fields verifikasiNomor, gunakanReferral, nomorVerified,
 * verifikasi_id and token_verif carry state between the asynchronous callbacks, and the final
 * server request reads them.
 */
package co.bridalix.AUTH;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import co.bridalix.AsyncTaskCompleteListener;
import co.bridalix.DASHBOARD.Dashboard_New;
import co.bridalix.GueUtils;
import co.bridalix.OkhttpRequester;
import co.bridalix.R;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseException;
import com.google.firebase.auth.AuthResult;
import com.google.firebase.auth.FirebaseAuth;
import com.google.firebase.auth.FirebaseAuthException;
import com.google.firebase.auth.GetTokenResult;
import com.google.firebase.auth.PhoneAuthCredential;
import com.google.firebase.auth.PhoneAuthOptions;
import com.google.firebase.auth.PhoneAuthProvider;
import com.kofigyan.stateprogressbar.StateProgressBar;

import es.dmoral.toasty.Toasty;

import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Acts as the listener for its own OkhttpRequester calls. Flag 1 is the settings request and flag
 * 2 is the save request, and both arrive in onTaskCompleted.
 */
public class VerifyActivity extends AppCompatActivity implements AsyncTaskCompleteListener {
    private StateProgressBar stateProgressBar;
    /**
     * Labels for the two-step progress bar; onCreate marks step two as current.
     */
    String[] state = {"Pendaftaran", "Informasi Tambahan"};
    private FirebaseAuth firebaseAuth;
    LinearLayout linier_referral, linier_phone, linier_kode_verif;
    EditText nomor_hp, txt_kode, v_referral;
    TextView txt_linier_phone;
    Button btn_simpan_verif;
    /**
     * When true and the referral field is not empty, saveVerifiedNumber adds kode_referral and the
     * device identifier to the request.
     */
    Boolean gunakanReferral = false;
    /**
     * When true, saveVerifiedNumber sends token_verif as "verify", and the flag-2 handler shows
     * the "verified" success message instead of the plain "saved" one.
     */
    Boolean verifikasiNomor = false;
    PhoneAuthProvider.OnVerificationStateChangedCallbacks onVerificationStateChangedCallbacks;
    /**
     * verifikasi_id is set in onCodeSent and combined with the typed code to build a credential;
     * token_verif is the Firebase ID token taken after a successful sign-in or link.
     */
    String verifikasi_id, token_verif;
    TipeDaftar tipeDaftar;
    /**
     * Becomes true once Firebase accepts the credential, so a later tap on the confirm button only
     * repeats the server save and does not submit the credential again.
     */
    Boolean nomorVerified = false;

    @Override protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_verify);
        stateProgressBar=findViewById(R.id.state_verify);
        stateProgressBar.setStateDescriptionData(state);
        stateProgressBar.setCurrentStateNumber(StateProgressBar.StateNumber.TWO);

        linier_referral=findViewById(R.id.linier_referral);
        linier_phone=findViewById(R.id.linier_phone);
        linier_kode_verif=findViewById(R.id.linier_kode_verif);
        nomor_hp=findViewById(R.id.nomor_hp);
        txt_kode=findViewById(R.id.txt_kode);
        v_referral=findViewById(R.id.v_referral);
        txt_linier_phone=findViewById(R.id.txt_linier_phone);
        btn_simpan_verif=findViewById(R.id.btn_simpan_verif);

        // A missing extra counts as 1, which shows the progress bar; 2 shows the verify text
        // instead; any other value shows neither.
        int tipe = getIntent().getIntExtra("tipe", 1);
        if(tipe==1){
            stateProgressBar.setVisibility(View.VISIBLE);
        }else if(tipe==2){
            TextView txtverify = findViewById(R.id.txtverify);
            txtverify.setVisibility(View.VISIBLE);
        }

        // firebaseAuth stays null unless the config check passes and initializeApp returns an app;
        // sendVerifikasiNomor then saves the number without SMS verification. Errors here are only
        // logged.
        try {
            if(GueUtils.checkFirebaseValid(this)){
                FirebaseApp app=FirebaseApp.initializeApp(this);
                if(app==null){
                    //not have firebase or invalid
                }else{
                    FirebaseApp.initializeApp(this);
                    firebaseAuth = FirebaseAuth.getInstance(app);
                    //have firebase and valid
                }
            }
        }catch (Exception e){
            GueUtils.logTryError(VerifyActivity.this,e);
        }


        // 1 means Firebase registration and 2 means manual registration. Any other value,
        // including a missing extra (0), goes straight to the dashboard, and the return stops the
        // settings request from being sent.
        int idx = getIntent().getIntExtra("tipeDaftar",0);
        if(idx==1){
            tipeDaftar = TipeDaftar.FIREBASE;
        }else if(idx==2) {
            tipeDaftar = TipeDaftar.MANUAL;
        }else{
            goToDashboard();
            return;
        }

        // Settings request with flag 1; the result is handled in the flag-1 branch of
        // onTaskCompleted.
        HashMap<String,String> map=new HashMap<>();
        map.put("url",getString(R.string.helpclient)+"akun/getDataVerif.php");
        map.put("r",getString(R.string.width_sign_title));
        map.put("id_user",GueUtils.id_user(VerifyActivity.this));
        new OkhttpRequester(VerifyActivity.this,map,1,VerifyActivity.this);
        GueUtils.showSimpleProgressDialog(VerifyActivity.this,"Silahkan tunggu","Mendapatkan data pendaftaran",false);
    }

    public enum TipeDaftar {
        MANUAL,
        FIREBASE
    }

    /**
     * Chooses the handling by request flag: 1 sets up the form from the settings, 2 reports the
     * result of the save and decides whether to leave.
     */
    @Override public void onTaskCompleted(String response, int flag) {
        if(flag==1){
            try {
                JSONObject json=new JSONObject(response);
                // setting_aplikasi arrives as a nested JSON string and is parsed separately. If it
                // is missing or not valid JSON, the constructor throws, the catch below only logs,
                // and the screen stays as it is.
                JSONObject set= new JSONObject(json.optString("setting_aplikasi"));
                if(tipeDaftar==TipeDaftar.FIREBASE) {
                    // SMS verification is offered only when verif_hp is true and status_premium is
                    // "bisnis". Example: referral "aktif" with no_valid "1" shows the referral
                    // field and enables it; no_valid "0" keeps referral off; both then wire the
                    // send-SMS button.
                    if(set.optBoolean("verif_hp",false) && json.optString("status_premium").equals("bisnis")) { //opsi verifikasi nomor hp
                        verifikasiNomor = true;
                        if (json.optString("status_referral").equals("aktif") && json.optString("no_valid").equals("1")) { //opsi referral
                            linier_referral.setVisibility(View.VISIBLE);
                            gunakanReferral = true;
                        }else if(json.optString("no_valid").equals("2")){
                            goToDashboard();
                        }else {
                            gunakanReferral = false;
                        }
                        initializeButtonSMS(json.optString("no_valid"));
                    }else if(json.optString("no_valid").equals("1")){
                        linier_referral.setVisibility(View.VISIBLE);
                        btn_simpan_verif.setText("   Simpan   ");
                        gunakanReferral = true;
                        verifikasiNomor = false;
                        txt_linier_phone.setVisibility(View.GONE);
                        btn_simpan_verif.setOnClickListener(new View.OnClickListener() {
                            @Override public void onClick(View v) {
                                String nomortext = nomor_hp.getText().toString();
                                // A number passes with at least 10 characters. For example,
                                // "0812345678" is accepted and "081234567" is rejected with an
                                // error on the field.
                                if(TextUtils.isEmpty(nomortext) || nomortext.length() < 10){
                                    nomor_hp.setError("Silahkan masukkan nomor hp yang benar");
                                    nomor_hp.requestFocus();
                                }else {
                                    saveVerifiedNumber();
                                }
                            }
                        });
                    }else{
                        goToDashboard();
                    }
                }else if(tipeDaftar==TipeDaftar.MANUAL){
                    // Manual registrations also need a valid Firebase config to verify. The number
                    // is prefilled from the server's "hp" and referral is always off; otherwise
                    // the user goes to the dashboard.
                    if(set.optBoolean("verif_hp",false) && json.optString("status_premium").equals("bisnis") && GueUtils.checkFirebaseValid(VerifyActivity.this)) { //opsi verifikasi nomor hp
                        if(json.optString("no_valid").equals("2")){
                            goToDashboard();
                        }else {
                            verifikasiNomor = true;
                            gunakanReferral = false;
                            nomor_hp.setText(json.optString("hp"));
                            initializeButtonSMS(json.optString("no_valid"));
                        }
                    }else{
                        goToDashboard();
                    }
                }
            } catch (Exception e) {
                GueUtils.logTryError(VerifyActivity.this,e);
            }
        }else if(flag==2){
            // sukses stays true unless the referral code is invalid or the phone save failed. A
            // "duplikat" referral only warns and still goes on to the dashboard.
            boolean sukses = true;
            try {
                JSONObject json=new JSONObject(response);
                if(json.has("status_referral")){
                    if(json.optString("status_referral").equals("invalid_ref")){
                        v_referral.setError("Kode referral salah atau tidak tersedia");
                        v_referral.requestFocus();
                        // Hides the code row so the user fixes the referral first; the button
                        // keeps its current listener.
                        linier_kode_verif.setVisibility(View.GONE);
                        sukses = false;
                    }else if(json.optString("status_referral").equals("duplikat")){
                        Toasty.warning(VerifyActivity.this,"Maaf, kamu telah melakukan pendaftaran dan mendapatkan komisi dari kode referral ini sebelumnya.",Toast.LENGTH_LONG).show();
                    }
                }

                // The "ok" message depends on verifikasiNomor: "verified" after an SMS-checked
                // save, "data saved" for a plain save.
                if(json.has("verifikasi_hp")){
                    if(json.optString("verifikasi_hp").equals("gagal")){
                        Toasty.warning(VerifyActivity.this,"Terjadi kesalahan saat menyimpan nomor telepon",Toast.LENGTH_LONG).show();
                        sukses = false;
                    }else if(json.optString("verifikasi_hp").equals("gagalid")){
                        Toasty.error(VerifyActivity.this,"Nomor gagal diverifikasi",Toast.LENGTH_LONG).show();
                        sukses = false;
                    }else if(json.optString("verifikasi_hp").equals("ok") && verifikasiNomor){
                        Toasty.success(VerifyActivity.this,"Nomor telepon berhasil di verifikasi",Toast.LENGTH_LONG).show();
                    }else if(json.optString("verifikasi_hp").equals("ok")){
                        Toasty.success(VerifyActivity.this,"Data berhasil disimpan",Toast.LENGTH_LONG).show();
                    }
                }

                if(sukses){
                    goToDashboard();
                }
            } catch (Exception e) {
                GueUtils.logTryError(VerifyActivity.this,e);
            }
        }
    }

    /**
     * Resets the form to the send stage: it clears the code, hides the code row, unlocks the
     * number field and rewires the button. A tap does something only when no_valid is "0" or "1".
     * The failure paths call this with "0", so a retry is always possible after an error.
     */
    private void initializeButtonSMS(final String no_valid) {
        txt_kode.setText("");
        linier_kode_verif.setVisibility(View.GONE);
        nomor_hp.setEnabled(true);
        btn_simpan_verif.setText("   Kirim Kode SMS   ");
        btn_simpan_verif.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if(no_valid.equals("0")||no_valid.equals("1")) {
                    String nomortext = nomor_hp.getText().toString();
                    if(TextUtils.isEmpty(nomortext) || nomortext.length() < 10){
                        nomor_hp.setError("Silahkan masukkan nomor hp yang benar");
                        nomor_hp.requestFocus();
                    }else {
                        // Converts the number to +62 form. Examples: "08123456789" becomes
                        // "+628123456789", "628123456789" becomes "+628123456789", and
                        // "8123456789" becomes "+628123456789"; a number already starting with
                        // "+62" is left unchanged.
                        if(!nomortext.startsWith("+62")){
                            if(nomortext.startsWith("0")) {
                                nomortext = "+62" + nomortext.substring(1);
                            }else if(nomortext.startsWith("62")) {
                                nomortext = "+" + nomortext;
                            }else{
                                nomortext = "+62" + nomortext;
                            }
                        }
                        sendVerifikasiNomor(nomortext);
                    }
                }
            }
        });
    }

    /**
     * Starts Firebase phone verification with a 60-second timeout. The callbacks created here
     * either finish verification directly, fall back to the send stage, or switch the button to
     * code confirmation.
     */
    private void sendVerifikasiNomor(String nomor) {
        onVerificationStateChangedCallbacks = new PhoneAuthProvider.OnVerificationStateChangedCallbacks() {
            // Firebase detected the code or verified the number without one. The code is shown in
            // the field and the credential is used at once, skipping the confirm tap.
            @Override public void onVerificationCompleted(PhoneAuthCredential phoneAuthCredential) {
                Toasty.success(VerifyActivity.this,"Kode SMS masuk terdeteksi", Toast.LENGTH_LONG).show();
                txt_kode.setText(phoneAuthCredential.getSmsCode());
                onPhoneAuthReceive(phoneAuthCredential);
            }

            // Sends the form back to the send stage and shows Firebase's message when there is
            // one.
            @Override public void onVerificationFailed(FirebaseException e) {
                GueUtils.removeSimpleProgressDialog();
                initializeButtonSMS("0");
                if(e.getMessage() != null){
                    Toasty.error(VerifyActivity.this,"Failed : "+e.getMessage(), Toast.LENGTH_LONG).show();
                }
            }

            // Locks the number field so the number saved later is the one the code was sent to. It
            // keeps the verification id and replaces the button listener with code confirmation.
            @Override public void onCodeSent(String verificationId, PhoneAuthProvider.ForceResendingToken token) {
                nomor_hp.setEnabled(false);
                btn_simpan_verif.setText("   Konfirmasi Kode SMS   ");
                verifikasi_id = verificationId;
                btn_simpan_verif.setOnClickListener(new View.OnClickListener() {
                    @Override public void onClick(View v) {
                        // The code needs at least six characters. For example, "12345" is rejected
                        // and "123456" is accepted.
                        if(TextUtils.isEmpty(txt_kode.getText().toString()) || txt_kode.getText().toString().length() <= 5){
                            txt_kode.setError("Kode harus berjumlah 6 digit");
                            txt_kode.requestFocus();
                        }else {
                            if(nomorVerified){
                                saveVerifiedNumber();
                            }else {
                                PhoneAuthCredential phoneAuthCredential = PhoneAuthProvider.getCredential(verifikasi_id, txt_kode.getText().toString());
                                onPhoneAuthReceive(phoneAuthCredential);
                            }
                        }
                    }
                });
                Toasty.info(VerifyActivity.this,"Kode SMS telah dikirim", Toast.LENGTH_LONG).show();
            }
        };
        // The code row is shown as soon as the request starts, before onCodeSent runs. With no
        // Firebase instance, the number is saved without a token.
        if(firebaseAuth != null) {
            PhoneAuthProvider.verifyPhoneNumber(PhoneAuthOptions.newBuilder(firebaseAuth)
                    .setPhoneNumber(nomor)       // Phone number to verify
                    .setTimeout(60L, TimeUnit.SECONDS) // Timeout and unit
                    .setActivity(this)                 // Activity (for callback binding)
                    .setCallbacks(onVerificationStateChangedCallbacks)          // OnVerificationStateChangedCallbacks
                    .build());
            linier_kode_verif.setVisibility(View.VISIBLE);
        }else{
            verifikasiNomor = false;
            saveVerifiedNumber();
        }
    }

    /**
     * With nobody signed in to Firebase, it signs in with the phone credential, takes a fresh ID
     * token, saves, then deletes that Firebase user. With a user already signed in, it links the
     * credential to that user and saves with the user's token. A progress dialog covers the wait.
     */
    private void onPhoneAuthReceive(PhoneAuthCredential phoneAuthCredential) {
        GueUtils.showSimpleProgressDialog(VerifyActivity.this,"","Sedang melakukan verifikasi nomor hp",false);
        if(firebaseAuth.getCurrentUser() == null){
            firebaseAuth.signInWithCredential(phoneAuthCredential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override public void onComplete(@NonNull Task<AuthResult> task) {
                    if(task.isSuccessful()){
                        nomorVerified = true;
                        // getIdToken(true) forces a fresh token from the server instead of a
                        // cached one.
                        task.getResult().getUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
                            @Override
                            public void onComplete(@NonNull Task<GetTokenResult> task) {
                                // The token must be stored before saveVerifiedNumber reads it into
                                // the request map.
                                token_verif = task.getResult().getToken();
                                saveVerifiedNumber();
                                // Runs after the save request has been built with the token. It
                                // removes the Firebase user that this sign-in signed in.
                                firebaseAuth.getCurrentUser().delete();
                            }
                        });
                    }else{
                        GueUtils.removeSimpleProgressDialog();
                        Toasty.error(VerifyActivity.this,"Kode SMS salah atau telah kaldaluarsa",Toast.LENGTH_LONG).show();
                        initializeButtonSMS("0");
                    }
                }
            });
        }else {
            // Links the phone credential to the user already signed in. Success stores
            // nomorVerified and saves with that user's token; failure resets to the send stage and
            // explains the error.
            firebaseAuth.getCurrentUser().linkWithCredential(phoneAuthCredential).addOnCompleteListener(this, new OnCompleteListener<AuthResult>() {
                @Override
                public void onComplete(@NonNull Task<AuthResult> task) {
                    if (task.isSuccessful()) {
                        nomorVerified = true;
                        saveVerifiedNumberWithToken();
                    } else {
                        GueUtils.removeSimpleProgressDialog();
                        initializeButtonSMS("0");
                        // Stays "none" when the error is not a FirebaseAuthException, so those
                        // errors fall through to the message checks below.
                        String errorCode = "none";

                        if (task.getException() instanceof FirebaseAuthException) {
                            FirebaseAuthException exception = (FirebaseAuthException) task.getException();
                            errorCode = exception.getErrorCode();
                        }

                        if (errorCode.equals("ERROR_CREDENTIAL_ALREADY_IN_USE")) {
                            Toasty.error(VerifyActivity.this, "Nomor hp yang anda masukkan telah terhubung dengan akun pengguna yang lain, silahkan coba dengan nomor hp yang berbeda.", Toast.LENGTH_LONG).show();
                        } else if (errorCode.equals("ERROR_INVALID_VERIFICATION_CODE")) {
                            Toasty.error(VerifyActivity.this, "Kode SMS salah atau telah kadaluarsa", Toast.LENGTH_LONG).show();
                        } else if (errorCode.equals("TOO_MANY_ATTEMPTS_TRY_LATER")) {
                            Toasty.error(VerifyActivity.this, "Terlalu banyak percobaan pengiriman SMS, silahkan coba lagi nanti", Toast.LENGTH_LONG).show();
                        }else  if(task.getException() instanceof FirebaseException && task.getException().getMessage().equals("User has already been linked to the given provider.")) {
                            firebaseAuth.getCurrentUser().updatePhoneNumber(phoneAuthCredential).addOnCompleteListener(new OnCompleteListener<Void>() {
                                @Override public void onComplete(@NonNull Task<Void> task) {
                                    if(task.isSuccessful()){
                                        verifikasiNomor = true;
                                        saveVerifiedNumberWithToken();
                                    }else{
                                        if(task.getException().getMessage() != null){
                                            Toasty.error(VerifyActivity.this,task.getException().getMessage(),Toast.LENGTH_LONG).show();
                                        }
                                        Toasty.error(VerifyActivity.this,"Nomor ini kemungkinan sudah digunakan oleh akun yang lain, silahkan coba dengan nomor hp yang lain.",Toast.LENGTH_LONG).show();
                                    }
                                }
                            });
                        }else{
                            if(task.getException().getMessage() != null){
                                Toasty.error(VerifyActivity.this,task.getException().getMessage(),Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                }
            });
        }
    }

    /**
     * Sends the flag-2 save request. The number is taken as typed in the field, not in the +62
     * form sent to Firebase. The token is added only when verifikasiNomor is true.
     */
    private void saveVerifiedNumber() {
        HashMap<String,String> map=new HashMap<>();
        map.put("url",getString(R.string.helpclient)+"akun/saveDataVerif.php");
        map.put("r",getString(R.string.width_sign_title));
        map.put("id_user",GueUtils.id_user(VerifyActivity.this));
        // The referral code is sent only when referral is enabled and the field is not empty, and
        // always together with the device identifier.
        if(gunakanReferral && !TextUtils.isEmpty(v_referral.getText().toString())) {
            map.put("kode_referral", v_referral.getText().toString());
            map.put("id_android", GueUtils.getUniqueIdentifier());
        }
        if(verifikasiNomor){
            map.put("verify", token_verif);
        }
        map.put("nomor_hp",nomor_hp.getText().toString());
        new OkhttpRequester(VerifyActivity.this,map,2,VerifyActivity.this);
    }

    /**
     * Gets a forced-fresh ID token for the user already signed in, then saves. This is the path
     * for linked accounts, where no temporary user is deleted.
     */
    private void saveVerifiedNumberWithToken() {
        firebaseAuth.getCurrentUser().getIdToken(true).addOnCompleteListener(new OnCompleteListener<GetTokenResult>() {
            @Override public void onComplete(@NonNull Task<GetTokenResult> task) {
                token_verif = task.getResult().getToken();
                saveVerifiedNumber();
            }
        });
    }

    /**
     * Clears the task so Back cannot return to this screen, and passes the "new" extra to the
     * dashboard.
     */
    private void goToDashboard() {
        Intent goOpen = new Intent(VerifyActivity.this, Dashboard_New.class);
        goOpen.putExtra("new", "new");
        goOpen.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(goOpen);
        VerifyActivity.this.finish();
    }

    /**
     * Called when a request times out. "Coba Lagi" sends the flag-1 settings request again with a
     * new progress dialog; "Keluar" closes the activity. The dialog cannot be dismissed any other
     * way.
     */
    @Override public void onTimeOut() {
        AlertDialog.Builder ad=new AlertDialog.Builder(VerifyActivity.this);
        ad.setMessage("Maaf, waktu tunggu telah habis. Apakah kamu ingin mencoba ulang lagi?");
        ad.setPositiveButton("Coba Lagi", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                HashMap<String,String> map=new HashMap<>();
                map.put("url",getString(R.string.helpclient)+"akun/getDataVerif.php");
                map.put("r",getString(R.string.width_sign_title));
                map.put("id_user",GueUtils.id_user(VerifyActivity.this));
                new OkhttpRequester(VerifyActivity.this,map,1,VerifyActivity.this);
                GueUtils.showSimpleProgressDialog(VerifyActivity.this,"Silahkan tunggu","Mendapatkan data pendaftaran",false);
            }
        });
        ad.setCancelable(false);
        ad.setNegativeButton("Keluar", new DialogInterface.OnClickListener() {
            @Override public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                VerifyActivity.this.finish();
            }
        });
        ad.setCancelable(false);
        ad.show();
    }
}
