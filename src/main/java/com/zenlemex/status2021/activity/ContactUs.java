/*
 * Collects four text fields, checks that none is blank and posts them as a contact_us request to
 * ApiConfig.API_URL. A button click runs submit, which checks the fields in a fixed order and then
 * checks connectivity before sendMessage builds and sends the request. The body is one form field,
 * data, holding the encoded JSON of a RequestSigner's fields plus the message fields. The reply
 * handler shows the server's error or msg text and closes the screen only when success is "1".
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
 * A message to the app's makers: name, e-mail, subject and message, sent with API contact_us.
 */
public class ContactUs extends AppCompatActivity {

    /**
     * Checks connectivity before a send and shows the server's replies and the failure messages.
     */
    private ConnectionHelper connectionHelper;
    private ProgressDialog progressDialog;
    private EditText editName, editEmail, editSubject, editMessage;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_us_activity);
        connectionHelper = new ConnectionHelper(this);
        progressDialog = new ProgressDialog(this);

        editName = findViewById(R.id.editText_name_contact);
        editEmail = findViewById(R.id.editText_email_contact);
        editSubject = findViewById(R.id.editText_subject_contact);
        editMessage = findViewById(R.id.editText_message_contact);
        MaterialButton buttonSend = findViewById(R.id.button_send_contact);
        buttonSend.setOnClickListener(v -> submit());
    }

    // The first empty field gets its error and the focus, and nothing is sent
    private void submit() {
        // The two arrays are parallel, so errors[i] is the text for fields[i], and their order
        // decides which blank field is reported. With the name filled but e-mail and subject
        // blank, the loop stops at i = 1 and only the e-mail field is marked.
        EditText[] fields = {editName, editEmail, editSubject, editMessage};
        int[] errors = {R.string.please_enter_name, R.string.please_enter_email, R.string.please_enter_subject, R.string.please_enter_message};
        for (int i = 0; i < fields.length; i++) {
            // Trimming makes a field holding only spaces count as blank, while the text sent below
            // is the untrimmed original.
            if (fields[i].getText().toString().trim().isEmpty()) {
                fields[i].setError(getResources().getString(errors[i]));
                fields[i].requestFocus();
                return;
            }
        }
        if (connectionHelper.isConnected()) {
            sendMessage(editName.getText().toString(), editEmail.getText().toString(),
                    editSubject.getText().toString(), editMessage.getText().toString());
        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }

    private void sendMessage(String name, String email, String subject, String message) {
        // The dialog stays up until onSuccess or onFailure dismisses it. Being non-cancelable
        // keeps the back key from hiding it while the request runs.
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.loading));
        progressDialog.setCancelable(false);
        // Gson turns the signer's fields into a JSON object, and the message fields are added to
        // that same object before it is encoded.
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        jsParams.addProperty("method_name", "contact_us");
        jsParams.addProperty("name", name);
        jsParams.addProperty("email", email);
        jsParams.addProperty("subject", subject);
        jsParams.addProperty("message", message);
        RequestParams params = new RequestParams();
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        new AsyncHttpClient().post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                // Dismissed before parsing, so a body that fails to parse does not leave the
                // dialog on screen.
                progressDialog.dismiss();
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        // Status "-2" goes to the session message and any other status to a plain
                        // message. A missing status or message key throws JSONException into the
                        // catch below.
                        if (mainJson.getString("status").equals("-2")) {
                            connectionHelper.showSessionMessage(mainJson.getString("message"));
                        } else {
                            connectionHelper.showMessage(mainJson.getString("message"));
                        }
                    } else {
                        // The data object must carry msg and success; a missing one throws into
                        // the catch.
                        JSONObject data = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                        connectionHelper.showMessage(data.getString("msg"));
                        // Sent: the screen closes; refused: the fields stay for another try
                        if (data.getString("success").equals("1")) {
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
                // AsyncHttpClient calls this for network errors and error status codes. The fields
                // keep their text, so the user can send again.
                progressDialog.dismiss();
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
