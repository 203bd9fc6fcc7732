/*
 * Lists the languages the server returns and lets the user check any number of them, with the ones
 * stored earlier checked at the start. onCreate sets multiple-choice mode and, when online, calls
 * loadLanguages. That method fills languageIds and the list rows in the same order, so row i and
 * languageIds.get(i) describe one language. save reads the checked rows back through that shared
 * index, stores the ids as one comma-separated string, posts an OptionHolder on the event bus and
 * closes. On the splash path it also clears the first-run flag and opens MainActivity.
 */
package com.zenlemex.status2021.activity;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.SparseBooleanArray;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;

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
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.OptionHolder;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.VideoPreferences;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The languages the lists show (API language_list, several may be chosen). Saving stores their
 * ids, which the lists send as lang_ids, and tells Home to reload. "type" is "splash" on the
 * first run (MainActivity follows), "setting" or "menu" otherwise.
 */
public class Language extends AppCompatActivity {

    private ConnectionHelper connectionHelper;
    private ListView listView;
    private ProgressBar progressBar;
    /**
     * Maps row index to language id, in server order. Only loadLanguages writes it and save reads
     * it, so it is empty until the list has loaded.
     */
    private final List<String> languageIds = new ArrayList<>();
    private String type;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.language_activity);
        connectionHelper = new ConnectionHelper(this);
        // May be null when the caller sets no extra; save compares it with "splash".equals, which
        // accepts null.
        type = getIntent().getStringExtra("type");

        listView = findViewById(R.id.listView_language);
        progressBar = findViewById(R.id.progressBar_language);
        MaterialButton buttonSave = findViewById(R.id.button_save_language);
        // Needed so that getCheckedItemPositions in save reports every checked row rather than a
        // single one.
        listView.setChoiceMode(ListView.CHOICE_MODE_MULTIPLE);
        buttonSave.setOnClickListener(v -> save());

        if (connectionHelper.isConnected()) {
            loadLanguages();
        } else {
            // Offline, no request is made and the list stays empty.
            progressBar.setVisibility(View.GONE);
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }

    private void loadLanguages() {
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        jsParams.addProperty("method_name", "language_list");
        RequestParams params = new RequestParams();
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        new AsyncHttpClient().post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                try {
                    JSONObject mainJson = new JSONObject(new String(responseBody));
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        if (mainJson.getString("status").equals("-2")) {
                            connectionHelper.showSessionMessage(mainJson.getString("message"));
                        } else {
                            connectionHelper.showMessage(mainJson.getString("message"));
                        }
                    } else {
                        // Each entry needs language_id and language_name. The id goes into
                        // languageIds and the name into names at the same index.
                        JSONArray jsonArray = mainJson.getJSONArray(ApiConfig.DATA_KEY);
                        List<String> names = new ArrayList<>();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            JSONObject language = jsonArray.getJSONObject(i);
                            languageIds.add(language.getString("language_id"));
                            names.add(language.getString("language_name"));
                        }
                        // simple_list_item_multiple_choice gives each row its own checkbox.
                        listView.setAdapter(new ArrayAdapter<>(Language.this, android.R.layout.simple_list_item_multiple_choice, names));
                        // The saved choice starts checked
                        List<String> saved = Arrays.asList(connectionHelper.getLanguageIds().split(","));
                        for (int i = 0; i < languageIds.size(); i++) {
                            listView.setItemChecked(i, saved.contains(languageIds.get(i)));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                }
                // Runs after the data, error-reply and parse-failure paths alike, so the spinner
                // hides whichever way the reply was read.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }

    // Stores the checked ids as "1,3" (none checked: "", all languages) and has Home reload
    private void save() {
        List<String> chosen = new ArrayList<>();
        // Positions the user never touched read as false from this array.
        SparseBooleanArray checked = listView.getCheckedItemPositions();
        for (int i = 0; i < languageIds.size(); i++) {
            if (checked.get(i)) {
                chosen.add(languageIds.get(i));
            }
        }
        // With ids "4","7","9" and rows 0 and 2 checked, chosen is ["4","9"] and the stored string
        // is "4,9".
        connectionHelper.setLanguageIds(TextUtils.join(",", chosen));
        // Posted before finish, to the subscribers registered for OptionHolder at this moment.
        EventBusHolder.getEventBus().post(new OptionHolder(""));
        if ("splash".equals(type)) {
            // Only the splash path clears the first-run flag and starts MainActivity. From setting
            // or menu, finish returns to the screen that opened this one.
            new VideoPreferences(this).setFirstRun(false);
            startActivity(new Intent(this, MainActivity.class));
        }
        finish();
    }
}
