/*
 * The user edits a prefilled full name, writes a message, and taps send. On each tap sendRequest
 * posts both values with the stored user id. It shows a non-cancelable progress dialog, sends one
 * Base64-encoded request, and dismisses the dialog in both the success and the failure handler. A
 * reply with success "1" closes the activity; any other outcome leaves the form open for another
 * try.
 */
package com.zenlemex.status2021.activity;

import android.app.ProgressDialog;
import android.os.Bundle;
import android.widget.EditText;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.button.MaterialButton;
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
 * Asks for the verified badge: the full name (starting from the account's "name") and a message,
 * sent with API user_verification_request.
 */
public class AccountVerification extends AppCompatActivity {

    private ConnectionHelper connectionHelper;
    private ProgressDialog progressDialog;
    private EditText editFullName, editMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.account_verification_activity);
        connectionHelper = new ConnectionHelper(this);
        progressDialog = new ProgressDialog(this);

        editFullName = findViewById(R.id.editText_fullName_verification);
        editMessage = findViewById(R.id.editText_message_verification);
        MaterialButton buttonSend = findViewById(R.id.button_send_verification);
        // When the "name" extra is absent, getStringExtra returns null and the field starts empty.
        editFullName.setText(getIntent().getStringExtra("name"));
        buttonSend.setOnClickListener(v -> {
            // Connectivity is checked on every tap, not once at start. Both fields are sent as
            // typed, and nothing checks for empty input.
            if (connectionHelper.isConnected()) {
                sendRequest(connectionHelper.getUserId(), editFullName.getText().toString(), editMessage.getText().toString());
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        });
    }

    private void sendRequest(String userId, String fullName, String message) {
        // The dialog is non-cancelable, so back cannot dismiss it while the request runs. Only the
        // handlers below close it.
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        // The request body is RequestSigner's fields plus the method name, user id, full name and
        // message. It is serialized to one JSON string and Base64-encoded into "data".
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        jsParams.addProperty("method_name", "user_verification_request");
        jsParams.addProperty("user_id", userId);
        jsParams.addProperty("full_name", fullName);
        jsParams.addProperty("message", message);
        RequestParams params = new RequestParams();
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        new AsyncHttpClient().post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // The dialog is dismissed before parsing, so a parse failure still leaves the
                // screen usable.
                progressDialog.dismiss();
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        // Status "-2" goes to showSessionMessage; any other error status shows its
                        // message plainly.
                        if (mainJson.getString("status").equals("-2")) {
                            connectionHelper.showSessionMessage(mainJson.getString("message"));
                        } else {
                            connectionHelper.showMessage(mainJson.getString("message"));
                        }
                    } else {
                        JSONObject data = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                        // The server's "msg" is shown whatever success says. Only "1" finishes the
                        // activity; otherwise the typed text stays for an edit and resend.
                        connectionHelper.showMessage(data.getString("msg"));
                        if (data.getString("success").equals("1")) {
                            finish();
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A malformed reply, or one missing "msg" or "success", ends here with a retry
                    // message and the form still open.
                    connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressDialog.dismiss();
                // After a network or HTTP failure the dialog closes, and both fields keep their
                // text for a retry.
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
