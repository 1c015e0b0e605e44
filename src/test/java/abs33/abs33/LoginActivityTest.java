/*
 * Robolectric tests that drive the login screen shown by StartActivity against a MockWebServer on
 * port 8088, checking toasts, stored preferences, started activities and the exact login request.
 * Each test opens a fresh activity through start() and runs pending main-looper work with idle()
 * after clicks. login() fills both fields, clicks btn_login and waits for the button to be enabled
 * again before reading the latest toast. Server replies must be enqueued before the click that
 * sends the request, because the mock answers requests in the order the replies were queued.
 */
package abs33.abs33;

import abs33.abs33.FragmentsActivity.SpecialLoginActivity;
import abs33.abs33.Utils.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.math.BigInteger;
import java.security.MessageDigest;

import okhttp3.HttpUrl;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * Runs each test in a simulated Android runtime, with preferences cleared between tests, so every
 * test begins from the stored defaults.
 */
@RunWith(RobolectricTestRunner.class)
public class LoginActivityTest {

    // the port of the shipped login_servers setting
    private final MockWebServer server = new MockWebServer();
    /**
     * These are the default preferences of the application, the same store Utility reads and
     * writes, so tests can seed values before start() and check them afterwards.
     */
    private SharedPreferences prefs;

    @Before
    public void setUp() throws Exception {
        // A fixed port is used because the app's server url names it; if the port is already
        // taken, every test fails in setUp.
        server.start(8088);
        prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    private Activity start() {
        // setup() runs create, start and resume, so the screen has already read its stored
        // settings when this returns.
        return Robolectric.buildActivity(StartActivity.class).setup().get();
    }

    private void click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // Runs the main-looper tasks that the click posted, such as preference writes or a dialog,
        // before the test asserts anything.
        shadowOf(getMainLooper()).idle();
    }

    private boolean checked(Activity activity, int id) {
        return ((CompoundButton) activity.findViewById(id)).isChecked();
    }

