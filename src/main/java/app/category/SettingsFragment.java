/*
 * Builds the settings screen and routes each of its rows to an action. onCreateView inflates the
 * layout, creates the shared ConnectionHelper and ProgressDialog, fills in the theme label, cache
 * size and notification switch, and attaches a listener to every row. Most rows start another
 * activity or an outside intent. The theme row opens a dialog whose radio group writes
 * selectedTheme, which OK saves to preferences before the app is restarted through SplashScreen.
 * The verification row posts a profile_status request and opens one of two screens based on the
 * returned account status.
 */
package app.category;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageView;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.bumptech.glide.Glide;
import com.google.android.material.radiobutton.MaterialRadioButton;
import com.google.android.material.switchmaterial.SwitchMaterial;
import com.google.android.material.textview.MaterialTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.onesignal.OneSignal;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.AVStatus;
import com.zenlemex.status2021.activity.AboutUs;
import com.zenlemex.status2021.activity.AccountVerification;
import com.zenlemex.status2021.activity.ContactUs;
import com.zenlemex.status2021.activity.DeleteAccount;
import com.zenlemex.status2021.activity.EarnPoint;
import com.zenlemex.status2021.activity.Faq;
import com.zenlemex.status2021.activity.Language;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.activity.PrivacyPolice;
import com.zenlemex.status2021.activity.SplashScreen;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.RequestSigner;

import cz.msebera.android.httpclient.Header;

