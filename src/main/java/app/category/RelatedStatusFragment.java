/*
 * Shows a paged list of statuses related to one post and category, and can open a status detail
 * screen or search results from it. onCreateView reads the arguments, registers with the event bus
 * and calls loadRelatedStatuses. That method picks the user id ("0" for guests) and calls
 * requestRelatedStatuses, and the endless scroll listener reaches the same path after a one-second
 * delay. statusList, statusAdapter, page and allLoaded are shared across calls, and a null
 * statusAdapter marks the first request. Event bus subscribers update matching rows in place when
 * views, likes or favourites change elsewhere.
 */
package app.category;

import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.google.gson.JsonObject;
import app.adapter.HomeStatusAdapter;
import app.listener.ItemClickListener;
import app.model.StatusItem;

import com.google.android.material.textview.MaterialTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.StatusUpdateEvent;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.NotifyEvent;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.EndlessScrollListener;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedStatusFragment extends Fragment {

    /**
     * Holds a method reference to openStatusDetail. It is handed to both the adapter and
     * ConnectionHelper, so row taps open the detail screen.
     */
    private ItemClickListener fragmentNavigator;
    private ConnectionHelper connectionHelper;
    private RecyclerView recyclerView;
    private LayoutAnimationController layoutAnimation;
    /**
     * Set to true once a later page comes back empty. Nothing here sets it back to false, so from
     * then on scrolling only hides the loading row.
     */
    private Boolean allLoaded = false;
    private int page = 1;
    private ProgressBar progressBar;
    private MaterialTextView noDataView;
    private List<StatusItem> statusList;
    private HomeStatusAdapter statusAdapter;
    /**
     * Filled from the fragment arguments. typeLayout is sent as "filter_value", and type is passed
     * to the adapter.
     */
    private String typeLayout, type, postId, catId;

    // Pops every entry currently on the back stack
    private void clearBackStack() {
        // popBackStack() only queues a pop, so the count read in the loop condition does not drop
        // during the loop. One pop is queued per entry that existed when the loop started.
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    private void loadRelatedStatuses() {
        if (getActivity() != null) {
            if (connectionHelper.isConnected()) {
                if (connectionHelper.isLoggedIn()) {
                    requestRelatedStatuses(connectionHelper.getUserId(), postId, catId, typeLayout);
                } else {
                    // Guests request the list with user id "0", and the rest of the request is the
                    // same.
                    requestRelatedStatuses("0", postId, catId, typeLayout);
                }
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    /**
     * Packs id, type, status type and position into the detail fragment's arguments. The title and
     * layout values are not put into the bundle.
     */
    private void openStatusDetail(int position, String title, String type, String statusType, String id, String layout) {
        Fragment fragment = new StatusDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("status_type", statusType);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        // add(), rather than replace(), keeps this fragment and its loaded list beneath the detail
        // screen, so Back returns to the list as it was.
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        // The title is both the tag and the back stack entry's name.
        ft.add(R.id.frameLayout_main, fragment, title);
        ft.addToBackStack(title);
        ft.commit();
    }

    /**
     * Each call fetches one page. The first call resets the list and shows the spinner, and every
     * later call asks for the next page.
     */
    private void requestRelatedStatuses(String userId, String postId, String catId, String filterValue) {
        if (getActivity() != null) {
            // Only the first page shows the full-screen progress and starts from an empty list
            if (statusAdapter == null) {
                statusList.clear();
                progressBar.setVisibility(View.VISIBLE);
            } else {
                page++;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            JsonObject parameter = (JsonObject) new com.google.gson.Gson().toJsonTree(new RequestSigner(getActivity()));
            parameter.addProperty("method_name", "related_status");
            parameter.addProperty("post_id", postId);
            parameter.addProperty("cat_id", catId);
            parameter.addProperty("user_id", userId);
            // page starts at 1 and is raised above before each later request.
            parameter.addProperty("page", page);
            parameter.addProperty("filter_value", filterValue);
            // The language ids come from ConnectionHelper, so the server can filter the results by
            // language.
            parameter.addProperty("lang_ids", connectionHelper.getLanguageIds());
            params.put("data", RequestSigner.base64Encode(parameter.toString()));

            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            if (jsonObject.has(ApiConfig.ERROR_KEY)) {
                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");
                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                // For a non-error response, "data" must be a JSON array. If it is
                                // an object or missing, a JSONException sends control to the
                                // failure message.
                                JSONArray jsonArrayData = jsonObject.getJSONArray(ApiConfig.DATA_KEY);
                                for (int j = 0; j < jsonArrayData.length(); j++) {
                                    JSONObject jsonObjData = jsonArrayData.getJSONObject(j);
                                    // Every key below is required. A missing key throws partway
                                    // through the page, and the items added before it stay in
                                    // statusList, while later items on that page are skipped.
                                    String id = jsonObjData.getString("id");
                                    String statusType = jsonObjData.getString("status_type");
                                    String statusTitle = jsonObjData.getString("status_title");
                                    String layout = jsonObjData.getString("status_layout");
                                    String thumbnailB = jsonObjData.getString("status_thumbnail_b");
                                    String thumbnailS = jsonObjData.getString("status_thumbnail_s");
                                    String totalLikes = jsonObjData.getString("total_likes");
                                    String totalViewer = jsonObjData.getString("total_viewer");
                                    String catName = jsonObjData.getString("category_name");
                                    String alreadyLike = jsonObjData.getString("already_like");
                                    String bgColor = jsonObjData.getString("quote_bg");
                                    String fontStyle = jsonObjData.getString("quote_font");
                                    String isFavourite = jsonObjData.getString("is_favourite");
                                    // The first constructor argument and the last two are passed
                                    // as empty strings.
                                    statusList.add(new StatusItem("", id, statusType, statusTitle, layout, thumbnailB, thumbnailS, totalViewer, totalLikes, alreadyLike, catName, bgColor, fontStyle, isFavourite, "", ""));
                                }
                                // End of data is only detected on later pages. An empty first page
                                // instead reaches the statusAdapter == null branch below and shows
                                // noDataView.
                                if (jsonArrayData.length() == 0 && statusAdapter != null) {
                                    allLoaded = true;
                                    statusAdapter.hideLoading();
                                }

                                // The first page with items creates the adapter and plays the
                                // fall-down layout animation. Later pages are appended to the same
                                // statusList, and only notifyDataSetChanged() is called on the existing adapter.
                                if (statusAdapter == null) {
                                    // With no items, statusAdapter stays null, so the next
                                    // scroll-triggered call is treated as a first request again.
                                    if (statusList.size() == 0) {
                                        noDataView.setVisibility(View.VISIBLE);
                                    } else {
                                        noDataView.setVisibility(View.GONE);
                                        statusAdapter = new HomeStatusAdapter(getActivity(), statusList, fragmentNavigator, type);
                                        recyclerView.setAdapter(statusAdapter);
                                        recyclerView.setLayoutAnimation(layoutAnimation);
                                    }
                                } else {
                                    statusAdapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // The spinner is hidden after every success callback, including error payloads
                    // and parse failures.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // A failed request does not set allLoaded. page has already advanced, so the
                    // next scroll asks for the following page.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    @Subscribe
    public void getMessage(StatusUpdateEvent event) {
        // Events that arrive before the first page has built the adapter are ignored.
        if (statusAdapter != null) {
            for (int i = 0; i < statusList.size(); i++) {
                // A row matches only when both its id and its status type match the event.
                // The same id can therefore appear under different status types without clashing.
                if (statusList.get(i).getId().equals(event.getId()) && statusList.get(i).getStatusType().equals(event.getStatusType())) {
                    // Any action other than "view", "all" or "like" leaves the row's data
                    // unchanged.
                    switch (event.getAction()) {
                        case "view":
                            statusList.get(i).setViewCount(event.getViewCount());
                            break;

                        // "all" refreshes the view count as well as the like state
                        case "all":
                            statusList.get(i).setViewCount(event.getViewCount());
                            statusList.get(i).setLikeCount(event.getLikeCount());
                            statusList.get(i).setLiked(event.getLiked());
                            break;

                        case "like":
                            statusList.get(i).setLikeCount(event.getLikeCount());
                            statusList.get(i).setLiked(event.getLiked());
                            break;
                    }
                    // notifyItemChanged(i) is called for every matching row, even when the action is none of the
                    // three cases and no field has changed.
                    statusAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Subscribe
    public void getNotify(NotifyEvent event) {
        // Walks the whole list, so every row matching both id and status type takes the new
        // favourite value.
        for (int i = 0; i < statusList.size(); i++) {
            // Every row whose id and status type match gets the new favourite flag, and
            // notifyItemChanged(i) is called for it.
            if (statusList.get(i).getId().equals(event.getId()) && statusList.get(i).getStatusType().equals(event.getStatusType())) {
                statusList.get(i).setFavourite(event.getFavourite());
                statusAdapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the register call in onCreateView, so no events reach this fragment once its
        // view is gone.
        EventBusHolder.getEventBus().unregister(this);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.portrait_fragment, container, false);
        // Registration happens each time the view is created and is undone in onDestroyView. These two calls
        // must stay paired, or the fragment is registered twice or keeps receiving events after it
        // is gone.
        EventBusHolder.getEventBus().register(this);
        MainActivity.toolbar.setTitle(getResources().getString(R.string.related_status));
        // A fresh list is created each time the view is built. The adapter field is not reset
        // here.
        statusList = new ArrayList<>();

        fragmentNavigator = this::openStatusDetail;
        connectionHelper = new ConnectionHelper(getActivity(), fragmentNavigator);

        // getArguments() must be non-null and should carry these four keys. Missing keys yield
        // null strings that are sent as they are.
        type = getArguments().getString("type");
        postId = getArguments().getString("post_id");
        catId = getArguments().getString("cat_id");
        typeLayout = getArguments().getString("typeLayout");

        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        progressBar = view.findViewById(R.id.progressbar_portrait_fragment);
        noDataView = view.findViewById(R.id.textView_portrait_fragment);
        recyclerView = view.findViewById(R.id.recyclerView_portrait_fragment);

        LinearLayoutManager manager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(manager);
        recyclerView.setHasFixedSize(true);
        // EndlessScrollListener calls onLoadMore as the user nears the end of the list. The page
        // number it passes is ignored in favour of this fragment's own page counter.
        recyclerView.addOnScrollListener(new EndlessScrollListener(manager) {
            @Override
            public void onLoadMore(int pageNumber, int totalItemsCount) {
                // Fetch the next page after a short delay until the server returns no more items
                if (!allLoaded) {
                    // The Handler is bound to the thread running onLoadMore, and it delays the
                    // fetch by 1000 ms.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadRelatedStatuses();
                        }
                    }, 1000);
                } else {
                    // Removes the adapter's loading row once every page has been received.
                    statusAdapter.hideLoading();
                }
            }
        });

        // Starts the first request as soon as the view has been built.
        loadRelatedStatuses();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Replaces any existing items with the search menu.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Returning true means typing alone triggers nothing; only a submitted query acts.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (connectionHelper.isConnected()) {
                    // The back stack is emptied and this fragment is replaced without
                    // addToBackStack. Back from the results therefore does not return here.
                    clearBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("search_menu", query);
                    // The results screen is always opened with the "Landscape" layout value,
                    // whatever this fragment's own typeLayout is.
                    bundle.putString("typeLayout", "Landscape");
                    fragment.setArguments(bundle);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout_main, fragment, query);
                    transaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                // Returning false leaves the SearchView's default submit handling to run after
                // this listener.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
}
