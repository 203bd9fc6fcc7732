/*
 * onCreate checks connectivity and then calls loadStatus with the stored user id. loadStatus posts
 * one Base64-encoded request and, in its handler, either writes the server's message into the text
 * view or reports an error through ConnectionHelper. The progress bar is hidden on every outcome,
 * including when the device is offline and no request is made.
 */
package com.zenlemex.status2021.activity;

import android.os.Bundle;
import android.view.View;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.textview.MaterialTextView;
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
 * Where the user's verification request stands (pending, verified or refused): the message of
 * API profile_status.
 */
public class AVStatus extends AppCompatActivity {

    private ConnectionHelper connectionHelper;
    private ProgressBar progressBar;
    private MaterialTextView textStatus;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.av_status_activity);
        connectionHelper = new ConnectionHelper(this);
        progressBar = findViewById(R.id.progressBar_av_status);
        textStatus = findViewById(R.id.textView_av_status);
        if (connectionHelper.isConnected()) {
            loadStatus(connectionHelper.getUserId());
        } else {
            // No request is made when offline, so the spinner is hidden here and the status text
            // stays empty.
            progressBar.setVisibility(View.GONE);
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }

    private void loadStatus(String userId) {
        // Gson turns the RequestSigner's fields into a JSON tree. The method name and user id are
        // added to it, and the whole object is sent Base64-encoded as the single "data" form
        // field.
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        jsParams.addProperty("method_name", "profile_status");
        jsParams.addProperty("user_id", userId);
        RequestParams params = new RequestParams();
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        new AsyncHttpClient().post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        // Error replies carry status and message at the top level. Status "-2"
                        // goes to showSessionMessage, and any other status goes to showMessage.
                        if (mainJson.getString("status").equals("-2")) {
                            connectionHelper.showSessionMessage(mainJson.getString("message"));
                        } else {
                            connectionHelper.showMessage(mainJson.getString("message"));
                        }
                    } else {
                        JSONObject data = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                        // Only success "1" puts the message on screen. Any other value shows the
                        // generic "wrong" string and leaves the text view unchanged.
                        if (data.getString("success").equals("1")) {
                            textStatus.setText(data.getString("message"));
                        } else {
                            connectionHelper.showMessage(getResources().getString(R.string.wrong));
                        }
                    }
                } catch (JSONException e) {
                    // A body that is not JSON, or is missing an expected key, lands here. The
                    // progress bar is still hidden below.
                    e.printStackTrace();
                    connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                }
                // This runs after every success-callback path, including the server-error path and
                // the parse-failure path.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // An HTTP or network failure leaves the text empty and shows only a retry message.
                progressBar.setVisibility(View.GONE);
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
