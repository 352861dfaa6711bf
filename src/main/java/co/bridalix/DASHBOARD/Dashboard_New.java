package co.bridalix.DASHBOARD;

import androidx.appcompat.app.AppCompatActivity;

/** The dashboard, the screen after VerifyActivity; its content is outside this code. */
public class Dashboard_New extends AppCompatActivity {
}
