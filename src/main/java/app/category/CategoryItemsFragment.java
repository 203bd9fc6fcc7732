/*
 * Shows statuses in a LinearLayoutManager list backed by HomeStatusAdapter, fetching one page per
 * request from ApiConfig.API_URL into a shared items list. onCreateView builds the list, registers
 * for EventBus events and calls loadStatuses. The first response creates the adapter; later pages,
 * triggered by EndlessScrollListener, advance page and notify the adapter; an empty later page
 * sets endReached and hides the footer spinner. The protected hooks addRequestFields, listType and
 * setUpScreen let a subclass change the request, the row type and the set-up. StatusUpdateEvent
 * and NotifyEvent patch matching rows in place until onDestroyView unregisters.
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
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textview.MaterialTextView;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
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

import app.adapter.HomeStatusAdapter;
import app.listener.ItemClickListener;
import app.model.StatusItem;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A category's statuses in landscape rows, page by page. Its button switches to the portrait
 * grid (SubCategoryFragment): inside Home ("home_category") HomeFragment2's button in Home's own
 * container, else this screen's button in the activity's container. SearchResultsFragment is
 * the same list for another request.
 */
public class CategoryItemsFragment extends Fragment {

    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MaterialTextView emptyText;
    /**
     * Set once an empty later page arrives; after that, onLoadMore stops requesting and only hides
     * the footer.
     */
    private Boolean endReached = false;
    /**
     * Starts at 1 and is incremented before each request after the first, so requests go 1, 2, 3
     * in order.
     */
    private int page = 1;
    private String categoryId, categoryName, layoutType, type;
    /**
     * Owned by this fragment and read directly by the adapter, so each change is followed by a
     * notify call.
     */
    private List<StatusItem> items;
    private HomeStatusAdapter adapter;
    private LayoutAnimationController layoutAnimation;
    private ItemClickListener statusListener;
    private ConnectionHelper connectionHelper;

