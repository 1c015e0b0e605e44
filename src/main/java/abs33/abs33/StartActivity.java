/*
 * Launcher activity whose onCreate only calls the superclass and then inflates activity_start; it
 * holds no state of its own.
 */
package abs33.abs33;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;

/**
 * Launcher: shows the LoginActivity fragment (layout activity_start)
 */
public class StartActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_start);
    }
}
