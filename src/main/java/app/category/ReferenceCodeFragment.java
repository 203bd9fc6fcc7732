/*
 * Fetches the signed-in user's reference code from the server, shows it, and lets the user copy it
 * or share it. onCreateView hides every content area and then calls loadReferenceCode only when
 * the device is online and the user is logged in. The POST response stores the code in
 * referenceCode, and both the copy click handler and the share menu action read that field.
 * Sharing therefore does nothing until a response with "success" equal to "1" has arrived.
 */
package app.category;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.gson.JsonObject;

import com.google.android.material.textview.MaterialTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.ApiConfig;

import cz.msebera.android.httpclient.Header;

import org.json.JSONException;
import org.json.JSONObject;

public class ReferenceCodeFragment extends Fragment {

    private ConnectionHelper connectionHelper;
    private ProgressBar progressBar;
    private TextView referenceCodeView;
    private MaterialTextView noDataView;
    /**
     * Stays null until a successful response sets it. The share guard and the copy listener both
     * read it when they run.
     */
    private String referenceCode;
    private RelativeLayout contentLayout;
    private LinearLayout copyLayout;


    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears whatever items the menu already holds before adding this fragment's share item.
        menu.clear();
        inflater.inflate(R.menu.share_menu, menu);
        // The share item's visibility follows the login state at the moment the menu is built.
        menu.findItem(R.id.action_share).setVisible(connectionHelper.isLoggedIn());
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Acts only when the share item was tapped and a non-empty code has loaded. Any other
        // item, or a tap before the code arrives, falls through to super.
        if (item.getItemId() == R.id.action_share && referenceCode != null && !referenceCode.equals("")) {
            Intent shareIntent = new Intent(Intent.ACTION_SEND);
            shareIntent.setType("text/plain");
            // The text is the localized label, then ":-", the code, a blank line, and a store
            // listing address built from the application's package name. For example, code "AB12"
            // gives "<label>:-AB12", two newlines, then the listing address.
            String shareBody = getResources().getString(R.string.your_reference_code) + ":-" + referenceCode + "\n\n" + "https://play.google.com/store/apps/details?id=" + getActivity().getApplication().getPackageName();
            shareIntent.putExtra(Intent.EXTRA_TEXT,
                    shareBody);
            startActivity(Intent.createChooser(shareIntent, getResources().getString(R.string.share_to)));
        }
        // Returns super's result even after the share chooser has been started.
        return super.onOptionsItemSelected(item);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.reference_code_fragment, container, false);
        MainActivity.toolbar.setTitle(getResources().getString(R.string.reference_code));

        // onCreateOptionsMenu dereferences connectionHelper. setHasOptionsMenu is called at the
        // end of this method, after connectionHelper is assigned.
        connectionHelper = new ConnectionHelper(getActivity());
        progressBar = view.findViewById(R.id.progressbar_reference_code);
        contentLayout = view.findViewById(R.id.rel_reference_code_fragment);
        copyLayout = view.findViewById(R.id.linearLayout_copy_reference_code);
        referenceCodeView = view.findViewById(R.id.textView_reference_code);
        noDataView = view.findViewById(R.id.textView_noDataFound_reference_code);

        // All three areas start hidden. Only the not-logged-in branch here, or the network
        // callbacks, reveal one of them.
        contentLayout.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        noDataView.setVisibility(View.GONE);

        if (connectionHelper.isConnected()) {
            if (connectionHelper.isLoggedIn()) {
                loadReferenceCode(connectionHelper.getUserId());
            } else {
                noDataView.setVisibility(View.VISIBLE);
                noDataView.setText(getResources().getString(R.string.you_have_not_login));
            }
        } else {
            // When offline, only a message is shown: the screen stays blank and no retry is
            // scheduled.
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
        setHasOptionsMenu(true);
        return view;
    }

    /**
     * Relies on onCreateView having bound connectionHelper and the views, because it touches
     * progressBar at once and the callbacks touch the rest.
     */
    public void loadReferenceCode(String userId) {
        if (getActivity() != null) {
            progressBar.setVisibility(View.VISIBLE);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The request body starts as the Gson serialization of a RequestSigner's fields, and
            // the method name and user id are then added to it.
            JsonObject parameter = (JsonObject) new com.google.gson.Gson().toJsonTree(new RequestSigner(getActivity()));
            parameter.addProperty("method_name", "user_profile");
            parameter.addProperty("user_id", userId);
            // The built parameter object is turned into a string, passed through
            // RequestSigner.base64Encode and sent as the single "data" form field.
            params.put("data", RequestSigner.base64Encode(parameter.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // Views are only updated while getActivity() is non-null. The progress bar is hidden in
                    // every case, including an error payload or a JSON failure.
                    if (getActivity() != null) {
                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has(ApiConfig.ERROR_KEY)) {
                                // An error payload must carry both "status" and "message", or
                                // getString throws and the JSONException handler runs. Status "-2"
                                // goes to showSessionMessage, and any other status goes to
                                // showMessage.
                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");
                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                                noDataView.setVisibility(View.VISIBLE);
                            } else {
                                JSONObject jsonObjData = jsonObject.getJSONObject(ApiConfig.DATA_KEY);
                                // When "success" is anything other than "1", no view changes: the
                                // content and noDataView both stay hidden.
                                if (jsonObjData.getString("success").equals("1")) {
                                    referenceCode = jsonObjData.getString("user_code");
                                    referenceCodeView.setText(referenceCode);
                                    contentLayout.setVisibility(View.VISIBLE);
                                    // Tapping the code copies it to the clipboard
                                    copyLayout.setOnClickListener(view -> {
                                        // The listener reads the referenceCode field when tapped,
                                        // not when it is registered.
                                        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
                                        ClipData clip = ClipData.newPlainText("label", referenceCode);
                                        clipboard.setPrimaryClip(clip);
                                        Toast.makeText(getActivity(), getResources().getString(R.string.copy_text), Toast.LENGTH_SHORT).show();
                                    });
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Runs outside the activity check, so the spinner is hidden even when the
                    // fragment has lost its activity.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressBar.setVisibility(View.GONE);
                    // noDataView keeps whatever text it already has, because no text is set on
                    // this path.
                    noDataView.setVisibility(View.VISIBLE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }
}
