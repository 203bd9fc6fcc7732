/*
 * Offers delete and cancel buttons: cancel just closes the screen, while delete checks
 * connectivity and posts a delete_account request carrying the stored user id. The request is the
 * signer's fields plus method_name and user_id, encoded into the single data form field. Only a
 * reply whose data.success is "1" logs the user out and restarts the app at MainActivity. An error
 * reply, a refusal or a failure shows a message and leaves the user on this screen.
 */
package com.zenlemex.status2021.activity;

import android.app.ProgressDialog;
import android.content.Intent;
import android.os.Bundle;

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
 * Asks to confirm, then deletes the account with API delete_account, logs out and starts
 * MainActivity afresh.
 */
public class DeleteAccount extends AppCompatActivity {

    private ConnectionHelper connectionHelper;
    private ProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delete_account_activity);
        connectionHelper = new ConnectionHelper(this);
        progressDialog = new ProgressDialog(this);

        MaterialButton buttonDelete = findViewById(R.id.button_delete_account);
        MaterialButton buttonCancel = findViewById(R.id.button_cancel_delete_account);
        buttonCancel.setOnClickListener(v -> finish());
        buttonDelete.setOnClickListener(v -> {
            // Offline, nothing is sent and only a message shows.
            if (connectionHelper.isConnected()) {
                deleteAccount(connectionHelper.getUserId());
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        });
    }

    private void deleteAccount(String userId) {
        progressDialog.show();
        progressDialog.setMessage(getResources().getString(R.string.loading));
        // Non-cancelable, so back cannot hide the dialog while the deletion is pending; both
        // callbacks dismiss it.
        progressDialog.setCancelable(false);
        // The signer's fields become a JSON object, then method_name and user_id are added to it.
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        jsParams.addProperty("method_name", "delete_account");
        jsParams.addProperty("user_id", userId);
        RequestParams params = new RequestParams();
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        new AsyncHttpClient().post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                progressDialog.dismiss();
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        // Status "-2" routes the message through showSessionMessage, and other
                        // error statuses show it plainly. A missing key throws into the catch.
                        if (mainJson.getString("status").equals("-2")) {
                            connectionHelper.showSessionMessage(mainJson.getString("message"));
                        } else {
                            connectionHelper.showMessage(mainJson.getString("message"));
                        }
                    } else {
                        JSONObject data = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                        connectionHelper.showMessage(data.getString("msg"));
                        // Any success value other than "1" keeps this screen open and the user
                        // logged in, with only msg shown.
                        if (data.getString("success").equals("1")) {
                            // The old screens show the account, so the task starts again logged out
                            connectionHelper.logout();
                            // CLEAR_TASK takes effect only together with NEW_TASK; together they
                            // empty the task before MainActivity starts.
                            startActivity(new Intent(DeleteAccount.this, MainActivity.class)
                                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK));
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
                // Network errors and error status codes end here. Nothing is logged out, and the
                // user may press delete again.
                progressDialog.dismiss();
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
