/*
 * Shows the logged-in user's favourite statuses in a two-column grid and loads them page by page
 * from the remote API. onCreateView wires the views and calls loadFavourites, which checks
 * connectivity and login before requestFavourites posts a base64-encoded JSON request. The
 * response handler appends items to favouriteItems and then either creates the adapter on the
 * first non-empty page or refreshes the existing one. Whether the adapter exists decides if a call
 * is a first load or a later page, and an empty later page sets endReached so scrolling stops
 * asking for more. Event-bus notices patch favourite flags in place, the floating button swaps in
 * a landscape list, and a search submit replaces the screen with results.
 */
package app.category;

import android.annotation.SuppressLint;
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
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.gson.Gson;
import com.google.gson.JsonObject;

import app.adapter.FavouritesAdapter;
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
import com.zenlemex.status2021.util.EndlessScrollListener;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.NotifyEvent;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.ConnectionHelper;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FavouritesFragment extends Fragment {
    /**
     * Created in onCreateView and used for the connectivity and login checks, the user id, and
     * every toast or dialog shown here.
     */
    private ConnectionHelper connectionHelper;
    /**
     * The same list object is handed to the FavouritesAdapter constructor, so later pages are
     * shown by appending here and calling notifyDataSetChanged rather than by building a new
     * adapter.
     */
    private List<StatusItem> favouriteItems;
    /**
     * Read from the "typeLayout" argument and sent unchanged as filter_value on every page
     * request.
     */
    private String filterValue;
    private FloatingActionButton fab;
    /**
     * Set to true only when a later page comes back with no items, and never reset in this class.
     */
    private Boolean endReached = false;
    /**
     * One-based page number sent to the API; e.g. the first request sends 1, and once the adapter
     * exists each later request increments it first, sending 2, then 3.
     */
    private int page = 1;
    private RecyclerView recyclerView;
    /**
     * Stays null until the first non-empty page arrives; requestFavourites and the response
     * handler both branch on this null to tell a first load from a later page.
     */
    private FavouritesAdapter adapter;
    private ProgressBar progressBar;
    private MaterialTextView emptyText;
    private ItemClickListener itemClickListener;
    private LayoutAnimationController layoutAnimation;

    /**
     * Used before search results replace the container; popBackStackImmediate pops each entry
     * synchronously instead of queueing it.
     */
    private void clearBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Shared entry point for the first load and for scroll-triggered pages; the activity check
     * skips the work when the fragment is detached, e.g. when the delayed scroll runnable fires
     * after the user has left.
     */
    private void loadFavourites() {
        if (getActivity() != null) {
            if (connectionHelper.isConnected()) {
                if (connectionHelper.isLoggedIn()) {
                    requestFavourites(connectionHelper.getUserId());
                } else {
                    progressBar.setVisibility(View.GONE);
                    connectionHelper.showMessage(getResources().getString(R.string.you_have_not_login));
                }
            } else {
                // Offline, nothing is requested and the page counter stays.
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    private void requestFavourites(String userId) {
        if (getActivity() != null) {
            // First load: stale items are dropped and the spinner shown. If that first page is
            // empty the adapter stays null, so a later call clears the list again and resends page
            // 1.
            if (adapter == null) {
                favouriteItems.clear();
                progressBar.setVisibility(View.VISIBLE);
            } else {
                page++;
            }

            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();

            // The RequestSigner's fields are turned into a Gson tree, the call parameters are
            // added to it, and the whole JSON text is base64-encoded under the single "data" form
            // field.
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "get_favourite_status");
            jsParams.addProperty("user_id", userId);
            jsParams.addProperty("filter_value", filterValue);
            jsParams.addProperty("page", page);
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // The handler can run after the fragment is detached, and getResources and the
                    // views need an attached activity.
                    if (getActivity() != null) {
                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // An error reply must carry both "status" and "message"; if either is
                            // missing, getString throws and the catch below shows the generic
                            // failure toast.
                            if (jsonObject.has(ApiConfig.ERROR_KEY)) {
                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");
                                // Status "-2" is shown as a dialog, and any other error as a
                                // toast.
                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                // Each element needs all seven fields, or getString throws; items
                                // already appended earlier in the loop stay in the list.
                                JSONArray jsonArray = jsonObject.getJSONArray(ApiConfig.DATA_KEY);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject statusObject = jsonArray.getJSONObject(i);
                                    String id = statusObject.getString("id");
                                    String statusType = statusObject.getString("status_type");
                                    String statusTitle = statusObject.getString("status_title");
                                    String statusLayout = statusObject.getString("status_layout");
                                    String statusThumbnailB = statusObject.getString("status_thumbnail_b");
                                    String statusThumbnailS = statusObject.getString("status_thumbnail_s");
                                    String isFavourite = statusObject.getString("is_favourite");

                                    // Only the id, type, title, layout, both thumbnails and the
                                    // favourite flag come from the response; every other
                                    // constructor argument is an empty string.
                                    favouriteItems.add(new StatusItem("", id, statusType, statusTitle, statusLayout, statusThumbnailB, statusThumbnailS, "", "", "", "", "", "", isFavourite, "", ""));
                                }
                                // Only a later page can mark the end; an empty first page, with no
                                // adapter yet, leads to the empty-state text instead.
                                if (jsonArray.length() == 0 && adapter != null) {
                                    endReached = true;
                                    adapter.hideLoading();
                                }
                                if (adapter == null) {
                                    if (favouriteItems.size() == 0) {
                                        emptyText.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyText.setVisibility(View.GONE);
                                        // The "favorites" string is passed to the adapter as-is.
                                        adapter = new FavouritesAdapter(getActivity(), favouriteItems, itemClickListener, "favorites");
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutAnimation(layoutAnimation);
                                    }
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Runs even when the activity is gone, so the spinner is hidden on every
                    // successful response.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Hides the spinner for both first and later loads before reporting the
                    // failure.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Adds the detail screen on top of this one rather than replacing it, so a back press returns
     * to the list. The tag serves as both the fragment tag and the back-stack name.
     */
    private void openStatusDetail(int position, String tag, String type, String statusType, String id, String layout) {
        Fragment fragment = new StatusDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("status_type", statusType);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.add(R.id.frameLayout_main, fragment, tag);
        transaction.addToBackStack(tag);
        transaction.commit();
    }

    /**
     * Replaces this screen with a FavoritesFragment whose typeLayout is "Landscape", without
     * adding a back-stack entry; commitAllowingStateLoss lets the commit go through even after the
     * activity state is saved.
     */
    private void openLandscapeList(View v) {
        Fragment fragment = new FavoritesFragment();
        Bundle bundle = new Bundle();
        bundle.putString("typeLayout", "Landscape");
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_main, fragment, getResources().getString(R.string.favorites));
        transaction.commitAllowingStateLoss();
    }

    // Updates the favourite flag of the matching item when a notify event arrives.
    @Subscribe
    public void getNotify(NotifyEvent notifyEvent) {
        // Only runs once the adapter exists; an entry must match on both id and status type, and
        // every matching entry is updated and redrawn, not only the first.
        if (adapter != null) {
            for (int i = 0; i < favouriteItems.size(); i++) {
                if (favouriteItems.get(i).getId().equals(notifyEvent.getId()) && favouriteItems.get(i).getStatusType().equals(notifyEvent.getStatusType())) {
                    favouriteItems.get(i).setFavourite(notifyEvent.getFavourite());
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Removes items left by other screens before inflating the search menu, so only the search
        // action shows.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.ic_searchView);

        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                // Returning true consumes each keystroke; nothing is filtered while typing.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (connectionHelper.isConnected()) {
                    // Pops pending detail screens first so the results replace the container with
                    // a shorter back stack under them.
                    clearBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("search_menu", query);
                    bundle.putString("typeLayout", "Landscape");
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout_main, fragment, query);
                    transaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                // Returning false leaves the submit to SearchView's own default handling as well.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.sub_cat_fragment, container, false);
        // MainActivity.toolbar is reached through a static field, so MainActivity must have set it
        // before this view is created.
        MainActivity.toolbar.setTitle(getResources().getString(R.string.favorites));
        // Register to receive favourite change events.
        EventBusHolder.getEventBus().register(this);

        favouriteItems = new ArrayList<>();
        // getArguments() must not be null here, or this line throws before any loading starts.
        filterValue = getArguments().getString("typeLayout");
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        // Item taps from the adapter and from ConnectionHelper both end in openStatusDetail.
        itemClickListener = (position, tag, type, statusType, id, layout) -> openStatusDetail(position, tag, type, statusType, id, layout);
        connectionHelper = new ConnectionHelper(getActivity(), itemClickListener);

        fab = root.findViewById(R.id.fab_sub_category);
        progressBar = root.findViewById(R.id.progressbar_sub_category);
        emptyText = root.findViewById(R.id.textView_sub_category);
        recyclerView = root.findViewById(R.id.recyclerView_sub_category);

        // Two spans per row; the lookup below widens the full-row view types to both spans.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Only asked for positions of laid-out items, and items appear only after the
                // adapter has been attached.
                int viewType = adapter.getItemViewType(position);
                // Landscape items and the footer take the whole row.
                switch (viewType) {
                    case FavouritesAdapter.VIEW_LANDSCAPE:
                    case FavouritesAdapter.VIEW_FOOTER:
                        return 2;
                    default:
                        return 1;
                }
            }
        });
        recyclerView.setLayoutManager(gridLayoutManager);
        // EndlessScrollListener decides when the end of the grid is near; its currentPage argument
        // is ignored in favour of this fragment's own page field.
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // The next page is requested 1000 ms after the scroll triggers. page is only
                // incremented when that request is sent.
                if (!endReached) {
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadFavourites();
                        }
                    }, 1000);
                } else {
                    // Past the last page the loading footer is hidden again instead of starting
                    // another request.
                    adapter.hideLoading();
                }
            }
        });

        fab.setImageDrawable(getResources().getDrawable(R.drawable.landscape_ic));
        fab.setOnClickListener(v -> openLandscapeList(v));

        // Starts the first page as soon as the view is built.
        loadFavourites();

        // Without this flag onCreateOptionsMenu is never called and the search action does not
        // appear.
        setHasOptionsMenu(true);
        return root;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Pairs with the registration in onCreateView, so no events reach this fragment after its
        // views are gone.
        EventBusHolder.getEventBus().unregister(this);
    }
}
