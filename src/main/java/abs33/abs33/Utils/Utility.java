/*
 * Static helpers over the app's default SharedPreferences: typed getters with fixed defaults, and
 * setters that write through apply. It also checks the network, picks a random login server, looks
 * up the url for the stored server index and gives the current Unix time in seconds. Parsers cut
 * the h1, p, li and body text out of the login reply and store it. Every method that takes an
 * Activity needs it only for its context, resources or package manager.
 */
package abs33.abs33.Utils;

import abs33.abs33.R;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.preference.PreferenceManager;

import java.util.Random;

/**
 * Settings in the default SharedPreferences, the login servers and reading the login answer
 */
public class Utility {

    // as many as the string-array login_servers holds
    private static final int SERVER_COUNT = 2;
    /**
     * Used as the last part of the login hash k; LoginActivityTest recomputes k with getSecretKey,
     * so changing this changes every k the app sends.
     */
    private static final String SECRET_KEY = "abs33-secret-key";

    private static SharedPreferences prefs(Activity activity) {
        return PreferenceManager.getDefaultSharedPreferences(activity);
    }

    /**
     * apply commits to memory at once and writes to disk in the background, so a getter called
     * right after sees the new value.
     */
    private static void putInt(Activity activity, String key, int value) {
        prefs(activity).edit().putInt(key, value).apply();
    }

    private static void putBoolean(Activity activity, String key, boolean value) {
        prefs(activity).edit().putBoolean(key, value).apply();
    }

    private static void putString(Activity activity, String key, String value) {
        prefs(activity).edit().putString(key, value).apply();
    }

    public static boolean isOnline(Activity activity) {
        ConnectivityManager cm = (ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A missing ConnectivityManager or no active network both count as offline.
        NetworkInfo networkInfo = cm == null ? null : cm.getActiveNetworkInfo();
        return networkInfo != null && networkInfo.isConnected();
    }

    public static boolean isEditTextFill(String text) {
        // Only null or an empty string fails; a string of spaces has length above zero and counts
        // as filled.
        return text != null && text.length() > 0;
    }

    public static int getFormat(Activity activity) {
        // Format, previous format and v all default to 1 when nothing has been stored yet.
        return prefs(activity).getInt("format", 1);
    }

    public static void setFormat(Activity activity, int format) {
        putInt(activity, "format", format);
    }

    public static int getPreviousFormat(Activity activity) {
        return prefs(activity).getInt("previous_format", 1);
    }

    public static void setPreviousFormat(Activity activity, int format) {
        putInt(activity, "previous_format", format);
    }

    public static int getV(Activity activity) {
        return prefs(activity).getInt("v", 1);
    }

    public static void setV(Activity activity, int v) {
        putInt(activity, "v", v);
    }

    public static int getFontSize(Activity activity) {
        return prefs(activity).getInt("font_size", 14);
    }

    public static void setFontSize(Activity activity, int fontSize) {
        putInt(activity, "font_size", fontSize);
    }

    public static boolean getRememberMe(Activity activity) {
        return prefs(activity).getBoolean("remember_me", false);
    }

    public static void setRememberMe(Activity activity, boolean rememberMe) {
        putBoolean(activity, "remember_me", rememberMe);
    }

    public static boolean getAutoSms(Activity activity) {
        return prefs(activity).getBoolean("auto_sms", false);
    }

    public static void setAutoSms(Activity activity, boolean autoSms) {
        putBoolean(activity, "auto_sms", autoSms);
    }

    public static boolean getPrinter(Activity activity) {
        return prefs(activity).getBoolean("printer", false);
    }

    public static void setPrinter(Activity activity, boolean printer) {
        putBoolean(activity, "printer", printer);
    }

    public static boolean getDefault123(Activity activity) {
        return prefs(activity).getBoolean("default_123", false);
    }

    public static void setDefault123(Activity activity, boolean default123) {
        putBoolean(activity, "default_123", default123);
    }

    public static String getUserID(Activity activity) {
        // Gives "none" when no user id was ever stored, not null.
        return prefs(activity).getString("user_id", "none");
    }

    public static void setUserID(Activity activity, String userID) {
        putString(activity, "user_id", userID);
    }

    public static void setUserPassword(Activity activity, String userPassword) {
        putString(activity, "user_password", userPassword);
    }

    /**
     * @return index of one of the login servers, at random
     */
    public static int getRandomServer() {
        // With SERVER_COUNT at 2 the result is 0 or 1, and it is meant to be stored with
        // setSelectedServer and read back by getBaseUrl.
        return new Random().nextInt(SERVER_COUNT);
    }

    public static void setSelectedServer(Activity activity, int server) {
        putInt(activity, "selected_server", server);
    }

    public static String getBaseUrl(Activity activity) {
        // The stored index, 0 when absent, picks an entry of login_servers, so an index that is
        // not below the array length throws ArrayIndexOutOfBoundsException.
        return activity.getResources().getStringArray(R.array.login_servers)[prefs(activity).getInt("selected_server", 0)];
    }

    public static String getUnixTime() {
        // Integer division drops the milliseconds, so 12345678 ms gives "12345".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    public static String getSecretKey() {
        return SECRET_KEY;
    }

    public static String getVersionName(Activity activity) {
        try {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            // An unknown package gives an empty version name rather than an exception.
            return "";
        }
    }

    /**
     * login answer: accept&lt;h1&gt;login message&lt;/h1&gt;&lt;p&gt;P tag&lt;/p&gt;&lt;li&gt;player&lt;/li&gt;...
     */
    public static void getLoginMessageFromHTML(Activity activity, String html) {
        putString(activity, "login_message", textBetween(html, "<h1>", "</h1>"));
    }

    public static void checkPTagFromHTML(Activity activity, String html) {
        putString(activity, "p_tag", textBetween(html, "<p>", "</p>"));
    }

    /**
     * Each <li>...</li> pair is taken in order, trimmed and joined with commas, so
     * "<li>ann</li><li> ben </li>" stores "ann,ben". The loop stops at the first <li> that has no
     * closing </li> after it, and html must not be null.
     */
    public static void getPlayerListFromHTML(Activity activity, String html) {
        StringBuilder players = new StringBuilder();
        int end = 0;
        int start;
        while ((start = html.indexOf("<li>", end)) != -1 && (end = html.indexOf("</li>", start)) != -1) {
            if (players.length() > 0) players.append(",");
            players.append(html.substring(start + 4, end).trim());
        }
        putString(activity, "player_list", players.toString());
    }

    public static String getMessageBtwBodyTag(String html) {
        return textBetween(html, "<body>", "</body>");
    }

    /**
     * Returns the trimmed text between the first open tag and the first close tag after it, or ""
     * when either is missing. For example, "x<h1> Hi </h1>" gives "Hi". A close tag that comes
     * only before the open tag is not found, so that case also gives "".
     */
    private static String textBetween(String html, String open, String close) {
        int start = html.indexOf(open);
        int end = start == -1 ? -1 : html.indexOf(close, start);
        return end == -1 ? "" : html.substring(start + open.length(), end).trim();
    }
}