    private String login(Activity activity, String user, String password) throws InterruptedException {
        ((EditText) activity.findViewById(R.id.ed_login_username)).setText(user);
        ((EditText) activity.findViewById(R.id.ed_login_password)).setText(password);
        Button btnLogin = activity.findViewById(R.id.btn_login);
        btnLogin.performClick();
        // Polls for up to 500 waits of 10 ms, about 5 seconds, running the main looper each time
        // so the Retrofit callback posted there can run. If the button was never disabled, the
        // loop ends at once.
        for (int i = 0; i < 500 && !btnLogin.isEnabled(); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // This is the newest toast shown so far, so a login that shows no toast returns the text
        // of an earlier one.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String md5(String text) throws Exception {
        // BigInteger with %032x restores the leading zeros that the number form drops, giving the
        // same 32 hex digits as MD5EncodeHelper by a separate route.
        return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"))));
    }

    @Test
    public void openRestoresSettingsAndPicksServer() {
        // The values are written before start(), so the activity sees them while it restores its
        // settings.
        prefs.edit().putInt("v", 2).putInt("format", 3).putInt("font_size", 18)
                .putBoolean("remember_me", true).putString("user_id", "alice")
                .putBoolean("auto_sms", true).putBoolean("printer", true).putBoolean("default_123", true).apply();
        Activity activity = start();
        assertTrue(checked(activity, R.id.radio_V_2));
        assertTrue(checked(activity, R.id.radio_format_3));
        // A stored font size of 18 is expected to select the third font-size radio.
        assertTrue(checked(activity, R.id.radio_fontSize_3));
        assertTrue(checked(activity, R.id.checkBoxRemId) && checked(activity, R.id.checkBoxAutoSms)
                && checked(activity, R.id.checkBoxPrinter) && checked(activity, R.id.checkBox123));
        assertEquals("alice", ((EditText) activity.findViewById(R.id.ed_login_username)).getText().toString());
        // Opening the screen alone must store a chosen server index.
        assertTrue(prefs.contains("selected_server"));
    }

    @Test
    public void loginAcceptedStoresAnswerAndOpensMain() throws Exception {
        // The reply carries accept, h1, p and two li items, so every parser in Utility has
        // something to store.
        server.enqueue(new MockResponse().setBody(
                "<html><body>accept<h1>Welcome</h1><p>P1</p><ul><li>ann</li><li>ben</li></ul></body></html>"));
        Activity activity = start();
        assertEquals("Login successful", login(activity, "alice", "secret"));

        HttpUrl url = server.takeRequest().getRequestUrl();
        assertEquals("/login", url.encodedPath());
        assertEquals("1", url.queryParameter("f"));
        assertEquals("alice", url.queryParameter("u"));
        assertEquals("1.0", url.queryParameter("v"));
        // k is md5(md5(password) + "." + t + "." + secret key), using the t the request actually
        // sent; for example, password secret and t 12345 give md5(md5("secret") + ".12345." +
        // key).
        assertEquals(md5(md5("secret") + "." + url.queryParameter("t") + "." + Utility.getSecretKey()), url.queryParameter("k"));
        assertEquals("Welcome", prefs.getString("login_message", null));
        assertEquals("P1", prefs.getString("p_tag", null));
        assertEquals("ann,ben", prefs.getString("player_list", null));
        assertEquals("alice", prefs.getString("user_id", null));
        assertEquals("secret", prefs.getString("user_password", null));
        // A successful login must start MainActivity and close the login screen.
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void loginAnswersThatAreNotSuccess() throws Exception {
        Activity activity = start();
        // Four failures in a row: a reject body, other body text (whose trimmed body text is shown
        // as it is), an HTTP 500, and a refused connection once the server is down.
        server.enqueue(new MockResponse().setBody("<html><body>reject</body></html>"));
        assertEquals("Login failed: wrong user name or password", login(activity, "alice", "wrong"));
        server.enqueue(new MockResponse().setBody("<html><body> Server closed </body></html>"));
        assertEquals("Server closed", login(activity, "alice", "secret"));
        server.enqueue(new MockResponse().setResponseCode(500));
        assertEquals("Login service answered with code 500", login(activity, "alice", "secret"));
        server.shutdown();
        assertTrue(login(activity, "alice", "secret").startsWith("Login service failed: java.net.ConnectException"));
        assertFalse(activity.isFinishing());
        // No failed login may store the user id.
        assertFalse(prefs.contains("user_id"));
    }

    @Test
    public void harmlessMistakesGiveToasts() throws Exception {
        // Each of these mistakes is caught before any request is sent, which the request count of
        // 0 confirms.
        Activity activity = start();
        assertEquals("Please enter your user name", login(activity, "", "secret"));
        // A password of one space must be refused even though Utility.isEditTextFill would accept
        // it.
        assertEquals("Please enter your password", login(activity, "alice", " "));
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network, Utility.isOnline reports offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertEquals("No internet connection", login(activity, "alice", "secret"));
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void specialPasswordOpensSpecialLogin() throws Exception {
        Activity activity = start();
        // The password 1234567890 opens SpecialLoginActivity instead of sending a request.
        login(activity, "alice", "1234567890");
        assertEquals(SpecialLoginActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
        assertEquals(0, server.getRequestCount());
    }

    @Test
    public void checkBoxesComeBackOnNextStart() {
        Activity activity = start();
        int[] boxes = {R.id.checkBoxRemId, R.id.checkBoxAutoSms, R.id.checkBoxPrinter, R.id.checkBox123};
        // Each box starts unchecked by default, so one click checks it and should store true.
        for (int box : boxes) click(activity, box);
        activity = start();
        for (int box : boxes) assertTrue(checked(activity, box));
        click(activity, R.id.checkBoxPrinter);
        // Unchecking must also persist, so a fresh start shows printer off again.
        assertFalse(checked(start(), R.id.checkBoxPrinter));
    }

    @Test
    public void radiosComeBackOnNextStart() {
        Activity activity = start();
        click(activity, R.id.radio_V_2);
        click(activity, R.id.radio_fontSize_4);
        // Choosing a format opens a confirm dialog; the positive button keeps the new format.
        click(activity, R.id.radio_format_4);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The replaced format, 1 by default, is kept as previous_format.
        assertEquals(1, prefs.getInt("previous_format", 0));
        activity = start();
        assertTrue(checked(activity, R.id.radio_V_2));
        assertTrue(checked(activity, R.id.radio_fontSize_4));
        assertTrue(checked(activity, R.id.radio_format_4));
    }

    @Test
    public void formatDialogNegativePutsPreviousFormatBack() {
        prefs.edit().putInt("format", 2).apply();
        Activity activity = start();
        click(activity, R.id.radio_format_3);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        // The new format is stored as soon as the radio is clicked, before the dialog is answered.
        assertEquals(3, prefs.getInt("format", 0));
        dialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        shadowOf(getMainLooper()).idle();
        // The negative button must write back the previous format 2 and check its radio again.
        assertTrue(checked(activity, R.id.radio_format_2));
        assertEquals(2, prefs.getInt("format", 0));
    }
}
