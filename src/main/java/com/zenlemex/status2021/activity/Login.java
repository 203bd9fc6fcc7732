/*
 * Checks the e-mail and password fields, then posts a user_login request, and on a success reply
 * stores the returned user through connectionHelper.login. loginClick checks the e-mail, then the
 * password, then connectivity, and only then calls login. login builds the signed request and
 * shows the progress bar until a callback hides it. After a successful login, the static
 * ConnectionHelper.loginRequested flag decides where the user goes.
 */
package com.zenlemex.status2021.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
import com.google.android.material.textfield.TextInputEditText;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.RequestSigner;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Logs the user in with e-mail and password ("user_login") and stores the user's id, name and
 * image. A screen that sent a guest here set ConnectionHelper.loginRequested: the flag is cleared
 * and this screen finishes back to it; otherwise MainActivity opens.
 */
public class Login extends AppCompatActivity {

    private ConnectionHelper connectionHelper;
    private TextInputEditText emailInput, passwordInput;
    private ProgressBar progressBar;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_login);

        connectionHelper = new ConnectionHelper(this);
        emailInput = findViewById(R.id.editText_email_login);
        passwordInput = findViewById(R.id.editText_password_login);
        progressBar = findViewById(R.id.progressbar_login);
        MaterialButton loginButton = findViewById(R.id.button_login);
        loginButton.setOnClickListener(v -> loginClick());
    }

    // An empty field gets its error and nothing is sent
    private void loginClick() {
        // The e-mail is trimmed before it is checked and sent; the password is used exactly as
        // typed, spaces included.
        String email = emailInput.getText().toString().trim();
        String password = passwordInput.getText().toString();
        // Only the first problem is reported per click, so a blank e-mail hides whether the
        // password is blank too.
        if (email.isEmpty()) {
            emailInput.setError(getResources().getString(R.string.please_enter_email));
            emailInput.requestFocus();
        } else if (password.isEmpty()) {
            passwordInput.setError(getResources().getString(R.string.please_enter_password));
            passwordInput.requestFocus();
        } else if (connectionHelper.isConnected()) {
            login(email, password);
        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }

    private void login(String email, String password) {
        // Shown here and hidden at the start of both callbacks.
        progressBar.setVisibility(View.VISIBLE);

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The credentials join the signer's fields in one JSON object, which is encoded into the
        // single data form field.
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        jsParams.addProperty("method_name", "user_login");
        jsParams.addProperty("email", email);
        jsParams.addProperty("password", password);
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));

        client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressBar.setVisibility(View.GONE);
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        // Status "-2" goes through showSessionMessage and other error statuses
                        // through showMessage. A missing key throws into the catch.
                        if (mainJson.getString("status").equals("-2")) {
                            connectionHelper.showSessionMessage(mainJson.getString("message"));
                        } else {
                            connectionHelper.showMessage(mainJson.getString("message"));
                        }
                    } else {
                        JSONObject data = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                        // a wrong pair answers success "0" and the server's message
                        connectionHelper.showMessage(data.getString("msg"));
                        if (data.getString("success").equals("1")) {
                            // All three getString calls run before login is called, so a reply
                            // lacking user_id, name or user_image throws into the catch and
                            // nothing is stored.
                            connectionHelper.login(data.getString("user_id"), data.getString("name"), data.getString("user_image"));
                            // The flag is static and shared with the screen that set it. Clearing
                            // it here keeps a later plain login from finishing without opening
                            // MainActivity.
                            if (ConnectionHelper.loginRequested) {
                                ConnectionHelper.loginRequested = false;
                            } else {
                                // NEW_TASK with CLEAR_TASK empties the task first, so back from
                                // MainActivity does not return to Login.
                                startActivity(new Intent(Login.this, MainActivity.class)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
                            }
                            // Runs on both branches; with the flag set, this puts the requesting
                            // screen back on top.
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // Network errors and error status codes end here, and the fields keep their text
                // for another attempt.
                progressBar.setVisibility(View.GONE);
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