    private void popAllBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * Skips the request when the fragment is detached or there is no connection; a guest is sent
     * as user id "0".
     */
    private void loadStatuses() {
        if (getActivity() != null) {
            if (connectionHelper.isConnected()) {
                requestStatuses(connectionHelper.isLoggedIn() ? connectionHelper.getUserId() : "0");
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    private void requestStatuses(String userId) {
        if (getActivity() != null) {
            // The first page starts from an empty list and shows the progress bar
            if (adapter == null) {
                items.clear();
                progressBar.setVisibility(View.VISIBLE);
            } else {
                // Every later call moves to the next page before the request is built; a failed
                // request leaves page advanced.
                page++;
            }
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // Starts from the signer's fields serialized by Gson and then adds the request fields,
            // so signing data and query share one JSON object.
            JsonObject json = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            addRequestFields(json);
            json.addProperty("user_id", userId);
            json.addProperty("page", page);
            json.addProperty("filter_value", layoutType);
            json.addProperty("lang_ids", connectionHelper.getLanguageIds());
            // RequestSigner Base64-encodes the whole JSON into the single "data" form field.
            params.put("data", RequestSigner.base64Encode(json.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A response that arrives after the fragment has left its activity is ignored,
                    // since getResources needs an attached fragment.
                    if (getActivity() != null) {
                        try {
                            JSONObject response = new JSONObject(new String(responseBody));
                            // The error key alone marks a failure, and that response must carry
                            // both status and message. Status "-2" routes the message to the
                            // session handler, and any other status to a plain message.
                            if (response.has(ApiConfig.ERROR_KEY)) {
                                String status = response.getString("status");
                                String message = response.getString("message");
                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                JSONArray jsonArray = response.getJSONArray(ApiConfig.DATA_KEY);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject statusObject = jsonArray.getJSONObject(i);
                                    // Each entry is mapped by fixed JSON keys. A missing key
                                    // throws JSONException, which ends the loop and shows the
                                    // retry message; rows already added stay in the list.
                                    items.add(new StatusItem("", statusObject.getString("id"), statusObject.getString("status_type"),
                                            statusObject.getString("status_title"), statusObject.getString("status_layout"),
                                            statusObject.getString("status_thumbnail_b"), statusObject.getString("status_thumbnail_s"),
                                            statusObject.getString("total_viewer"), statusObject.getString("total_likes"),
                                            statusObject.getString("already_like"), statusObject.getString("category_name"),
                                            statusObject.getString("quote_bg"), statusObject.getString("quote_font"),
                                            statusObject.getString("is_favourite"), "", ""));
                                }
                                // An empty later page ends the paging; an empty first page shows
                                // the empty text below.
                                if (jsonArray.length() == 0 && adapter != null) {
                                    endReached = true;
                                    adapter.hideLoading();
                                }
                                // The first successful response decides the screen: rows create
                                // and attach the adapter with the fall-down animation. No rows
                                // show the empty text and leave adapter null, so a later load
                                // takes the first-page branch again.
                                if (adapter == null) {
                                    if (items.size() == 0) {
                                        emptyText.setVisibility(View.VISIBLE);
                                    } else {
                                        emptyText.setVisibility(View.GONE);
                                        adapter = new HomeStatusAdapter(getActivity(), items, statusListener, listType());
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutAnimation(layoutAnimation);
                                    }
                                } else {
                                    // Later pages grow the same list, so the whole data set is
                                    // refreshed.
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Hidden on every success path, including error responses and parse failures.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    /**
     * Opens StatusDetailFragment with add, keeping this list underneath; the tag names both the
     * fragment and its back stack entry. The layout argument is accepted but not put in the
     * bundle.
     */
    private void openStatus(int position, String tag, String type, String statusType, String id, String layout) {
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

    // What the list asks the server for
    protected void addRequestFields(JsonObject json) {
        // Depends on categoryId being set by setUpScreen, which onCreateView runs before the first
        // load.
        json.addProperty("method_name", "status_by_cat_id");
        json.addProperty("cat_id", categoryId);
    }

    // The type the rows hand to the click listener
    protected String listType() {
        return "category_items";
    }

    // The screen's arguments, title and layout button
    protected void setUpScreen(View view) {
        // The type decides where the portrait switch lives; the id and category_name feed the
        // request and the portrait screen.
        type = getArguments().getString("type");
        categoryId = getArguments().getString("id");
        categoryName = getArguments().getString("category_name");
        fab = view.findViewById(R.id.fab_sub_category);
        fab.setImageResource(R.drawable.portrait_ic);

        // Outside Home the screen names the category and keeps its own button
        if (type.equals("category")) {
            MainActivity.toolbar.setTitle(categoryName);
            fab.setOnClickListener(v -> openPortraitSub(v));
        } else {
            fab.setVisibility(View.GONE);
            // HomeFragment2's static button is used only when it exists; otherwise no switch is
            // shown.
            if (HomeFragment2.fab != null) {
                HomeFragment2.fab.setVisibility(View.VISIBLE);
                HomeFragment2.fab.setImageResource(R.drawable.portrait_ic);
                HomeFragment2.fab.setOnClickListener(v -> openPortraitHome(v));
            }
        }
    }

    /**
     * Carries the same id, name and type over, with typeLayout fixed to "Portrait" for the grid.
     */
    private Fragment portraitFragment() {
        Fragment fragment = new SubCategoryFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", categoryId);
        bundle.putString("category_name", categoryName);
        bundle.putString("type", type);
        bundle.putString("typeLayout", "Portrait");
        fragment.setArguments(bundle);
        return fragment;
    }

    // Inside Home: the portrait grid takes Home's container, as SubCategoryFragment's button does back
    private void openPortraitHome(View view) {
        // Uses replace without a back stack entry, so Back does not return to this list.
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_home_main, portraitFragment(), categoryName);
        transaction.commit();
    }

    // Elsewhere: this screen's back stack entry gives way to the portrait grid's. The pop detaches
    // this screen, so the transaction is taken first.
    private void openPortraitSub(View view) {
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        getActivity().getSupportFragmentManager().popBackStackImmediate();
        transaction.add(R.id.frameLayout_main, portraitFragment(), categoryName);
        // The back stack entry is named "sub", while the fragment's tag is the category name.
        transaction.addToBackStack("sub");
        transaction.commit();
    }

    /**
     * A row matches only when both its id and its status type equal the event's; every matching
     * row is updated and rebound.
     */
    @Subscribe
    public void getMessage(StatusUpdateEvent event) {
        if (adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId().equals(event.getId()) && items.get(i).getStatusType().equals(event.getStatusType())) {
                    // An unknown action changes no field, but the matching row is still rebound.
                    switch (event.getAction()) {
                        case "all":
                            items.get(i).setViewCount(event.getViewCount());
                            // "all" also updates the like fields below
                        case "like":
                            items.get(i).setLikeCount(event.getLikeCount());
                            items.get(i).setLiked(event.getLiked());
                            break;
                        case "view":
                            items.get(i).setViewCount(event.getViewCount());
                            break;
                    }
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    /**
     * Matches rows the same way as getMessage but changes only the favourite flag.
     */
    @Subscribe
    public void getNotify(NotifyEvent event) {
        if (adapter != null) {
            for (int i = 0; i < items.size(); i++) {
                if (items.get(i).getId().equals(event.getId()) && items.get(i).getStatusType().equals(event.getStatusType())) {
                    items.get(i).setFavourite(event.getFavourite());
                    adapter.notifyItemChanged(i);
                }
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears entries left by other screens before inflating the search menu.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing is consumed without filtering; only a submit acts.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                if (connectionHelper.isConnected()) {
                    // Clears back stack entries before the search screen replaces the main
                    // container.
                    popAllBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("search_menu", s);
                    bundle.putString("typeLayout", "Landscape");
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout_main, fragment, s);
                    transaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                // Returning false leaves the SearchView's default submit handling in place.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.sub_cat_fragment, container, false);
        // Paired with the unregister in onDestroyView, so events reach this fragment while its
        // views exist.
        EventBusHolder.getEventBus().register(this);

        items = new ArrayList<>();
        // The same listener serves the rows and ConnectionHelper; both lead to openStatus.
        statusListener = (position, tag, type, statusType, id, layout) -> openStatus(position, tag, type, statusType, id, layout);
        connectionHelper = new ConnectionHelper(getActivity(), statusListener);
        // typeLayout is sent as filter_value with every page.
        layoutType = getArguments().getString("typeLayout");
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        progressBar = view.findViewById(R.id.progressbar_sub_category);
        emptyText = view.findViewById(R.id.textView_sub_category);
        recyclerView = view.findViewById(R.id.recyclerView_sub_category);
        emptyText.setVisibility(View.GONE);
        // Must run before loadStatuses, since it sets the category id and type that the request
        // uses.
        setUpScreen(view);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                if (!endReached) {
                    // The next page is requested after a one-second delay, and loadStatuses skips
                    // it if the fragment is detached by then.
                    new Handler().postDelayed(() -> {
                        loadStatuses();
                    }, 1000);
                } else {
                    // After the end, each further scroll callback only hides the footer again.
                    adapter.hideLoading();
                }
            }
        });

        // Loads the first page: adapter is still null, so the list is cleared and the progress bar
        // shown.
        loadStatuses();
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Stops event delivery once the view is gone, so the handlers no longer touch the adapter
        // or list.
        EventBusHolder.getEventBus().unregister(this);
    }
}
