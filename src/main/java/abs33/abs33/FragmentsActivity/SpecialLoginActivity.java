package abs33.abs33.FragmentsActivity;

import android.support.v7.app.AppCompatActivity;

/**
 * Opened by LoginActivity for the special login password
 */
public class SpecialLoginActivity extends AppCompatActivity {
}
