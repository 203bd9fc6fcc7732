/*
 * Lists the statuses uploaded by one user, given by the id argument, and loads more pages as the
 * list is scrolled to its end. onCreateView reads the arguments, wires the list and an endless
 * scroll listener, and calls loadStatuses, which checks connectivity before fetchStatuses posts a
 * signed paged request. The adapter field doubles as the first-load flag, page holds the number to
 * send, and hasReachedEnd stops paging once a later page comes back empty. StatusUpdateEvent posts
 * update like and view counts of listed items in place, and a tap opens the status detail above
 * this screen.
 */
package app.category;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.HomeStatusAdapter;
import app.model.StatusItem;
import app.listener.ItemClickListener;

import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.EndlessScrollListener;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.StatusUpdateEvent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MyUploadFragment extends Fragment {

    private RecyclerView recyclerView;
    private HomeStatusAdapter adapter;
    /**
     * Filled by fetchStatuses and handed to the adapter. Later pages are appended to this same
     * list, so the adapter must be notified after each change.
     */
    private List<StatusItem> items;
    private ConnectionHelper connectionHelper;
    private MaterialTextView emptyText;
    /**
     * Set once a later page comes back empty. Nothing in this class clears it, so paging stays
     * stopped for this fragment instance.
     */
    private Boolean hasReachedEnd = false;
    private LayoutAnimationController layoutAnimation;
    /**
     * The page number sent with the next request. It stays at 1 for the first load and is raised
     * before each later one, so the second request sends 2.
     */
    private int page = 1;
    /**
     * Taken from the typeLayout argument and sent to the server as filter_value.
     */
    private String layoutType;
    private ProgressBar progressBar;
    private ItemClickListener itemClickListener;
    private String userId;

    /**
     * A null adapter marks the first load, which clears the list and shows the spinner. Later
     * pages raise the page and append without the spinner.
     */
    private void fetchStatuses(String id, String filterValue) {
        if (getActivity() != null) {
            if (adapter == null) {
                items.clear();
                progressBar.setVisibility(View.VISIBLE);
            } else {
                page++;
            }

            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "user_status_list");
            jsParams.addProperty("user_id", id);

            // login_user is "true" only when a user is logged in and the requested id is that
            // user's own id. Viewing another user's uploads sends "false".
            if (connectionHelper.isLoggedIn() && id.equals(connectionHelper.getUserId())) {
                jsParams.addProperty("login_user", "true");
            } else {
                jsParams.addProperty("login_user", "false");
            }

            // The page field is incremented above before each later request.
            jsParams.addProperty("page", page);
            jsParams.addProperty("filter_value", filterValue);
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));

            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String responseString = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            if (jsonObject.has(ApiConfig.ERROR_KEY)) {
                                String errorCode = jsonObject.getString("status");
                                String errorMsg = jsonObject.getString("message");
                                if (errorCode.equals("-2")) {
                                    connectionHelper.showSessionMessage(errorMsg);
                                } else {
                                    connectionHelper.showMessage(errorMsg);
                                }
                            } else {
                                JSONArray jsonArray = jsonObject.getJSONArray(ApiConfig.DATA_KEY);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject statusObject = jsonArray.getJSONObject(i);
                                    // Every listed key must be present. A missing one throws
                                    // JSONException, the catch shows the retry message, and the
                                    // items parsed before it stay in the list.
                                    final String statusId = statusObject.getString("id");
                                    final String statusType = statusObject.getString("status_type");
                                    final String title = statusObject.getString("status_title");
                                    final String statusLayout = statusObject.getString("status_layout");
                                    final String thumbnailB = statusObject.getString("status_thumbnail_b");
                                    final String thumbnailS = statusObject.getString("status_thumbnail_s");
                                    final String likesCount = statusObject.getString("total_likes");
                                    final String viewCount = statusObject.getString("total_viewer");
                                    final String categoryName = statusObject.getString("category_name");
                                    final String alreadyLike = statusObject.getString("already_like");
                                    final String quoteBg = statusObject.getString("quote_bg");
                                    final String quoteFont = statusObject.getString("quote_font");
                                    final String isReviewed = statusObject.getString("is_reviewed");

                                    // Fields that this reply does not provide are passed as empty
                                    // strings.
                                    items.add(new StatusItem(
                                            "", statusId, statusType, title, statusLayout, thumbnailB, thumbnailS,
                                            viewCount, likesCount, alreadyLike, categoryName,
                                            quoteBg, quoteFont, "", isReviewed,""
                                    ));
                                }
                                // An empty later page hides the footer loader and stops paging. An
                                // empty first page does not set hasReachedEnd, because adapter is
                                // still null at that point.
                                if (jsonArray.length() == 0 && adapter != null) {
                                    adapter.hideLoading();
                                    hasReachedEnd = true;
                                }

                                if (adapter == null) {
                                    // With no items the adapter stays null, so the next call is
                                    // again treated as a first load and sends page 1.
                                    if (items.size() == 0) {
                                        emptyText.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyText.setVisibility(View.GONE);
                                        // From here on adapter is non-null, so later calls append
                                        // and raise page. The layout animation is set only for
                                        // this first fill.
                                        adapter = new HomeStatusAdapter(getActivity(), items, id, "my_video", itemClickListener);
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutAnimation(layoutAnimation);
                                    }
                                } else {
                                    // Later pages were appended to the same items list, so a full
                                    // refresh shows them.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * Entry point for both the first load and each further page. Offline, it hides the whole list
     * and shows a connection message instead of sending a request.
     */
    private void loadStatuses() {
        if (getActivity() != null) {
            if (connectionHelper.isConnected()) {
                fetchStatuses(userId, layoutType);
            } else {
                recyclerView.setVisibility(View.GONE);
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    /**
     * The detail is added over the activity container and pushed on the back stack under title.
     * Back returns here with the loaded pages still in place.
     */
    private void openStatusDetail(int position, String title, String type, String statusType, String id, String layout) {
        Bundle bundle = new Bundle();
        Fragment fragment = new StatusDetailFragment();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("status_type", statusType);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout_main, fragment, title);
        transaction.addToBackStack(title);
        transaction.commit();
    }

    @Subscribe
    public void getMessage(StatusUpdateEvent statusEvent) {
        // Events are ignored until the first page has built the adapter. Every item whose id and
        // status type both match is updated and redrawn, so duplicates in the list are updated
        // too. The action decides which counts change. Example: "like" sets the like count and
        // liked flag but keeps the view count.
        if (adapter != null) {
            for (int i = 0; i < items.size(); ++i) {
                if (items.get(i).getId()
                        .equals(statusEvent.getId()) && items.get(i)
                        .getStatusType().equals(statusEvent.getStatusType())) {
                    switch (statusEvent.getAction()) {

                        case "all":
                            items.get(i).setViewCount(statusEvent.getViewCount());
                            // "all" also updates the like fields
                        case "like":
                            items.get(i).setLikeCount(statusEvent.getLikeCount());
                            items.get(i).setLiked(statusEvent.getLiked());
                            break;
                        // "view" updates only the view count.
                        case "view":
                            items.get(i).setViewCount(statusEvent.getViewCount());
                            break;
                    }
                    // Runs for each match even when the action fits no case, which redraws the
                    // item unchanged.
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = LayoutInflater.from(getActivity()).inflate(R.layout.my_upload_fragment, container, false);

        EventBusHolder.getEventBus().register(this);

        itemClickListener = (position, title, type, statusType, id, layout) -> {
            openStatusDetail(position, title, type, statusType, id, layout);
        };

        connectionHelper = new ConnectionHelper(getActivity(), itemClickListener);

        items = new ArrayList<>();
        // getArguments must be non-null and carry typeLayout and id, because both feed every
        // request.
        layoutType = getArguments().getString("typeLayout");
        userId = getArguments().getString("id");

        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(),
                R.anim.layout_animation_fall_down);

        progressBar = view.findViewById(R.id.progressbar_myUpload_fragment);
        emptyText = view.findViewById(R.id.textView_myUpload_fragment);
        recyclerView = view.findViewById(R.id.recyclerView_myUpload_fragment);

        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getContext());
        recyclerView.setLayoutManager(linearLayoutManager);

        // Paging state lives in this fragment. Each onLoadMore leads to fetchStatuses, which
        // raises page itself.
        recyclerView.addOnScrollListener(new EndlessScrollListener(linearLayoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                if (!hasReachedEnd) {
                    // Waits one second, then fetches the next page. Handler() posts on the main
                    // thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadStatuses();
                        }
                    }, 1000);
                } else {
                    // hasReachedEnd is only set while an adapter exists, so adapter is non-null
                    // here.
                    adapter.hideLoading();
                }
            }
        });

        // First load: adapter is still null, so the list is cleared, the spinner shows and page 1
        // is requested.
        loadStatuses();
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().unregister(this);
    }
}
