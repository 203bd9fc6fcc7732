/*
 * Shows a two-column grid of portrait statuses fetched page by page from the API, with endless
 * scrolling, favourite updates over an event bus and a search box in the options menu.
 * onCreateView resets all state, registers on the event bus, builds the grid and scroll listener,
 * then calls loadStatuses, which picks the user id and hands off to fetchStatuses. fetchStatuses
 * posts a signed, base64-encoded request; the first non-empty reply creates the adapter over the
 * shared items list, and later replies append to that list and refresh it. The adapter field
 * doubles as the first-page flag, and noMoreData stops load-more requests once a later page comes
 * back empty. Tapping an item adds a detail fragment on top; submitting a search replaces the main
 * frame with results.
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
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.FavouritesAdapter;
import app.listener.ItemClickListener;
import app.model.StatusItem;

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
import com.zenlemex.status2021.util.NotifyEvent;
import com.zenlemex.status2021.util.RequestSigner;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PortraitStatusFragment extends Fragment {

    /**
     * Shared list that the adapter displays: replies append to it in place, and getNotify edits
     * its entries, so the adapter must be notified after each change.
     */
    private List<StatusItem> items;
    /**
     * Stays null until a first reply returns at least one item, and fetchStatuses reads null as a
     * request for the first page.
     */
    private FavouritesAdapter adapter;
    private LayoutAnimationController layoutAnimation;
    private ProgressBar progressBar;
    private MaterialTextView emptyText;
    /**
     * Built in onCreateView and given both to the adapter and to ConnectionHelper; each tap is
     * routed to openStatusDetail.
     */
    private ItemClickListener itemListener;

    private RecyclerView recyclerView;

    private ConnectionHelper connectionHelper;

    /**
     * Starts at 1 and is raised by one before each load-more request. Both it and noMoreData start
     * again, with a new adapter, when the view is built.
     */
    private int page = 1;
    /**
     * Set only when a later page (adapter already built) returns an empty array; after that
     * onLoadMore just hides the footer and sends no request.
     */
    private Boolean noMoreData = false;

    /**
     * Pops back-stack entries immediately, one per pass, and reads the entry count again on each
     * pass; called before search results replace the main frame.
     */
    private void clearBackStack() {
        for (int i = 0; i < getActivity()
                .getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Does nothing when getActivity() returns null. When offline it only shows a toast and sends no request.
     */
    private void loadStatuses() {
        if (getActivity() != null) {
            if (connectionHelper.isConnected()) {
                // Guests are sent as user "0"
                String userId = "0";
                if (connectionHelper.isLoggedIn()) {
                    userId = connectionHelper.getUserId();
                }
                fetchStatuses(userId);
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    /**
     * Example: the first call sends page 1 with the spinner shown; the first load-more raises page
     * to 2 before sending, the next one to 3, and so on.
     */
    private void fetchStatuses(String userId) {
        if (getActivity() != null) {
            // A null adapter marks the first page: the list is cleared and the spinner shown.
            // Later pages raise the page and append to the same list.
            if (adapter == null) {
                items.clear();
                progressBar.setVisibility(View.VISIBLE);
            } else {
                page++;
            }
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // The RequestSigner fields are serialised by Gson into the JSON body, and the
            // request-specific keys are added alongside them.
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "portrait_status");
            jsParams.addProperty("user_id", userId);
            jsParams.addProperty("lang_ids", connectionHelper.getLanguageIds());
            jsParams.addProperty("page",page);
            client.cancelAllRequests(true);
            // The whole JSON body travels base64-encoded as the single form field "data".
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                        String response = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(response);
                            // A reply carrying the error key produces a message only; no items are
                            // added, and the spinner is still hidden below.
                            if (jsonObject.has(ApiConfig.ERROR_KEY)) {
                                String status = jsonObject.getString("status");
                                String message = jsonObject.getString("message");
                                // Status "-2" goes through the session message path, while any
                                // other status shows a plain message.
                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                // A missing data array or any missing status field throws
                                // JSONException, which drops to the catch below; items parsed
                                // before the failure stay in the list.
                                JSONArray jsonArray = jsonObject.getJSONArray(ApiConfig.DATA_KEY);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject statusObject = jsonArray.getJSONObject(i);
                                    String id = statusObject.getString("id");
                                    String statusType = statusObject.getString("status_type");
                                    String title = statusObject.getString("status_title");
                                    String layout = statusObject.getString("status_layout");
                                    String thumbnail = statusObject.getString("status_thumbnail_b");
                                    String thumbS = statusObject.getString("status_thumbnail_s");
                                    String isFav = statusObject.getString("is_favourite");
                                    // Only the fields returned by this call are filled; the
                                    // remaining StatusItem arguments are passed as empty strings.
                                    items.add(new StatusItem("", id, statusType, title, layout, thumbnail, thumbS, "", "", "", "", "", "", isFav,"",""));
                                }
                                // An empty page means everything has been loaded
                                if (jsonArray.length() == 0 && adapter != null) {
                                    noMoreData = true;
                                    adapter.hideLoading();
                                }

                                // A first reply with no items shows the empty text and leaves
                                // adapter null, so the next request is again treated as a first
                                // page.
                                if (adapter == null) {
                                    if (items.size() == 0) {
                                        emptyText.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyText.setVisibility(View.GONE);
                                        adapter = new FavouritesAdapter(getActivity(), items, itemListener, "sub_category");
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutAnimation(layoutAnimation);
                                    }
                                } else {
                                    // Later pages were appended to the same list the adapter
                                    // holds, so a full refresh shows them.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            // On a parse failure a retry message is shown and the adapter is left
                            // as it was.
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Runs even when getActivity() is null or parsing failed, so the spinner never stays up
                    // after a reply.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] errorResponse, Throwable error) {
                    // The spinner is hidden before the activity check because it belongs to this
                    // fragment's view, not to the activity.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * The detail fragment receives id, type, status type and position; the title serves as both
     * its fragment tag and its back-stack name.
     */
    private void openStatusDetail(int position, String title, String type, String statusType, String id, String layout) {
        Fragment fragment = new StatusDetailFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", id);
        bundle.putString("type", type);
        bundle.putString("status_type", statusType);
        bundle.putInt("position", position);
        fragment.setArguments(bundle);
        FragmentTransaction fragmentTransaction =  getActivity().getSupportFragmentManager().beginTransaction();
        // add rather than replace keeps this fragment underneath, so pressing back returns to the
        // grid with its loaded pages.
        fragmentTransaction.add(R.id.frameLayout_main, fragment, title);
        fragmentTransaction.addToBackStack(title);
        fragmentTransaction.commit();
    }

    /**
     * Receives favourite changes posted on the event bus while the view exists, between register
     * in onCreateView and unregister in onDestroyView.
     */
    @Subscribe
    public void getNotify(NotifyEvent event) {
        for (int i = 0; i < items.size(); i++) {
            // An item matches only when both its id and its status type equal the event's; every
            // matching position gets its flag updated and is redrawn.
            if (items.get(i).getId().equals(event.getId()) && items.get(i).getStatusType().equals(event.getStatusType())) {
                items.get(i).setFavourite(event.getFavourite());
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first stops menu items inflated elsewhere from appearing next to this search
        // menu.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.ic_searchView);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String text) {
                // Typing does nothing; a search runs only on submit.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String text) {
                // When offline, no fragment is changed and only the connection message appears.
                if (connectionHelper.isConnected()) {
                    clearBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("search_menu", text);
                    bundle.putString("typeLayout", "Landscape");
                    fragment.setArguments(bundle);
                    FragmentTransaction fragmentTransaction =  getActivity()
                            .getSupportFragmentManager().beginTransaction();
                    // replace swaps out whatever is in the main frame, this fragment included, and
                    // the transaction is not put on the back stack.
                    fragmentTransaction.replace(R.id.frameLayout_main, fragment, text);
                    fragmentTransaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                // Returning false leaves the SearchView to its default submit handling.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Subscribing here pairs with the unsubscribe in onDestroyView(). Without it, getNotify would never
        // receive favourite changes.
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.portrait_fragment, container, false);
        EventBusHolder.getEventBus().register(this);
        // Every rebuild of the view starts from an empty list, no adapter, page 1 and noMoreData
        // false, so the first request is always treated as a first page.
        items = new ArrayList<>();
        adapter = null;
        page = 1;
        noMoreData = false;
        itemListener = (position, title, type, statusType, id, layout) -> {
            openStatusDetail(position, title, type, statusType, id, layout);
        };
        connectionHelper = new ConnectionHelper(getActivity(), itemListener);

        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        progressBar = rootView.findViewById(R.id.progressbar_portrait_fragment);
        emptyText = rootView.findViewById(R.id.textView_portrait_fragment);
        recyclerView = rootView.findViewById(R.id.recyclerView_portrait_fragment);
        // Two columns: portrait items fill one span each, and the lookup below widens the others
        // to both.
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Landscape items and the footer take the full row
                int viewType = adapter.getItemViewType(position);
                if (viewType == FavouritesAdapter.VIEW_LANDSCAPE || viewType == FavouritesAdapter.VIEW_FOOTER) {
                    return 2;
                } else {
                    return 1;
                }
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        // EndlessScrollListener calls onLoadMore as the user nears the end of the grid.
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int page, int totalItemsCount) {
                // The listener's own page argument is ignored. After a 1000 ms delay the next
                // page is requested with the fragment's counter.
                if (!noMoreData) {
                    // The Handler is made on the thread running onCreateView, so the delayed load
                    // runs on that thread's looper.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadStatuses();
                        }
                    }, 1000);
                } else {
                    // Removes the loading footer once the last page has been reached.
                    adapter.hideLoading();
                }
            }
        });
        // Starts the first-page request as soon as the views and listeners are in place.
        loadStatuses();
        // Lets the fragment add its search menu through onCreateOptionsMenu.
        setHasOptionsMenu(true);
        return rootView;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Unregistering here stops getNotify from being called while the fragment has no view.
        EventBusHolder.getEventBus().unregister(this);
    }
}
