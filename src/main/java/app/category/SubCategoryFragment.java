/*
 * Shows a category's statuses in a two-column grid that loads one page at a time from a remote
 * API, with buttons that switch to a landscape listing and a search box in the menu. onCreateView
 * reads the arguments, wires the views and calls loadStatuses. loadStatuses checks the connection
 * and calls requestStatuses, which posts a signed, base64-encoded JSON request. The response
 * handler parses rows into the shared items list and either builds the adapter or refreshes it.
 * The fields page, endReached, items and adapter are shared by the scroll listener, the response
 * handler and getNotify, which updates favourite flags sent over the event bus.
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
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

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

public class SubCategoryFragment extends Fragment {
    private FloatingActionButton fab;
    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MaterialTextView emptyText;
    /**
     * Set to true only when a later page comes back empty while the adapter exists. Once true,
     * onLoadMore stops requesting and only hides the footer. Nothing in this class sets it back to
     * false.
     */
    private Boolean endReached = false;
    /**
     * If the first response is empty, the adapter stays null, so a repeated load sends page 1
     * again rather than 2.
     */
    private int page = 1;
    private String categoryId, categoryName, layoutType, type;
    /**
     * This list is handed to the adapter. requestStatuses appends to it and getNotify edits its
     * elements in place, so the adapter shows both kinds of change after a notify call.
     */
    private List<StatusItem> items;
    private FavouritesAdapter adapter;
    private LayoutAnimationController layoutAnimation;
    private ItemClickListener statusListener;
    private ConnectionHelper connectionHelper;

    /**
     * Used by search submit before SearchResultsFragment replaces the main frame.
     * popBackStackImmediate runs each pop synchronously, and the loop bound is re-read after every
     * pop.
     */
    private void popAllBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++){
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * A logged-out user is sent as user id "0". The filter sent to the API is the typeLayout
     * argument. When offline, only a message is shown, and page and items stay unchanged.
     */
    private void loadStatuses(String layoutType) {
        if (getActivity() != null) {
            if (connectionHelper.isConnected()) {
                requestStatuses(connectionHelper.isLoggedIn() ? connectionHelper.getUserId() : "0", layoutType);
            } else {
                connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            }
        }
    }

    /**
     * With a null adapter this call is the first load, so it clears items and shows the progress
     * bar. Otherwise it raises page first. The result arrives asynchronously in the handler below.
     */
    private void requestStatuses(final String userId, final String filterValue) {
        if (getActivity() != null) {
            if (adapter == null) {
                items.clear();
                progressBar.setVisibility(View.VISIBLE);
            } else {
                page++;
            }
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams params = new RequestParams();
            // Gson turns the RequestSigner's fields into a JsonObject. The request properties
            // added below sit next to those fields in one object.
            JsonObject json = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            json.addProperty("method_name", "status_by_cat_id");
            json.addProperty("cat_id", categoryId);
            json.addProperty("user_id", userId);
            // page starts at 1 and is increased above before each further load.
            json.addProperty("page", page);
            json.addProperty("filter_value", filterValue);
            json.addProperty("lang_ids", connectionHelper.getLanguageIds());
            // The whole JSON is sent as a single base64 form field named "data", posted to
            // ApiConfig.API_URL.
            params.put("data", RequestSigner.base64Encode(json.toString()));
            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    if (getActivity() != null) {
                         try {
                            JSONObject object = new JSONObject(new String(responseBody));
                            // On an error response nothing is added to items. A status of "-2" is
                            // routed to showSessionMessage, and any other status to showMessage.
                            if (object.has(ApiConfig.ERROR_KEY)) {
                                String status = object.getString("status");
                                String message = object.getString("message");
                                if (status.equals("-2")){
                                     connectionHelper.showSessionMessage(message);
                                } else {
                                     connectionHelper.showMessage(message);
                                }
                            } else {
                                JSONArray jsonArray = object.getJSONArray(ApiConfig.DATA_KEY);
                                int statusArrayLength = jsonArray.length();
                                // Each row must carry all seven fields read below. A missing one
                                // makes getString throw, which jumps to the catch. Rows added
                                // before that point stay in items, but the adapter is not
                                // refreshed for them.
                                for (int i = 0; i < statusArrayLength; i++) {
                                    JSONObject dataObj = jsonArray.getJSONObject(i);
                                    String id = dataObj.getString("id");
                                    String statusType = dataObj.getString("status_type");
                                    String title = dataObj.getString("status_title");
                                    String layout = dataObj.getString("status_layout");
                                    String thumbnailB = dataObj.getString("status_thumbnail_b");
                                    String thumbnailS = dataObj.getString("status_thumbnail_s");
                                    String favStatus = dataObj.getString("is_favourite");
                                    // Only the id, type, title, layout, the two thumbnails and the
                                    // favourite flag come from the response. Every other
                                    // constructor argument is an empty string.
                                    items.add(new StatusItem("", id, statusType, title, layout, thumbnailB, thumbnailS,
                                            "", "", "", "","","", favStatus, "", ""));
                                }
                                // An empty page with an existing adapter marks the end of the
                                // data. An empty first page leaves endReached false and falls
                                // through to the empty-text branch below.
                                if (jsonArray.length() == 0) {
                                    if (adapter != null) {
                                        endReached = true;
                                        adapter.hideLoading();
                                    }
                                }
                                // A null adapter means this was the first page. It either shows
                                // the empty text or builds the adapter once. Later pages only
                                // append to items and then call adapter.notifyDataSetChanged().
                                if (adapter == null) {
                                    if (items.size() == 0) {
                                        // show no result found
                                         emptyText.setVisibility(View.VISIBLE);

                                    } else {
                                        // display data
                                         emptyText.setVisibility(View.GONE);
                                        adapter = new FavouritesAdapter(getActivity(), items, statusListener, "sub_category");
                                        recyclerView.setAdapter(adapter);
                                        recyclerView.setLayoutAnimation(layoutAnimation);
                                    }
                                } else {
                                    adapter.notifyDataSetChanged();
                                }
                            }
                        } catch (JSONException e) {
                            // Malformed JSON or a missing key ends up here. The user sees the
                            // retry message, and the progress bar is still hidden afterwards.
                            e.printStackTrace();
                             connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                     // This runs even when getActivity() is null, so the bar is hidden whether or not the
                     // response was handled.
                     progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                     // The bar is hidden before the attachment check, and the message needs
                     // getActivity() for its resources.
                     progressBar.setVisibility(View.GONE);
                     if (getActivity() != null) {
                         connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                     }
                }
            });
        }
    }

    /**
     * The detail fragment is added on top of frameLayout_main rather than replacing it, so this
     * fragment stays underneath. Back returns to it through the back-stack entry named by tag.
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

    /**
     * Uses the parent fragment manager to replace the home container's content, with no back-stack
     * entry. The new fragment gets the same category arguments plus typeLayout "Landscape".
     */
    private void openLandscapeHome(View view) {
        Fragment fragment = new CategoryItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", categoryId);
        bundle.putString("category_name", categoryName);
        bundle.putString("type", type);
        bundle.putString("typeLayout", "Landscape");
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getParentFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_home_main, fragment, categoryName);
        transaction.commit();

    }

    /**
     * The transaction is begun before the immediate pop but committed after it. The top back-stack
     * entry is therefore removed before the landscape list is added under the back-stack name
     * "sub".
     */
    private void openLandscapeSub(View view) {
        Fragment fragment = new CategoryItemsFragment();
        Bundle bundle = new Bundle();
        bundle.putString("id", categoryId);
        bundle.putString("category_name", categoryName);
        bundle.putString("type", type);
        bundle.putString("typeLayout", "Landscape");
        fragment.setArguments(bundle);
        FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
        getActivity().getSupportFragmentManager().popBackStackImmediate();
        transaction.add(R.id.frameLayout_main, fragment, categoryName);
        transaction.addToBackStack("sub");
        transaction.commit();

    }

    /**
     * A row matches only when both its id and its status type equal the event's. Each match gets
     * the new favourite value and a single-row redraw instead of a full refresh.
     */
    @Subscribe
    public void getNotify(NotifyEvent event) {
        for (int i = 0; i < items.size(); i++) {
            if (items.get(i).getId().equals(event.getId()) && (items.get(i).getStatusType().equals(event.getStatusType()))) {
                items.get(i).setFavourite(event.getFavourite());
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clearing first drops menu items left by other fragments, so only the search menu shows.
        menu.clear();
        inflater.inflate(R.menu.search_menu,menu);
        MenuItem searchItem = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {return true;}

            @Override
            public boolean onQueryTextSubmit(String query) {
                if (connectionHelper.isConnected()) {
                    popAllBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("search_menu", query);
                    bundle.putString("typeLayout", "Landscape");
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout_main,fragment,query);
                    transaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                // Returning false tells SearchView the submit was not fully handled, so it may
                // still run its default action.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @SuppressLint("UseCompatLoadingForDrawables")
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // The layout is inflated without attaching it, and container supplies the layout
        // parameters.
        final View view = LayoutInflater.from(getActivity()).inflate(R.layout.sub_cat_fragment, container, false);
        // getNotify only receives NotifyEvent through this event bus call. The matching call in
        // onDestroyView() pairs with it.
        EventBusHolder.getEventBus().register(this);

        items = new ArrayList<>();
        // The same listener goes to ConnectionHelper and to the adapter, so any status click ends
        // up in openStatus.
        statusListener = (position, tag, type, statusType, id, layout) -> {
            openStatus(position, tag, type, statusType, id, layout);
        };
        connectionHelper = new ConnectionHelper(getActivity(), statusListener);
        // The arguments must be present and hold a non-null "type", or the equals call below
        // throws.
        type = getArguments().getString("type");
        categoryId = getArguments().getString("id");
        categoryName = getArguments().getString("category_name");
        layoutType = getArguments().getString("typeLayout");
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        fab = view.findViewById(R.id.fab_sub_category);
        progressBar = view.findViewById(R.id.progressbar_sub_category);
        emptyText = view.findViewById(R.id.textView_sub_category);
        fab.setImageDrawable(getResources().getDrawable(R.drawable.landscape_ic));

        // For type "category", this fragment owns the toolbar title and its own fab. Otherwise it
        // sits inside the home screen, so the home screen's static fab is shown with the landscape
        // icon and the local fab is hidden.
        if (type.equals("category")){
            MainActivity.toolbar.setTitle(categoryName);
        } else {
            if (HomeFragment2.fab != null) {
                HomeFragment2.fab.setVisibility(View.VISIBLE);
                HomeFragment2.fab.setImageDrawable(getResources().getDrawable(R.drawable.landscape_ic));
            }
            fab.setVisibility(View.GONE);
        }

        recyclerView = view.findViewById(R.id.recyclerView_sub_category);
        GridLayoutManager layoutManager = new GridLayoutManager(getActivity(), 2);
        layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int viewType = adapter.getItemViewType(position);
                // landscape items and the footer take the full row
                if (viewType != FavouritesAdapter.VIEW_LANDSCAPE && viewType != FavouritesAdapter.VIEW_FOOTER) {
                    // For example, two portrait tiles each take 1 of the 2 spans and share a row,
                    // while a landscape tile or the footer takes both.
                    return 1;
                }
                return 2;
            }
        });
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.addOnScrollListener(new EndlessScrollListener(layoutManager){

            @Override
            public void onLoadMore(int currentPage, int totalItemsCount) {
                // The page arguments are ignored. This class tracks paging itself through page and
                // endReached.
                if (!endReached) {

                    // The next page is requested one second after the scroll reaches the end. page
                    // is raised only when that request is sent.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadStatuses(layoutType);
                        }
                    }, 1000);

                } else {
                    // After the end is reached, each further scroll to the bottom hides the
                    // loading footer again.
                    adapter.hideLoading();
                }
            }
        });

        // The static home fab's click handler is reassigned every time this view is created, so a
        // click opens the landscape list for the most recently created instance's category.
        if (HomeFragment2.fab != null) {
            HomeFragment2.fab.setOnClickListener(v -> {
                openLandscapeHome(v);
            });
        }
        fab.setOnClickListener(v -> {
            openLandscapeSub(v);
        });
        // This is the first load: adapter is null, so items is cleared and page 1 is requested.
        loadStatuses(layoutType);
        // Without this call, onCreateOptionsMenu would not run and the search box would not
        // appear.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // After the view is destroyed, getNotify no longer receives events, even if the fragment
        // instance is kept.
        EventBusHolder.getEventBus().unregister(this);
    }

}
