/*
 * Shows a two-column grid of statuses related to a post and category, fetched page by page from
 * the API. onCreateView reads the arguments, wires views and listeners, and calls loadStatuses,
 * which checks connectivity and login before fetchRelatedStatuses posts a signed, base64-encoded
 * request. Each response appends to the shared statusList; the adapter is built on the first
 * non-empty page and only notified afterwards, and an empty later page sets isLastPage so
 * scrolling stops requesting. Favourite changes posted on the event bus update matching items,
 * with registration in onCreateView paired with unregistering in onDestroyView.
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

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.adapter.FavouritesAdapter;
import app.listener.ItemClickListener;
import app.model.StatusItem;

import com.google.android.material.textview.MaterialTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.EndlessScrollListener;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.NotifyEvent;
import com.zenlemex.status2021.util.RequestSigner;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RelatedStatusFragment2 extends Fragment {


    /**
     * Page number sent with each request; it starts at 1 and is raised before every request made
     * once the adapter exists, so the first request asks for page 1 and the next for page 2.
     */
    private int page;
    private String postId, catId, typeLayout;
    /**
     * Set only when a page after the first comes back empty; once true, scrolling hides the footer
     * instead of requesting more.
     */
    private Boolean isLastPage = false;

    /**
     * Filled by the response handler, passed to the adapter when it is created, and searched by
     * getNotify.
     */
    private List<StatusItem> statusList;

    /**
     * Stays null until a first page with items arrives; its nullness decides whether
     * fetchRelatedStatuses treats a call as the first load or as the next page.
     */
    private FavouritesAdapter adapter;

    private ItemClickListener statusClickListener;

    private ConnectionHelper connectionHelper;

    private RecyclerView recyclerView;
    private ProgressBar progressBar;
    private MaterialTextView emptyText;
    private LayoutAnimationController layoutAnimation;


    public RelatedStatusFragment2() {
        page = 1;
    }


    /**
     * Requests one pop for each entry counted on the activity's back stack; called before search
     * results replace the main frame.
     */
    private void clearBackStack(){
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); i++)
            getActivity().getSupportFragmentManager().popBackStack();
    }

    /**
     * Adds rather than replaces the detail fragment, so this list stays underneath, and records
     * the transaction under tag so Back returns here.
     */
    private void openStatusDetail(int position, String tag, String type, String statusType, String id, String layout) {
        Fragment fragment = new StatusDetailFragment();
        Bundle bundle=new Bundle();
        bundle.putString("id",id);
        bundle.putString("type",type);
        bundle.putString("status_type",statusType);
        bundle.putInt("position",position);
        fragment.setArguments(bundle);
        FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
        ft.add(R.id.frameLayout_main, fragment, tag);
        ft.addToBackStack(tag);
        ft.commit();
    }


    /**
     * Builds and sends one page request; the response either shows an error message or appends
     * items and creates or refreshes the adapter.
     */
    private void fetchRelatedStatuses(String userId, String postId, String catId, String filterValue) {

        // The activity is needed for the signer, the fragment manager and messages, so nothing is
        // sent once detached.
        if (getActivity() == null)
            return;

        // First load: any old items are dropped and the spinner shown, with page left at 1. Later
        // calls raise page instead, e.g. 1 to 2.
        if (adapter == null) {
            statusList.clear();
            progressBar.setVisibility(View.VISIBLE);
        } else {
            page++;
        }

        AsyncHttpClient client = new AsyncHttpClient();
        RequestParams params = new RequestParams();
        // The fields of a RequestSigner for this activity form the base object that the
        // call-specific properties are added to.
        JsonObject json = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
        json.addProperty("method_name", "related_status");
        json.addProperty("post_id", postId);
        json.addProperty("cat_id", catId);
        json.addProperty("user_id", userId);
        json.addProperty("page", page);
        json.addProperty("filter_value", filterValue);
        json.addProperty("lang_ids", connectionHelper.getLanguageIds());
        client.cancelAllRequests(true);
        // The whole JSON text goes to the server base64-encoded in a single data form field.
        params.put("data", RequestSigner.base64Encode(json.toString()));

        client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {

                // The response can arrive after the fragment is detached, so parsing and view
                // updates are skipped then.
                if (getActivity() != null) {

                    String result = new String(responseBody);

                    try {

                        JSONObject jsonObject = new JSONObject(result);

                        if (jsonObject.has(ApiConfig.ERROR_KEY)) {

                            String status = jsonObject.getString("status");
                            String message = jsonObject.getString("message");
                            // A status of "-2" in an error response gets the session message;
                            // every other error shows the plain message.
                            if (status.equals("-2")) {
                                connectionHelper.showSessionMessage(message);
                            } else {
                                connectionHelper.showMessage(message);
                            }
                        } else {

                            JSONArray jsonArray = jsonObject.getJSONArray(ApiConfig.DATA_KEY);

                            for (int i = 0; i < jsonArray.length(); i++) {
                                JSONObject object = jsonArray.getJSONObject(i);
                                String id = object.getString("id");
                                String statusType = object.getString("status_type");
                                String title = object.getString("status_title");
                                String layout = object.getString("status_layout");
                                String thumbnail = object.getString("status_thumbnail_b");
                                String thumbS = object.getString("status_thumbnail_s");
                                String isFav = object.getString("is_favourite");


                                // Fields the grid does not use are filled with empty strings.
                                statusList.add(new StatusItem("", id, statusType, title, layout, thumbnail, thumbS, "", "", "", "",
                                        "", "",isFav,"", ""));
                            }

                            // An empty page ends paging only when an adapter exists; on the first
                            // load it falls through to the empty-text case below.
                            if (jsonArray.length() == 0) {
                                if (adapter != null) {
                                    isLastPage = true;
                                    adapter.hideLoading();

                                }
                            }


                            // With no adapter yet, an empty list shows the empty text, while items
                            // create the adapter and play the fall-down animation once.
                            if (adapter == null) {
                                if (statusList.size() == 0) {
                                    emptyText.setVisibility(View.VISIBLE);
                                } else {
                                    emptyText.setVisibility(View.GONE);
                                    adapter = new FavouritesAdapter(getActivity(), statusList, statusClickListener, "sub_category");
                                    recyclerView.setAdapter(adapter);
                                    recyclerView.setLayoutAnimation(layoutAnimation);

                                }
                            } else {
                                adapter.notifyDataSetChanged();
                            }


                        }

                    } catch (JSONException e) {
                        e.printStackTrace();
                        connectionHelper.showMessage(getString(R.string.failed_try_again));

                    }

                }
                // Runs even when the fragment is detached, so the spinner is hidden after every
                // successful response.
                progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                progressBar.setVisibility(View.GONE);
                if (getActivity() != null) {
                    connectionHelper.showMessage(getString(R.string.failed_try_again));
                }
            }
        });

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = LayoutInflater.from(getActivity()).inflate(R.layout.portrait_fragment, container, false);
        // Registered here for favourite events; onDestroyView unregisters, keeping the pair tied
        // to the view's lifetime.
        EventBusHolder.getEventBus().register(this);

        MainActivity.toolbar.setTitle(getResources().getString(R.string.related_status));

        // These arguments are sent unchanged with every page request; typeLayout becomes the
        // filter_value field.
        postId = getArguments().getString("post_id");
        catId = getArguments().getString("cat_id");
        typeLayout = getArguments().getString("typeLayout");


        statusList = new ArrayList<>();

        // The same listener is handed to ConnectionHelper, so both the grid and the helper open
        // details through openStatusDetail.
        statusClickListener = (position, tag, type, statusType, id, layout) -> openStatusDetail(position, tag, type, statusType, id, layout);
        connectionHelper = new ConnectionHelper(getActivity(), statusClickListener);
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);

        progressBar = rootView.findViewById(R.id.progressbar_portrait_fragment);
        emptyText = rootView.findViewById(R.id.textView_portrait_fragment);
        recyclerView = rootView.findViewById(R.id.recyclerView_portrait_fragment);


        // spanCount ->  The number of columns in the grid
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getActivity(), 2);
        gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                // Landscape items and the footer span both columns; portrait cells take one of the two.
                switch (adapter.getItemViewType(position)) {
                    case FavouritesAdapter.VIEW_LANDSCAPE:
                    case FavouritesAdapter.VIEW_FOOTER:
                        return 2;
                    default:
                        return 1;
                }
            }
        });

        recyclerView.setLayoutManager(gridLayoutManager);
        // onLoadMore runs on this fragment's own page field and isLastPage rather than the
        // currentPage the listener passes in.
        recyclerView.addOnScrollListener(new EndlessScrollListener(gridLayoutManager) {
            @Override
            public void onLoadMore(int currentPage, int totalItemCount) {
                if (!isLastPage) {
                    // The next page is requested after a one-second delay; page is raised when
                    // that request is built, so the request carries the new number.
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            loadStatuses();
                        }
                    }, 1000);
                } else {
                    // With the last page reached, the adapter is told to hide its loading item
                    // instead of sending another request.
                    adapter.hideLoading();


                }
            }
        });


        // Starts the first page as soon as the view is built.
        loadStatuses();

        // Without this the fragment's onCreateOptionsMenu would not be called, and the search item
        // would not appear.
        setHasOptionsMenu(true);

        return rootView;
    }

    /**
     * Shared by the first load and by later pages; checks connectivity first and shows a message
     * instead of sending when offline.
     */
    private void loadStatuses() {
        if (getActivity() == null)
            return;

        if (connectionHelper.isConnected()) {
            if (connectionHelper.isLoggedIn()) {
                fetchRelatedStatuses(connectionHelper.getUserId(), postId, catId, typeLayout);
            } else {
                // Guests are sent a user id of "0".
                fetchRelatedStatuses("0", postId, catId, typeLayout);
            }
        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
        }

    }


    @Subscribe
    public void getNotify(NotifyEvent event) {
        // A status matches only when both id and status type equal the event's; each match is
        // updated and redrawn on its own.
        for (int i = 0; i < statusList.size(); i++) {
            if (statusList.get(i).getId().equals(event.getId()) && statusList.get(i).getStatusType().equals(event.getStatusType())) {
                statusList.get(i).setFavourite(event.getFavourite());
                adapter.notifyItemChanged(i);
            }
        }
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().unregister(this);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        // Clears items already in the menu so only the search menu shows while this fragment is
        // active.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem searchItem = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(searchItem);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String query) {
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {
                // Offline, the search is not opened and a connection message is shown instead.
                if(connectionHelper.isConnected()) {
                    clearBackStack();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle args = new Bundle();
                    args.putString("search_menu", query);
                    // Search results are always opened in the landscape layout, whatever layout
                    // this list uses.
                    args.putString("typeLayout", "Landscape");
                    fragment.setArguments(args);
                    FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
                    // Replaces the main frame without adding to the back stack, after
                    // clearBackStack has been called.
                    ft.replace(R.id.frameLayout_main, fragment, query);
                    ft.commit();
                }else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }

                // Returning false leaves the SearchView free to run its default submit handling.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }
}
