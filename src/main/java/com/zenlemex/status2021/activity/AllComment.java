/*
 * Shows the comments of one status, lets a logged-in user post one, and lets the writer delete
 * their own, each through a Base64-encoded API request. commentItems is the list given to
 * CommentAdapter. loadComments refills it, addComment inserts at index 0, and deleteComment
 * removes the matching id; showList then refreshes the adapter and the empty-state text. Each
 * successful add or delete posts an event on the shared event bus, carrying the server's new
 * comment total.
 */
package com.zenlemex.status2021.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputEditText;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.CommentAddedEvent;
import com.zenlemex.status2021.util.CommentRemovedEvent;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.RequestSigner;

import app.adapter.CommentAdapter;
import app.model.CommentItem;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All comments of one status ("post_id", "type"), newest first. A logged-in user adds a comment
 * and deletes his own; each change is posted with the new total, so the detail screen follows.
 */
public class AllComment extends AppCompatActivity {

    /**
     * These identify the status. They are read once from the intent and sent with every request.
     */
    private String postId, type;
    private ConnectionHelper connectionHelper;
    /**
     * This is the list handed to CommentAdapter. Every change to it must be followed by showList,
     * or the rows on screen go stale.
     */
    private List<CommentItem> commentItems;
    private CommentAdapter commentAdapter;
    private ProgressBar progressBar;
    private MaterialTextView noDataText;
    /**
     * Input for a new comment. It is cleared only after the server accepts the comment.
     */
    private TextInputEditText commentInput;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_all_comment);
        Toolbar toolbar = findViewById(R.id.toolbar_all_comment);
        setSupportActionBar(toolbar);
        getSupportActionBar().setTitle(getResources().getString(R.string.comments));

        postId = getIntent().getStringExtra("post_id");
        type = getIntent().getStringExtra("type");
        connectionHelper = new ConnectionHelper(this);
        commentItems = new ArrayList<>();

        progressBar = findViewById(R.id.progressbar_all_comment);
        noDataText = findViewById(R.id.textView_noData_all_comment);
        commentInput = findViewById(R.id.editText_all_comment);
        ImageView sendButton = findViewById(R.id.imageView_send_all_comment);
        RecyclerView recyclerView = findViewById(R.id.recyclerView_all_comment);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The click callback receives the comment id in its fifth argument, and only that value is
        // used, to delete the comment.
        commentAdapter = new CommentAdapter(this, commentItems,
                (position, text, adapterType, statusType, commentId, post) -> deleteComment(commentId), "all_comment");
        recyclerView.setAdapter(commentAdapter);
        // Both start hidden. loadComments shows the spinner, and showList decides on the empty
        // text once data arrives.
        noDataText.setVisibility(View.GONE);
        progressBar.setVisibility(View.GONE);
        sendButton.setOnClickListener(v -> sendButtonClick());

        // When offline at start, the list stays empty and no empty-state text appears, because
        // showList never runs.
        if (connectionHelper.isConnected()) {
            loadComments();
        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }
    }

    /**
     * Reads the eight keys of one comment. Any missing key throws JSONException, which each caller
     * catches and reports as a failure. It is used both for the list entries and for the add
     * reply, which carries these keys at its top level.
     */
    private CommentItem readComment(JSONObject json) throws JSONException {
        return new CommentItem(json.getString("comment_id"), json.getString("user_id"), json.getString("user_name"),
                json.getString("user_image"), json.getString("post_id"), json.getString("status_type"),
                json.getString("comment_text"), json.getString("comment_date"));
    }

    /**
     * notifyDataSetChanged redraws every row. The empty text shows only when the list has zero
     * items.
     */
    private void showList() {
        commentAdapter.notifyDataSetChanged();
        noDataText.setVisibility(commentItems.size() == 0 ? View.VISIBLE : View.GONE);
    }

    private void loadComments() {
        // The spinner shows only for this full load; adding and deleting comments show none.
        progressBar.setVisibility(View.VISIBLE);
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        jsParams.addProperty("method_name", "get_all_comment");
        jsParams.addProperty("post_id", postId);
        jsParams.addProperty("type", type);
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                try {
                    JSONObject mainJson = new JSONObject(res);
                    // Error replies carry status and message at the top level, and status "-2"
                    // takes the session-message path. On any error the current list is kept.
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        String status = mainJson.getString("status");
                        String message = mainJson.getString("message");
                        if (status.equals("-2")) {
                            connectionHelper.showSessionMessage(message);
                        } else {
                            connectionHelper.showMessage(message);
                        }
                    } else {
                        // The list is an array under DATA_KEY. clear runs only after the array is
                        // found, so a reply without it leaves the old list untouched.
                        JSONArray jsonArray = mainJson.getJSONArray(ApiConfig.DATA_KEY);
                        commentItems.clear();
                        for (int i = 0; i < jsonArray.length(); i++) {
                            // Each JSON object becomes one CommentItem, kept in the server's
                            // order.
                            commentItems.add(readComment(jsonArray.getJSONObject(i)));
                        }
                        showList();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                }
                // This runs on every success path, including the error path and the parse-failure
                // path.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // After a failed load the list keeps whatever it held before, which is empty on
                // first open.
                progressBar.setVisibility(View.GONE);
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }

    /**
     * Guests go to Login and come back here. An empty comment marks the field with an error.
     */
    private void sendButtonClick() {
        if (connectionHelper.isLoggedIn()) {
            // Clears any earlier empty-comment error before the text is checked again.
            commentInput.setError(null);
            String comment = commentInput.getText().toString();
            // Only an empty string is refused; text of spaces alone passes and is sent.
            if (!comment.isEmpty()) {
                if (connectionHelper.isConnected()) {
                    addComment(comment);
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
            } else {
                commentInput.requestFocus();
                commentInput.setError(getResources().getString(R.string.please_enter_comment));
            }
        } else {
            // Set before Login starts. It is a static ConnectionHelper field, so it outlives this
            // activity instance.
            ConnectionHelper.loginRequested = true;
            startActivity(new Intent(this, Login.class));
        }
    }

    // add_status_comment answers at the top level, not under DATA_KEY
    private void addComment(String commentText) {
        // No progress indicator is shown here, and the typed text stays until the server reports
        // success.
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        // Sends the comment text, the stored user id, and the status's post id and type.
        jsParams.addProperty("method_name", "add_status_comment");
        jsParams.addProperty("comment_text", commentText);
        jsParams.addProperty("user_id", connectionHelper.getUserId());
        jsParams.addProperty("post_id", postId);
        jsParams.addProperty("type", type);
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                try {
                    JSONObject mainJson = new JSONObject(res);
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        String status = mainJson.getString("status");
                        String message = mainJson.getString("message");
                        if (status.equals("-2")) {
                            connectionHelper.showSessionMessage(message);
                        } else {
                            connectionHelper.showMessage(message);
                        }
                    } else {
                        // On success "1", the input is cleared and the new comment is built from
                        // the reply's top-level keys. It goes to index 0 so the list stays newest
                        // first.
                        if (mainJson.getString("success").equals("1")) {
                            commentInput.setText("");
                            CommentItem item = readComment(mainJson);
                            commentItems.add(0, item);
                            showList();
                            // The event repeats every field of the new comment plus the server's
                            // "total_comment", so a receiver gets the comment and the new count
                            // without another request.
                            EventBusHolder.getEventBus().post(new CommentAddedEvent(item.getCommentId(), item.getUserId(),
                                    item.getUserName(), item.getUserImage(), item.getPostId(), item.getStatusType(),
                                    item.getCommentText(), item.getCommentDate(), mainJson.getString("total_comment")));
                        }
                        // The server's "msg" is shown whatever success says, after any change to
                        // the list.
                        connectionHelper.showMessage(mainJson.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // With no reply, the list and the typed text stay as they were, and only a retry
                // message shows.
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }

    // Only the writer's own rows offer delete; the removal is posted as "all_comment"
    private void deleteComment(String commentId) {
        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(this));
        // Sends the comment id together with the stored user id and the status's post id and type.
        jsParams.addProperty("method_name", "delete_comment");
        jsParams.addProperty("comment_id", commentId);
        jsParams.addProperty("user_id", connectionHelper.getUserId());
        jsParams.addProperty("post_id", postId);
        jsParams.addProperty("type", type);
        params.put("data", RequestSigner.base64Encode(jsParams.toString()));
        client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                String res = new String(responseBody);
                try {
                    JSONObject mainJson = new JSONObject(res);
                    if (mainJson.has(ApiConfig.ERROR_KEY)) {
                        String status = mainJson.getString("status");
                        String message = mainJson.getString("message");
                        if (status.equals("-2")) {
                            connectionHelper.showSessionMessage(message);
                        } else {
                            connectionHelper.showMessage(message);
                        }
                    } else {
                        // Unlike the add reply, the delete reply nests success, msg and
                        // total_comment under DATA_KEY.
                        JSONObject data = mainJson.getJSONObject(ApiConfig.DATA_KEY);
                        if (data.getString("success").equals("1")) {
                            // Removes the first item whose id matches, then stops. If none
                            // matches, because the list was reloaded for example, nothing is
                            // removed, but showList and the event still run.
                            for (int i = 0; i < commentItems.size(); i++) {
                                if (commentItems.get(i).getCommentId().equals(commentId)) {
                                    commentItems.remove(i);
                                    break;
                                }
                            }
                            showList();
                            // The event carries the deleted id, the post id and the server's new
                            // total, so a receiver can update its count.
                            EventBusHolder.getEventBus().post(new CommentRemovedEvent(commentId, postId, "all_comment",
                                    data.getString("total_comment")));
                        }
                        // The server's "msg" is shown whether or not the delete succeeded.
                        connectionHelper.showMessage(data.getString("msg"));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                }
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                // After a network failure the comment stays in the list, and only a retry message
                // shows.
                connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
            }
        });
    }
}
