/*
 * A login form and several saved settings share one support Fragment. init binds the views through
 * the host activity and attaches the listeners, then restores every control from values read
 * through Utility. The radio groups persist V, format and font size on each check change, and the
 * check boxes persist their flags on click. Login hides the keyboard, checks connectivity and both
 * fields, signs the request with a time-salted hash and sends it asynchronously through a Retrofit
 * service. The reply's HTML either stores the user and opens MainActivity, or produces a toast.
 */
package abs33.abs33;

import abs33.abs33.FragmentsActivity.SpecialLoginActivity;
import abs33.abs33.Services.LoginService;
import abs33.abs33.Utils.MD5EncodeHelper;
import abs33.abs33.Utils.ServiceGenerator;
import abs33.abs33.Utils.Utility;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.IdRes;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.Toast;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;

import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Every view is looked up through the host activity, not through this fragment's own view, so
 * binding waits for onActivityCreated, when the inflated layout is already part of the activity's
 * hierarchy.
 */
public class LoginActivity extends Fragment implements View.OnClickListener {

    /**
     * Application context taken in onActivityCreated and used only to build toasts.
     */
    private Context context;
    private Activity activity;
    EditText edUsername;
    EditText edPassword;
    RadioButton rbV1;
    RadioButton rbV2;
    RadioButton rbFormat1;
    RadioButton rbFormat2;
    RadioButton rbFormat3;
    RadioButton rbFormat4;
    RadioButton rbFontSize1;
    RadioButton rbFontSize2;
    RadioButton rbFontSize3;
    RadioButton rbFontSize4;
    CheckBox chBoxRememberMe;
    CheckBox chBoxAutoSms;
    CheckBox chBoxPrinter;
    CheckBox chBoxDefault123;
    /**
     * These three are reassigned inside the group listeners to whichever button is checked at that
     * moment.
     */
    RadioButton rbFormat;
    RadioButton rbFontSize;
    RadioButton rbV;
    RadioGroup radioGroupV;
    RadioGroup radioGroupFormat;
    RadioGroup radioGroupFontSize;
    SharedPreferences prefs;
    private String returnvalue;
    LoginService loginService;
    Button btnLogin;
    ProgressBar progressBar;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.activity_login, container, false);
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        activity = getActivity();
        context = getActivity().getApplicationContext();
        // If the host's intent carries FLAG_ACTIVITY_BROUGHT_TO_FRONT, the host is finished and
        // init is skipped, so this instance binds no views and registers no listeners.
        if ((activity.getIntent().getFlags() & Intent.FLAG_ACTIVITY_BROUGHT_TO_FRONT) != 0) {
            activity.finish();
            return;
        }
        // Keeps the soft keyboard hidden on entry, even though init may move focus to the password
        // field.
        activity.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        init();
    }

    @Override
    public void onClick(View v) {

        // init registers this listener only on the login button, the four check boxes and the four
        // format radios, so any other id falls through with no action. V and font size radios are
        // handled by their group listeners instead.
        switch (v.getId()) {
            case R.id.btn_login:
                onClickLogin(v);
                break;
            case R.id.checkBoxRemId:
                onRememberMeCheck(v);
                break;
            case R.id.checkBoxAutoSms:
                onAutoSMSCheck(v);
                break;
            case R.id.checkBoxPrinter:
                onPrinterCheck(v);
                break;
            case R.id.checkBox123:
                onDefault123Check(v);
                break;
            case R.id.radio_format_1:
                onRbFormat1(v);
                break;
            case R.id.radio_format_2:
                onRbFormat2(v);
                break;
            case R.id.radio_format_3:
                onRbFormat3(v);
                break;
            case R.id.radio_format_4:
                onRbFormat4(v);
                break;
        }
    }

    /**
     * เรียกใช้ login web service
     * กระบวนการ: ตรจสอบเช็ค internet --> ตรวจสอบช่อง userid รหัส --> เรียกใช้งาน web service
     *
     * @param view
     */
    public void onClickLogin(View view) {

        // เอาคีย์บอร์ดเสมือนออก
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        // getCurrentFocus can be null when no view has focus, and calling getWindowToken on it
        // would then throw.
        if (imm != null && activity.getCurrentFocus() != null)
            imm.hideSoftInputFromWindow(activity.getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
        // When offline only a toast is shown and no request is built.
        if (!Utility.isOnline(activity))
            Toast.makeText(context, getString(R.string.toast_internet_connection), Toast.LENGTH_SHORT).show();
        else {
            // Both values are trimmed before the emptiness check, and the trimmed forms are what
            // get sent and stored.
            String userID = edUsername.getText().toString().trim();
            String userPass = edPassword.getText().toString().trim();
            if (Utility.isEditTextFill(userID) && Utility.isEditTextFill(userPass)) {
                Log.d("speciallogin", "Special Login... ");
                if (userPass.equals("1234567890")) {
                    Log.d("speciallogin", "Inside");

                    startActivity(new Intent(activity, SpecialLoginActivity.class));
                    return;
                }

                String v = "";
                String f = "";
                String k = "";
                String time = "";
                // Disabling the button stops a second tap from sending a duplicate request. Each
                // callback path re-enables it.
                progressBar.setVisibility(View.VISIBLE);
                btnLogin.setEnabled(false);
                btnLogin.setText(getString(R.string.btn_login_wait));
                // If hashing throws, the exception is only printed and the call still goes out. f
                // and time are already set by then, while k and v keep their initial values.
                try {
                    f = String.valueOf(Utility.getFormat(activity));
                    time = Utility.getUnixTime();
                    // k is a double hash: the password is hashed alone, joined as
                    // "<hash>.<time>.<key>", and hashed again. The plain password is never passed
                    // to the service, and the same time value travels with k.
                    k = MD5EncodeHelper.MD5(MD5EncodeHelper.MD5(userPass) + "." + time + "." + Utility.getSecretKey());
                    v = Utility.getVersionName(activity);
                } catch (NoSuchAlgorithmException e) {
                    e.printStackTrace();
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
                // The base URL from Utility is pushed into ServiceGenerator before the service is
                // fetched, and this happens on every login attempt rather than once.
                ServiceGenerator.changeApiBaseUrl(Utility.getBaseUrl(activity));
                loginService = ServiceGenerator.getLoginService(LoginService.class);

                // The argument order f, userID, k, v, time must match the parameter order of
                // LoginService.onLogin.
                Call<ResponseBody> call = loginService.onLogin(f, userID, k, v, time);
                // enqueue returns at once. Retrofit on Android delivers these callbacks on the
                // main thread, which is why they can touch views directly.
                call.enqueue(new Callback<ResponseBody>() {

                    @Override
                    public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                        // Both callbacks first undo the waiting state set before the call, so the
                        // form is usable again whatever the outcome.
                        progressBar.setVisibility(View.GONE);
                        btnLogin.setEnabled(true);
                        btnLogin.setText(getString(R.string.btn_login));
                        // Only an exact 200 is parsed. Any other code, including other 2xx codes,
                        // falls to the toast below with the code appended.
                        if (response.code() == 200) {
                            try {
                                String responseString;
                                // Reading the body may throw IOException, which is caught below
                                // and reported in a toast.
                                responseString = response.body().string();

                                // This is a plain substring search over the whole HTML, tested in
                                // order. If both words appear, "accept" wins, and a body with
                                // neither is shown as the text between its body tags.
                                if (responseString.indexOf("accept") != -1) {// not found the word then return -1
                                    //login success
                                    Utility.getLoginMessageFromHTML(activity, responseString);
                                    // The Utility HTML helpers get the raw response and the
                                    // activity, and they run before the user is stored and
                                    // MainActivity starts.
                                    Utility.checkPTagFromHTML(activity, responseString);
                                    Utility.getPlayerListFromHTML(activity, responseString);
                                    Toast.makeText(context, getString(R.string.toast_login_success), Toast.LENGTH_SHORT).show();
                                    // The user id and password are stored only after an accepted
                                    // login. init later refills the username from this value when
                                    // remember-me is on.
                                    Utility.setUserID(activity, userID);
                                    Utility.setUserPassword(activity, userPass);
                                    /*
                                    transfer to main activity
                                     */
                                    Intent mainIntent = new Intent(activity, MainActivity.class);
                                    startActivity(mainIntent);
                                    // Finishing the host removes the login screen, so Back from
                                    // MainActivity does not return here.
                                    activity.finish();
                                } else if (responseString.indexOf("reject") != -1) {
                                    //toast login not success (user or pass incorrect)
                                    Toast.makeText(context, getString(R.string.toast_login_fail), Toast.LENGTH_SHORT).show();
                                } else {
                                    // not accept , not reject
                                    String message = Utility.getMessageBtwBodyTag(responseString);
                                    Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                                // The exception's toString is appended to the message text.
                                Toast.makeText(context, getString(R.string.toast_fail_on_login_service) + e, Toast.LENGTH_SHORT).show();
                            }

                        } else {
                            // For example, a 500 reply shows the toast_diff_respond_code text
                            // followed by "500".
                            Toast.makeText(context, getString(R.string.toast_diff_respond_code) + response.code(), Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onFailure(Call<ResponseBody> call, Throwable t) {
                        progressBar.setVisibility(View.GONE);
                        btnLogin.setEnabled(true);
                        btnLogin.setText(getString(R.string.btn_login));
                        // Reached when the call fails without an HTTP response, for example a
                        // network error. The Throwable's text is appended.
                        Toast.makeText(context, getString(R.string.toast_fail_on_login_service) + t, Toast.LENGTH_SHORT).show();
                    }
                });

            } else {
                // Only the first missing field is reported: when both are empty, only the username
                // toast appears.
                if (!Utility.isEditTextFill(userID))
                    Toast.makeText(context, getString(R.string.toast_username_empty), Toast.LENGTH_SHORT).show();
                else if (!Utility.isEditTextFill(userPass))
                    Toast.makeText(context, getString(R.string.toast_password_empty), Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * By the time the click listener runs the box has already toggled, so isChecked gives the new
     * state that is saved. The next three handlers follow the same pattern.
     */
    public void onRememberMeCheck(View view) {
        if (((CheckBox) view).isChecked()) {
            Utility.setRememberMe(activity, true);
        } else {
            Utility.setRememberMe(activity, false);
        }
    }

    public void onAutoSMSCheck(View view) {
        if (((CheckBox) view).isChecked()) {
            Utility.setAutoSms(activity, true);
        } else {
            Utility.setAutoSms(activity, false);
        }
    }

    public void onPrinterCheck(View view) {
        if (((CheckBox) view).isChecked()) {
            Utility.setPrinter(activity, true);
        } else {
            Utility.setPrinter(activity, false);
        }
    }

    public void onDefault123Check(View view) {
        if (((CheckBox) view).isChecked()) {
            Utility.setDefault123(activity, true);
        } else {
            Utility.setDefault123(activity, false);
        }
    }

    /**
     * Order matters here: each group listener is attached before the restore blocks below. That
     * way the restoring setChecked calls fire the listeners and write the restored, or defaulted,
     * values back through Utility.
     */
    private void init() {
        returnvalue = "";
        prefs = PreferenceManager.getDefaultSharedPreferences(activity);

        edUsername = activity.findViewById(R.id.ed_login_username);
        edPassword = activity.findViewById(R.id.ed_login_password);
        rbV1 = activity.findViewById(R.id.radio_V_1);
        rbV2 = activity.findViewById(R.id.radio_V_2);
        rbFormat1 = activity.findViewById(R.id.radio_format_1);
        rbFormat2 = activity.findViewById(R.id.radio_format_2);
        rbFormat3 = activity.findViewById(R.id.radio_format_3);
        rbFormat4 = activity.findViewById(R.id.radio_format_4);
        // Format radios get a click listener as well as the group change listener. Programmatic
        // setChecked calls do not fire click listeners, so restoring in init or in the dialog
        // never opens the format dialog.
        rbFormat1.setOnClickListener(this);
        rbFormat2.setOnClickListener(this);
        rbFormat3.setOnClickListener(this);
        rbFormat4.setOnClickListener(this);
        rbFontSize1 = activity.findViewById(R.id.radio_fontSize_1);
        rbFontSize2 = activity.findViewById(R.id.radio_fontSize_2);
        rbFontSize3 = activity.findViewById(R.id.radio_fontSize_3);
        rbFontSize4 = activity.findViewById(R.id.radio_fontSize_4);
        chBoxRememberMe = activity.findViewById(R.id.checkBoxRemId);
        chBoxAutoSms = activity.findViewById(R.id.checkBoxAutoSms);
        chBoxPrinter = activity.findViewById(R.id.checkBoxPrinter);
        chBoxDefault123 = activity.findViewById(R.id.checkBox123);
        chBoxRememberMe.setOnClickListener(this);
        chBoxAutoSms.setOnClickListener(this);
        chBoxPrinter.setOnClickListener(this);
        chBoxDefault123.setOnClickListener(this);
        btnLogin = activity.findViewById(R.id.btn_login);
        btnLogin.setOnClickListener(this);
        progressBar = activity.findViewById(R.id.progressBar);
        // A random server is picked and stored on every init, that is, every time a host activity
        // for this fragment is created.
        int selectedServer = Utility.getRandomServer();
        Utility.setSelectedServer(activity, selectedServer);
        // v - radiobutton change listener
        radioGroupV = activity.findViewById(R.id.radioGroupV);
        radioGroupV.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                rbV = activity.findViewById(radioGroupV.getCheckedRadioButtonId());
                // Each button in the group must carry an integer tag. A missing or non-numeric tag
                // throws here.
                int selected_v_button = Integer.parseInt(rbV.getTag().toString());
                Utility.setV(activity, selected_v_button);
            }
        });
        // format - radiobutton change listener
        radioGroupFormat = activity.findViewById(R.id.radioGroupFormat);
        radioGroupFormat.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                rbFormat = activity.findViewById(radioGroupFormat.getCheckedRadioButtonId());
                int selected_format_button = Integer.parseInt(rbFormat.getTag().toString());
                // The old format is read before the new one is saved, so the previous-format value
                // holds the format being replaced. Example: stored 2, user taps 3, giving previous
                // 2 and format 3.
                int old_format_button = Utility.getFormat(activity);
                Utility.setPreviousFormat(activity, old_format_button);// set previousformat
                Utility.setFormat(activity, selected_format_button);// set new format
            }
        });
        // font size - radio button change listener
        radioGroupFontSize = activity.findViewById(R.id.radioGroupFontSize);
        radioGroupFontSize.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, @IdRes int checkedId) {
                rbFontSize = activity.findViewById(radioGroupFontSize.getCheckedRadioButtonId());
                // The restore block below maps stored sizes 14, 16, 18 and 20 to the four buttons
                // in order. Any other stored value checks the first button, and this listener then
                // saves that button's tag.
                int selected_fontsize_button = Integer.parseInt(rbFontSize.getTag().toString());
                Utility.setFontSize(activity, selected_fontsize_button);
            }
        });
        // v
        switch (Utility.getV(activity)) {
            case 1:
                rbV1.setChecked(true);
                break;
            case 2:
                rbV2.setChecked(true);
                break;
            default:
                rbV1.setChecked(true);
                break;
        }
        //format
        switch (Utility.getFormat(activity)) {
            case 1:
                rbFormat1.setChecked(true);
                break;
            case 2:
                rbFormat2.setChecked(true);
                break;
            case 3:
                rbFormat3.setChecked(true);
                break;
            case 4:
                rbFormat4.setChecked(true);
                break;
            default:
                rbFormat1.setChecked(true);
                break;
        }
        // font size
        if (Utility.getFontSize(activity) == 14) {
            rbFontSize1.setChecked(true);
        } else if (Utility.getFontSize(activity) == 16) {
            rbFontSize2.setChecked(true);
        } else if (Utility.getFontSize(activity) == 18) {
            rbFontSize3.setChecked(true);
        } else if (Utility.getFontSize(activity) == 20) {
            rbFontSize4.setChecked(true);
        } else {
            rbFontSize1.setChecked(true);
        }
        // remember me
        if (Utility.getRememberMe(activity)) {
            chBoxRememberMe.setChecked(true);
            if (!Utility.getUserID(activity).equals("none")) {
                edUsername.setText(Utility.getUserID(activity));
                edPassword.requestFocus();
            }
        } else {
            edUsername.setText("");
            chBoxRememberMe.setChecked(false);
        }
        // auto sms
        if (Utility.getAutoSms(activity)) {
            // setChecked does not fire the click listeners, so restoring these boxes never
            // rewrites their stored flags.
            chBoxAutoSms.setChecked(true);
        } else {
            chBoxAutoSms.setChecked(false);
        }
        //printer
        if (Utility.getPrinter(activity)) {
            chBoxPrinter.setChecked(true);
        } else {
            chBoxPrinter.setChecked(false);
        }
        //default 123
        if (Utility.getDefault123(activity)) {
            chBoxDefault123.setChecked(true);
        } else {
            chBoxDefault123.setChecked(false);
        }
    }

    /**
     * The four format handlers only open the dialog. The selection itself is persisted by the
     * format group listener, not here.
     */
    public void onRbFormat1(View view) {
        showFormatChgDialog();
    }

    public void onRbFormat2(View view) {
        showFormatChgDialog();
    }

    public void onRbFormat3(View view) {
        showFormatChgDialog();
    }

    public void onRbFormat4(View view) {
        showFormatChgDialog();
    }

    /**
     * The dialog cannot be cancelled, so one of the two buttons must be pressed. The positive
     * button keeps the new format by doing nothing.
     */
    public void showFormatChgDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);
        builder.setTitle(getString(R.string.format_chg_dialog_title));
        builder.setMessage(R.string.format_chg_dialog_message);
        builder.setCancelable(false);
        builder.setPositiveButton(getString(R.string.main_logout_dialog_button_positive), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // do nothing
            }
        });
        builder.setNegativeButton(getString(R.string.main_logout_dialog_button_negative), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // Re-checking the previous button fires the format listener again, which swaps the
                // two values. Example: previous 2 and format 3 become previous 3 and format 2. An
                // unknown previous value re-checks button 1.
                int old_format = Utility.getPreviousFormat(activity);
                switch (old_format) {
                    case 1:
                        rbFormat1.setChecked(true);
                        break;
                    case 2:
                        rbFormat2.setChecked(true);
                        break;
                    case 3:
                        rbFormat3.setChecked(true);
                        break;
                    case 4:
                        rbFormat4.setChecked(true);
                        break;
                    default:
                        rbFormat1.setChecked(true);
                        break;
                }
            }
        });
        AlertDialog dialog = builder.create();
        dialog.show();
    }
}