import java.io.File;
import java.text.DecimalFormat;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsFragment extends Fragment {

    /**
     * Created in onCreateView and used by every handler for connectivity, login state, preferences
     * and messages, so handlers must only be reachable from views wired after it is set.
     */
    private ConnectionHelper connectionHelper;
    /**
     * One dialog reused for each verification request; checkAccountStatus shows it and both
     * response callbacks dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Theme picked in the open dialog, as "system", "dark" or "light"; seeded from preferences by
     * showThemeDialog and persisted only when OK is pressed.
     */
    private String selectedTheme;

    /**
     * Floating-point division turns bytes into megabytes, e.g. 1,572,864 bytes gives 1.5; a file
     * that does not exist has length 0 and adds nothing to the total.
     */
    private static double fileSizeMb(File file) {
        return file.length() / (1024 * 1024.0);
    }

    /**
     * A checkedId of View.NO_ID means the selection was cleared, and that keeps the previous selectedTheme.
     * Any id other than the three theme buttons also leaves it unchanged.
     */
    private void onThemeChanged(RadioGroup group, int checkedId) {
        MaterialRadioButton radioButton = group.findViewById(checkedId);
        // The null check also covers ids that are not inside this group.
        if (radioButton != null && checkedId > View.NO_ID) {
            switch (checkedId) {
                case R.id.radioButton_system_them: selectedTheme = "system"; break;
                case R.id.radioButton_dark_them:   selectedTheme = "dark";   break;
                case R.id.radioButton_light_them:  selectedTheme = "light";  break;
            }
        }
    }

    /**
     * commit writes synchronously, so the theme is stored before the restart; SplashScreen is
     * started first and finishAffinity then closes this task's activities, so the app re-enters
     * through SplashScreen.
     */
    private void saveThemeAndRestart(Dialog dialog, View view) {
        connectionHelper.editor.putString(connectionHelper.themeKey, selectedTheme).commit();
        dialog.dismiss();
        startActivity(new Intent(getActivity(), SplashScreen.class));
        getActivity().finishAffinity();
    }

    /**
     * Deletes each entry directly under the external cache directory, then sets the label to 0.0
     * instead of measuring the directory again.
     */
    private void clearCache(MaterialTextView txtSize, View view) {
        File dir = new File(getActivity().getExternalCacheDir().getAbsolutePath());
        if (dir.isDirectory()) {
            // list() returns bare names, so each one is rebuilt into a File relative to dir before
            // deleting.
            for (String child : dir.list()) {
                new File(dir, child).delete();
            }
            Toast.makeText(getActivity(), getResources().getString(R.string.locally_cached_data), Toast.LENGTH_SHORT).show();
            txtSize.setText(getResources().getString(R.string.size) + " 0.0 " + getResources().getString(R.string.mb));
        }
    }

    private void onShareClick(View view) {
        shareAppIntent();
    }

    private void onRateAppClick(View view) {
        openRateAppOnStore();
    }

    private void onMoreAppsClick(View view) {
        openMoreApps();
    }

    private void openAboutUs(View view) {
        startActivity(new Intent(getActivity(), AboutUs.class));
    }

    private void openPrivacyPolicy(View view) {
        startActivity(new Intent(getActivity(), PrivacyPolice.class));
    }

    private void openLanguage(View view) {
        startActivity(new Intent(getActivity(), Language.class).putExtra("type", "setting"));
    }

    private void openContactUs(View view) {
        startActivity(new Intent(getActivity(), ContactUs.class));
    }

    private void openFaq(View view) {
        startActivity(new Intent(getActivity(), Faq.class));
    }

    private void openEarnPoints(View view) {
        startActivity(new Intent(getActivity(), EarnPoint.class));
    }

    /**
     * Connectivity is checked before login, so an offline user sees the internet message even when
     * logged out; only a connected, logged-in user reaches the network request.
     */
    private void onVerificationClick(View view) {
        if (connectionHelper.isConnected()) {
            if (connectionHelper.isLoggedIn()) {
                checkAccountStatus(connectionHelper.getUserId());
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.you_have_not_login));
            }
        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }

    /**
     * Only login state gates this row; unlike verification, no connectivity check is made before
     * opening DeleteAccount.
     */
    private void onDeleteAccountClick(View view) {
        if (connectionHelper.isLoggedIn()) {
            startActivity(new Intent(getActivity(), DeleteAccount.class));
        } else {
            connectionHelper.showMessage(getResources().getString(R.string.you_have_not_login));
        }
    }

    /**
     * Builds a fresh untitled dialog on each tap, mirrors it for right-to-left layouts when
     * connectionHelper reports RTL, and stretches it to full width over a transparent window
     * background.
     */
    private void showThemeDialog(View view) {
        Dialog dialog = new Dialog(getActivity());
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.setContentView(R.layout.dialogbox_them);

        if (connectionHelper.isRtl()) {
            dialog.getWindow().getDecorView().setLayoutDirection(View.LAYOUT_DIRECTION_RTL);
        }

        dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);

        RadioGroup radioGroup = dialog.findViewById(R.id.radioGroup_them);
        MaterialTextView txtOk     = dialog.findViewById(R.id.textView_ok_them);
        MaterialTextView txtCancel = dialog.findViewById(R.id.textView_cancel_them);

        String savedTheme = connectionHelper.sharedPreferences.getString(connectionHelper.themeKey, "system");
        // Start from the saved theme so confirming without a change keeps it
        selectedTheme = savedTheme;
        // Preselection goes by child position while onThemeChanged goes by id, so the layout must
        // keep the system, light and dark buttons at positions 0, 1 and 2; an unknown saved value
        // checks nothing.
        switch (savedTheme) {
            case "system": radioGroup.check(radioGroup.getChildAt(0).getId()); break;
            case "light":  radioGroup.check(radioGroup.getChildAt(1).getId()); break;
            case "dark":   radioGroup.check(radioGroup.getChildAt(2).getId()); break;
        }

        // The listener is attached after the initial check, so preselecting never runs
        // onThemeChanged; selectedTheme was already seeded from preferences above.
        radioGroup.setOnCheckedChangeListener((group, checkedId) -> onThemeChanged(group, checkedId));
        txtOk.setOnClickListener(v -> saveThemeAndRestart(dialog, v));
        // Cancel only dismisses, leaving any unsaved pick in selectedTheme until the next dialog
        // reseeds it.
        txtCancel.setOnClickListener(v -> dialog.dismiss());
        dialog.show();
    }

    private void openMoreApps() {
        // Opens whatever URI the play_more_app string resource holds with an ACTION_VIEW intent.
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getResources().getString(R.string.play_more_app))));
    }

    private void openRateAppOnStore() {
        Uri uri = Uri.parse("market://details?id=" + getActivity().getApplication().getPackageName());
        Intent intent = new Intent(Intent.ACTION_VIEW, uri);
        // These flags keep the store out of this app's back stack and open it as a separate
        // document task.
        intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY |
                Intent.FLAG_ACTIVITY_MULTIPLE_TASK |
                Intent.FLAG_ACTIVITY_NEW_DOCUMENT);
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("http://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName())));
        }
    }

    /**
     * Sends one POST with a single form field, data. It holds the base64 of a JSON string carrying
     * method_name and user_id. The whole call is skipped when getActivity() is null.
     */
    private void checkAccountStatus(String userId) {
        if (getActivity() != null) {
            // Made non-cancelable so back cannot close it while the request is pending; only the
            // response callbacks dismiss it.
            progressDialog.show();
            progressDialog.setMessage(getResources().getString(R.string.loading));
            progressDialog.setCancelable(false);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // Serialises a RequestSigner built from the activity into a Gson tree, then adds two
            // fields, so the sent JSON holds the signer's fields plus method_name and user_id; the
            // cast needs the signer to serialise as an object.
            com.google.gson.JsonObject jsonObject = (com.google.gson.JsonObject) new com.google.gson.Gson().toJsonTree(new RequestSigner(getActivity()));
            jsonObject.addProperty("method_name", "profile_status");
            jsonObject.addProperty("user_id", userId);
            params.put("data", RequestSigner.base64Encode(jsonObject.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // This is checked again because the response arrives later. When getActivity() is null
                    // the body is ignored, but the dialog is still dismissed after the check.
                    if (getActivity() != null) {
                        // Decodes the body with the platform default charset before parsing.
                        String response = new String(responseBody);
                        try {
                            JSONObject mainJson = new JSONObject(response);
                            String status;
                            // Two response shapes are handled. A top-level status marks an error,
                            // where "-2" goes to showSessionMessage and anything else shows the
                            // message. Otherwise a data object carries success, and only "1"
                            // counts as success.
                            if (mainJson.has(ApiConfig.ERROR_KEY)) {
                                status = mainJson.getString("status");
                                String message = mainJson.getString("message");
                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                // getJSONObject and getString throw JSONException when a key is
                                // missing, which lands in the catch below and shows the failure
                                // message.
                                JSONObject dataObj = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                                String success = dataObj.getString("success");
                                if (success.equals("1")) {
                                    String accountStatus = dataObj.getString("status");
                                    dataObj.getString("message");
                                    String name       = dataObj.getString("name");
                                    // Status "0", "1" and "2" all open AVStatus, and "3" opens
                                    // AccountVerification with the returned name; any other value
                                    // starts nothing and the call ends with the dialog dismissed.
                                    switch (accountStatus) {
                                        case "0":
                                        case "1":
                                        case "2":
                                            startActivity(new Intent(getActivity(), AVStatus.class));
                                            break;
                                        case "3":
                                            startActivity(new Intent(getActivity(), AccountVerification.class).putExtra("name", name));
                                            break;
                                    }
                                } else {
                                    connectionHelper.showMessage(getResources().getString(R.string.wrong));
                                }
                            }
                        } catch (JSONException e) {
                            // A malformed or unexpected body is logged and reported with the
                            // generic retry message.
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    progressDialog.dismiss();
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable throwable) {
                    // HTTP error statuses arrive here as well as network failures; the dialog
                    // closes first, and the message is shown only while the fragment is still
                    // attached.
                    progressDialog.dismiss();
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    private void shareAppIntent() {
        try {
            // Text is a blank line, the recommendation string, another blank line, then the store
            // web link for this package.
            String shareMessage = "\n" + getResources().getString(R.string.Let_me_recommend_you_this_application)
                    + "\n\nhttps://play.google.com/store/apps/details?id="
                    + getActivity().getApplication().getPackageName();
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            shareIntent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(R.string.app_name));
            shareIntent.putExtra(Intent.EXTRA_TEXT, shareMessage);
            // A chooser is shown each time; any exception here, including no app to share with, is
            // swallowed, so the tap then has no visible effect.
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.choose_one)));
        } catch (Exception ignored) {
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first removes items the host activity may have added, so this screen
        // contributes no menu items.
        menu.clear();
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("SetTextI18n")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated against container without attaching, since a fragment must return an unattached
        // root view.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.setting_fragment, container, false);

        // Uses MainActivity's static toolbar, so this fragment must only be shown while that
        // toolbar is set.
        MainActivity.toolbar.setTitle(getResources().getString(R.string.setting));
        // Both helpers are created before any listener below, since every handler depends on them.
        connectionHelper = new ConnectionHelper(getActivity());
        progressDialog = new ProgressDialog(getActivity());

        // ── Views ──────────────────────────────────────────────────────────
        SwitchMaterial switchSetting             = root.findViewById(R.id.switch_setting);
        MaterialTextView txtShare                = root.findViewById(R.id.textView_shareApp_setting);
        MaterialTextView txtRateApp              = root.findViewById(R.id.textView_rateApp_setting);
        MaterialTextView txtMoreApps             = root.findViewById(R.id.textView_moreApp_setting);
        MaterialTextView txtPrivacyPolicy        = root.findViewById(R.id.textView_privacy_policy_setting);
        MaterialTextView txtAboutUs              = root.findViewById(R.id.textView_aboutUs_setting);
        MaterialTextView txtLanguage             = root.findViewById(R.id.textView_language_setting);
        MaterialTextView txtContactUs            = root.findViewById(R.id.textView_contactUs_setting);
        MaterialTextView txtFaq                  = root.findViewById(R.id.textView_faq_setting);
        MaterialTextView txtPoint                = root.findViewById(R.id.textView_point_setting);
        MaterialTextView txtVerification         = root.findViewById(R.id.textView_verification_setting);
        MaterialTextView txtDeleteAccount        = root.findViewById(R.id.textView_deleteAccount_setting);
        MaterialTextView txtThemeType             = root.findViewById(R.id.textView_themType_setting);
        RelativeLayout   relTheme                 = root.findViewById(R.id.rel_them_setting);
        View             viewDeleteAccount       = root.findViewById(R.id.view_deleteAccount_setting);
        View             viewAccountVerification = root.findViewById(R.id.view_verification_setting);
        MaterialTextView txtSize                 = root.findViewById(R.id.textView_size_setting);
        ImageView        imgClearCache           = root.findViewById(R.id.imageView_clear_setting);
        ImageView        imgThemeType              = root.findViewById(R.id.imageView_them_setting);

        // ── Theme mode icon ────────────────────────────────────────────────
        Glide.with(getActivity().getApplicationContext())
                .load(connectionHelper.isDarkMode() ? R.drawable.mode_dark : R.drawable.mode_icon)
                .placeholder(R.drawable.placeholder_portable)
                .into(imgThemeType);

        // ── Theme label ────────────────────────────────────────────────────
        String savedTheme = connectionHelper.sharedPreferences.getString(connectionHelper.themeKey, "system");
        // Uses the same "system" default as showThemeDialog; an unrecognised stored value leaves
        // the label's layout text unchanged.
        switch (savedTheme) {
            case "system": txtThemeType.setText(getResources().getString(R.string.system_default)); break;
            case "light":  txtThemeType.setText(getResources().getString(R.string.light));          break;
            case "dark":   txtThemeType.setText(getResources().getString(R.string.dark));           break;
        }

        // ── Show/hide items ────────────────────────────────────────────────
        int visibility = connectionHelper.isLoggedIn() ? View.VISIBLE : View.GONE;
        txtDeleteAccount.setVisibility(visibility);
        viewDeleteAccount.setVisibility(visibility);
        txtVerification.setVisibility(visibility);
        viewAccountVerification.setVisibility(visibility);

        // ── Cache size ─────────────────────────────────────────────────────
        double totalMB = 0.0;
        String absolutePath = getActivity().getExternalCacheDir().getAbsolutePath();
        try {
            File dir = new File(absolutePath);
            if (dir.isDirectory()) {
                // Only direct children are counted, each by File.length().
                for (String child : dir.list()) {
                    totalMB += fileSizeMb(new File(absolutePath + "/" + child));
                }
            }
        } catch (Exception e) {
            txtSize.setText("Size 0.0 mb");
        }
        // The pattern keeps at most two decimals and drops trailing zeros, e.g. 3.14159 shows as
        // 3.14, 1.50 as 1.5 and 0.0 as 0.
        DecimalFormat decimalFormat = new DecimalFormat("##.##");
        txtSize.setText(getResources().getString(R.string.size) + " " + decimalFormat.format(totalMB) + " " + getResources().getString(R.string.mb));
        imgClearCache.setOnClickListener(v -> clearCache(txtSize, v));

        // ── Notification switch ────────────────────────────────────────────
        switchSetting.setChecked(connectionHelper.sharedPreferences.getBoolean(connectionHelper.notificationKey, true));
        switchSetting.setOnCheckedChangeListener((buttonView, isChecked) -> {
            // Each toggle updates the OneSignal subscription and stores the new value with a
            // synchronous commit.
            OneSignal.setSubscription(isChecked);
            connectionHelper.editor.putBoolean(connectionHelper.notificationKey, isChecked).commit();
        });

        txtShare.setOnClickListener(v -> onShareClick(v));
        txtRateApp.setOnClickListener(v -> onRateAppClick(v));
        txtMoreApps.setOnClickListener(v -> onMoreAppsClick(v));
        txtAboutUs.setOnClickListener(v -> openAboutUs(v));
        txtPrivacyPolicy.setOnClickListener(v -> openPrivacyPolicy(v));
        txtLanguage.setOnClickListener(v -> openLanguage(v));
        txtContactUs.setOnClickListener(v -> openContactUs(v));
        txtFaq.setOnClickListener(v -> openFaq(v));
        txtPoint.setOnClickListener(v -> openEarnPoints(v));
        txtVerification.setOnClickListener(v -> onVerificationClick(v));
        txtDeleteAccount.setOnClickListener(v -> onDeleteAccountClick(v));
        // The whole theme row, not just its label, opens the dialog.
        relTheme.setOnClickListener(v -> showThemeDialog(v));

        setHasOptionsMenu(false);
        return root;
    }
}
