/*
 * Shows the signed-in user's favourite statuses as a paged list fetched from the app's API.
 * onCreateView wires the views and the ConnectionHelper, then starts the first load.
 * loadFavourites checks connectivity and login before requestFavourites posts the current page.
 * Each reply is appended to the shared statusList, and the adapter is built the first time a
 * non-empty page arrives. Later scroll-triggered pages only bump pageNumber and notify the
 * adapter, until an empty page sets endReached. While the view exists, EventBus handlers patch
 * counts and favourite flags on matching rows, and the search menu swaps in a results screen.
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

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.adapter.HomeStatusAdapter;
import app.listener.ItemClickListener;
import app.model.StatusItem;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.EndlessScrollListener;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.NotifyEvent;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.StatusUpdateEvent;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * statusAdapter being null is the marker that no non-empty page has been shown yet;
 * requestFavourites, the event handlers and the scroll listener all branch on it.
 */
public class FavoritesFragment extends Fragment {

    /**
     * Set only when a page after the adapter exists comes back empty; from then on the scroll
     * listener stops scheduling loads and just hides the adapter's loading row.
     */
    private Boolean endReached = false;
    /**
     * Sent as "page"; the first request sends 1 and each scroll-triggered load increments it
     * before reloading, so the second request sends 2.
     */
    private int pageNumber = 1;

    private ItemClickListener itemClickListener;
    private LayoutAnimationController layoutAnimation;
    private HomeStatusAdapter statusAdapter;
    /**
     * The adapter is built over this same list object, so items appended by later pages show up
     * after notifyDataSetChanged without handing the adapter a new list; onCreateView replaces it
     * with a fresh empty list.
     */
    private List<StatusItem> statusList;
    private ConnectionHelper connectionHelper;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MaterialTextView emptyTextView;
    private FloatingActionButton fab;
    /**
     * Read from the "typeLayout" argument and sent as "filter_value" in every request.
     */
    private String layoutType;

    /**
     * Called from search submit just before the main frame's fragment is replaced; pops
     * synchronously and re-reads the entry count on each pass of the loop.
     */
    private void clearBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Gate for every page load, first and later: with no activity nothing happens, offline only
     * shows a message and leaves the progress bar as it is, logged out hides the bar and shows the
     * login message. Only the connected, logged-in case reaches requestFavourites, with the user
     * id taken from ConnectionHelper.
     */
    private void loadFavourites() {
        if (getActivity() != null) {
            if (connectionHelper.isConnected()) {
                if (connectionHelper.isLoggedIn()) {
                    requestFavourites(connectionHelper.getUserId());
                } else {
                    progressBar.setVisibility(View.GONE);
                    connectionHelper.showMessage(this.getResources().getString(R.string.you_have_not_login));
                }
            } else {
                connectionHelper.showMessage(this.getResources().getString(R.string.internet_connection));
            }
        }
    }

    private void requestFavourites(String userId) {
        if (getActivity() != null) {

            // the first page shows the full-screen progress bar
            if (statusAdapter == null) {
                statusList.clear();
                progressBar.setVisibility(View.VISIBLE);
            }

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();

            // Gson serialises the RequestSigner's fields into the base object, the method name,
            // user, filter and page are added beside them, and the whole JSON text is
            // base64-encoded into the single "data" form field.
            JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));

            jsonObject.addProperty("method_name", "get_favourite_status");
            jsonObject.addProperty("user_id", userId);
            jsonObject.addProperty("filter_value", layoutType);
            jsonObject.addProperty("page", pageNumber);

            params.put("data", RequestSigner.base64Encode(jsonObject.toString()));


