package abs33.abs33;

import android.support.v7.app.AppCompatActivity;

/**
 * Opened by LoginActivity after a successful login
 */
public class MainActivity extends AppCompatActivity {
}