            // The callbacks run after the request completes, so each one checks getActivity()
            // before using resources or the helper.
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                    if (getActivity() != null) {
                        String result = new String(responseBody);

                        try {
                            JSONObject mainJson = new JSONObject(result);
                            // A reply carrying the error key adds nothing to the list and only
                            // shows its message; a "status" of "-2" goes to showSessionMessage
                            // instead of showMessage.
                            if (mainJson.has(ApiConfig.ERROR_KEY)) {
                                String status = mainJson.getString("status");
                                String message = mainJson.getString("message");

                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                JSONArray jsonArray = mainJson.getJSONArray(ApiConfig.DATA_KEY);
                                for (int i = 0; i < jsonArray.length(); i++) {

                                    // Every field is read with getString, so a single missing key
                                    // throws JSONException. The rest of the page is then skipped,
                                    // items already added stay in the list, and the retry message
                                    // is shown.
                                    JSONObject statusObject = jsonArray.getJSONObject(i);
                                    String id = statusObject.getString("id");
                                    String type = statusObject.getString("status_type");
                                    String title = statusObject.getString("status_title");
                                    String layout = statusObject.getString("status_layout");
                                    String thumbB = statusObject.getString("status_thumbnail_b");
                                    String thumbS = statusObject.getString("status_thumbnail_s");
                                    String likes = statusObject.getString("total_likes");
                                    String views = statusObject.getString("total_viewer");
                                    String catName = statusObject.getString("category_name");
                                    String isLike = statusObject.getString("already_like");
                                    String quoteBg = statusObject.getString("quote_bg");
                                    String quoteFont = statusObject.getString("quote_font");
                                    String isFav = statusObject.getString("is_favourite");

                                    // The first constructor argument and the last two are passed
                                    // as empty strings.
                                    statusList.add(new StatusItem("", id, type,
                                            title, layout, thumbB,
                                            thumbS, views, likes, isLike,
                                            catName, quoteBg, quoteFont, isFav,
                                            "", ""));

                                }

                                // an empty page means there is nothing more to load
                                if (jsonArray.length() == 0) {
                                    // An empty first page leaves statusAdapter null, so endReached
                                    // stays false and the empty text is shown instead.
                                    if (statusAdapter != null) {
                                        endReached = true;
                                        statusAdapter.hideLoading();
                                    }
                                }

                                // Example: a first page of 3 items creates the adapter over a
                                // 3-item list and starts the fall-down animation. A second page of
                                // 2 makes the list 5 and only triggers notifyDataSetChanged. A
                                // first page of 0 shows the empty text and creates no adapter.
                                if (statusAdapter == null) {
                                    if (statusList.size() == 0) {
                                        emptyTextView.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyTextView.setVisibility(View.GONE);
                                        statusAdapter = new HomeStatusAdapter(getActivity(), statusList, itemClickListener, "favorites");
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

                    // Runs whether or not the reply parsed and even when getActivity() returned null.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Hides the bar before the activity check, as on the success path.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });

        }
    }

    /**
     * Adds the detail fragment on top of this list rather than replacing it, under the click's
     * tag, and pushes a back-stack entry with the same tag, so Back removes the detail screen and
     * this list is still beneath it.
     */
    private void openStatusDetail(int position, String tag, String type, String statusType, String id, String layout) {
        Fragment newFragment = new StatusDetailFragment();
        Bundle args = new Bundle();
        // The detail screen reads these four keys; the layout from the click is not passed on.
        args.putString("id", id);
        args.putString("type", type);
        args.putString("status_type", statusType);
        args.putInt("position", position);
        newFragment.setArguments(args);
        FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout_main, newFragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Replaces this screen with a FavouritesFragment whose "typeLayout" is "Portrait", tagged with
     * the favourites title string. No back-stack entry is added, and commitAllowingStateLoss lets
     * the commit go through even after the activity's state has been saved.
     */
    private void openPortraitLayout(View view) {
        Fragment fragment = new FavouritesFragment();
        Bundle args = new Bundle();
        args.putString("typeLayout", "Portrait");
        fragment.setArguments(args);
        FragmentTransaction transaction = this.getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_main, fragment, this.getResources().getString(R.string.favorites));
        transaction.commitAllowingStateLoss();
    }

    @org.greenrobot.eventbus.Subscribe
    public void getMessage(StatusUpdateEvent event) {
        if (statusAdapter != null) {
            for (int i = 0; i < statusList.size(); i++) {
                if (statusList.get(i).getId().equals(event.getId()) && statusList.get(i).getStatusType().equals(event.getStatusType())) {
                    // An action other than these three changes no field, yet notifyItemChanged(i) is still called
                    // for the entry below.
                    switch (event.getAction()) {
                        case "all":
                            statusList.get(i).setViewCount(event.getViewCount());
                            // "all" also updates the like fields below
                        case "like":
                            statusList.get(i).setLikeCount(event.getLikeCount());
                            statusList.get(i).setLiked(event.getLiked());
                            break;
                        case "view":
                            statusList.get(i).setViewCount(event.getViewCount());
                            break;
                    }
                    statusAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    @org.greenrobot.eventbus.Subscribe
    public void getNotify(NotifyEvent notifyEvent) {
        if (statusAdapter != null) {
            for (int i = 0; i < statusList.size(); i++) {
                if (statusList.get(i).getId().equals(notifyEvent.getId()) && statusList.get(i).getStatusType().equals(notifyEvent.getStatusType())) {
                    statusList.get(i).setFavourite(notifyEvent.getFavourite());
                    statusAdapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater menuInflater) {
        // Clears items left by other screens before inflating, so only the search menu shows while
        // this fragment is active.
        menu.clear();
        menuInflater.inflate(R.menu.search_menu, menu);

        MenuItem searchItem = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Typing alone does nothing; only submitting a query acts.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                // Online, submit replaces the main frame with search results for the query, tagged
                // with the query text and asking for the "Landscape" layout; offline, only the
                // connection message appears. Returning false leaves the SearchView to run its own
                // default submit handling too.
                if (connectionHelper.isConnected()) {
                    clearBackStack();
                    Fragment newFragment = new SearchResultsFragment();

                    Bundle bundle = new Bundle();
                    bundle.putString("search_menu", query);
                    bundle.putString("typeLayout", "Landscape");
                    newFragment.setArguments(bundle);

                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout_main, newFragment, query);
                    transaction.commit();

                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }

                return false;
            }
        });

        super.onCreateOptionsMenu(menu, menuInflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(
                R.layout.sub_cat_fragment, container, false);

        MainActivity.toolbar.setTitle(getResources().getString(R.string.favorites));

        // Registered on every view creation; the matching unregister is in onDestroyView(), so both handlers
        // below can fire only between these two calls.
        EventBusHolder.getEventBus().register(this);

        statusList = new ArrayList<>();
        // The fragment must be created with an arguments bundle; getArguments() returning null
        // would throw here.
        layoutType = getArguments().getString("typeLayout");

        layoutAnimation = AnimationUtils.loadLayoutAnimation(
                getActivity(), R.anim.layout_animation_fall_down);

        // Each row click carries position, tag, types, id and layout into openStatusDetail; the
        // same listener is also handed to ConnectionHelper.
        itemClickListener = (position, tag, type, statusType, id, layout) -> openStatusDetail(position, tag, type, statusType, id, layout);

        connectionHelper = new ConnectionHelper(getActivity(), itemClickListener);

        fab = root.findViewById(R.id.fab_sub_category);
        progressBar = root.findViewById(R.id.progressbar_sub_category);
        emptyTextView = root.findViewById(R.id.textView_sub_category);
        recyclerView = root.findViewById(R.id.recyclerView_sub_category);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        // The page number passed in by the listener is ignored in favour of the fragment's own
        // counter. Each trigger waits one second on a main-thread Handler, then bumps pageNumber
        // and reloads. endReached can only be true once the adapter exists, so statusAdapter is
        // set in the else branch.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {

                if (!endReached) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            pageNumber++;
                            loadFavourites();
                        }
                    }, 1000);
                } else {
                    statusAdapter.hideLoading();
                }
            }
        });

        // The button shows the portrait icon and switches this list to its portrait variant.
        fab.setImageDrawable(getResources().getDrawable(R.drawable.portrait_ic));
        fab.setOnClickListener(v -> {
            openPortraitLayout(v);
        });

        // Starts the first load with pageNumber at its current value, before the options menu is
        // requested.
        loadFavourites();

        // Without this, onCreateOptionsMenu is not called for this fragment and the search menu
        // never appears.
        setHasOptionsMenu(true);

        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Paired with the register call in onCreateView, so the event handlers stop touching the
        // list and adapter once the view is gone.
        EventBusHolder.getEventBus().unregister(this);
    }
}
