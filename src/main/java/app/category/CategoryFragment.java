/*
 * Fetches the category list with a signed, Base64-encoded POST whose method_name is cat_list,
 * parses the returned data array into CategoryItem objects and binds them to the grid.
 * onCreateView sets up the views and the click listener, then starts loadCategories only when
 * ConnectionHelper reports a connection. The asynchronous callback fills the shared categories
 * list and installs a new CategoryAdapter. Category taps flow through categoryListener to
 * openCategoryFragment, which stacks a CategoryItemsFragment over the main frame. A submitted
 * search clears the whole back stack and replaces the main frame with SearchResultsFragment.
 */
package app.category;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.view.animation.LayoutAnimationController;
import android.widget.ProgressBar;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.SearchView;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import androidx.core.view.MenuItemCompat;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import app.adapter.CategoryAdapter;
import app.listener.ItemClickListener;
import app.model.CategoryItem;

import com.google.android.material.textview.MaterialTextView;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.RequestSigner;
import com.zenlemex.status2021.util.ResultHolder;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Shows the category list as a three-column grid, fetched from ApiConfig.API_URL each time the view is
 * created, with a search menu that opens search results.
 */
public class CategoryFragment extends Fragment {

    private MaterialTextView emptyTextView;
    private ProgressBar progressBar;
    private RecyclerView recyclerView;
    private LayoutAnimationController layoutAnimation;
    private CategoryAdapter adapter;
    /**
     * Recreated on every view creation and cleared before each load; the adapter receives this
     * same list instance, so parsing and display share it.
     */
    private List<CategoryItem> categories;
    /**
     * Built once per view and given to both ConnectionHelper and CategoryAdapter, so clicks from
     * either end up in openCategoryFragment.
     */
    private ItemClickListener categoryListener;
    private ConnectionHelper connectionHelper;
    /**
     * Taken from the "type" argument; only the value "home_category" changes behaviour, by posting
     * to the event bus.
     */
    private String categoryType;

    @NonNull
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view itself;
        // the container is passed only for layout parameters.
        View root = LayoutInflater.from(getActivity()).inflate(R.layout.category_fragment, container, false);
        categories = new ArrayList<>();
        // The floating button is a static field of another fragment and may not exist yet, hence
        // the null check before hiding it.
        if (HomeFragment2.fab != null) {
            HomeFragment2.fab.setVisibility(View.GONE);
        }

        // Callers must supply arguments holding "type", since equals is called on this value
        // below.
        categoryType = getArguments().getString("type");
        MainActivity.toolbar.setTitle(getResources().getString(R.string.category));

        if (categoryType.equals("home_category")) {
            // The empty ResultHolder is posted only when this screen is opened as home_category;
            // other types post nothing.
            EventBusHolder.getEventBus().post(new ResultHolder(""));
        }
        categoryListener = (position, categoryName, type, layout, categoryId, startColor) -> openCategoryFragment(position, categoryName, type, layout, categoryId, startColor);
        connectionHelper = new ConnectionHelper(getActivity(), categoryListener);
        layoutAnimation = AnimationUtils.loadLayoutAnimation(getActivity(), R.anim.layout_animation_fall_down);
        progressBar = root.findViewById(R.id.progressbar_category);
        emptyTextView = root.findViewById(R.id.textView_category);
        recyclerView = root.findViewById(R.id.recyclerView_category);
        // Three columns, so for example seven categories lay out as rows of 3, 3 and 1.
        GridLayoutManager gridLayoutManager = new GridLayoutManager(getContext(), 3);
        recyclerView.setLayoutManager(gridLayoutManager);

        // When offline no request is made, the spinner is hidden and the empty-state text stays in
        // its layout default.
        if (connectionHelper.isConnected()) {
            loadCategories();
        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            progressBar.setVisibility(View.GONE);
        }

        // Needed for onCreateOptionsMenu to be called and the search menu to appear.
        setHasOptionsMenu(true);
        return root;
    }

    private void loadCategories() {
        // Skips the request if the fragment is no longer attached, because the signer and the
        // callbacks need the activity.
        if (getActivity() != null) {
            // Clearing first keeps a repeated load from appending duplicates to the shared list.
            categories.clear();
            progressBar.setVisibility(View.VISIBLE);
            AsyncHttpClient client = new AsyncHttpClient();
            RequestParams requestParams = new RequestParams();
            // Gson serialises the RequestSigner's fields into a JSON tree, method_name is added to
            // it, and the whole JSON text travels Base64-encoded as the single form field "data".
            JsonObject jsonObject = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsonObject.addProperty("method_name", "cat_list");
            requestParams.put("data", RequestSigner.base64Encode(jsonObject.toString()));

            client.post(ApiConfig.API_URL, requestParams, new AsyncHttpResponseHandler() {
                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] bytes) {
                    // The response can arrive after the fragment has been detached, so views and
                    // resources are only touched while an activity is present.
                    if (getActivity() != null) {
                        String result = new String(bytes);
                        try {
                            JSONObject mainObject = new JSONObject(result);
                            // the response carries a status and message instead of data
                            if (mainObject.has(ApiConfig.ERROR_KEY)) {
                                // A status of "-2" is routed to showSessionMessage; any other
                                // status shows the server message as a plain message.
                                String status = mainObject.getString("status");
                                String message = mainObject.getString("message");
                                if (status.equals("-2")) {
                                    connectionHelper.showSessionMessage(message);
                                } else {
                                    connectionHelper.showMessage(message);
                                }
                            } else {
                                // A missing data key throws JSONException, which is handled by the
                                // catch below.
                                JSONArray jsonArray = mainObject.getJSONArray(ApiConfig.DATA_KEY);

                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject categoryObject = jsonArray.getJSONObject(i);
                                    // Every field is read with getString, so one item lacking a
                                    // key aborts the loop; items parsed before it remain in the
                                    // list but no adapter is set.
                                    String id = categoryObject.getString("cid");
                                    String categoryName = categoryObject.getString("category_name");
                                    String image = categoryObject.getString("category_image");
                                    String imageThumb = categoryObject.getString("category_image_thumb");
                                    String startColor = categoryObject.getString("start_color");
                                    String endColor = categoryObject.getString("end_color");
                                    categories.add(new CategoryItem(id,
                                            categoryName,
                                            image,
                                            imageThumb,
                                            startColor,
                                            endColor));
                                }
                                // An empty data array shows the empty-state text and leaves any
                                // earlier adapter unchanged.
                                if (categories.size() == 0) {
                                    emptyTextView.setVisibility(View.VISIBLE);
                                } else {
                                    emptyTextView.setVisibility(View.GONE);
                                    // A fresh adapter is built on each successful load, bound to
                                    // the shared list with the "category" mode string.
                                    adapter = new CategoryAdapter(getActivity(), categories, "category", categoryListener);
                                    recyclerView.setAdapter(adapter);
                                    // Setting the layout animation after the adapter makes the
                                    // grid items animate in as they are first laid out.
                                    recyclerView.setLayoutAnimation(layoutAnimation);
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Malformed JSON ends in the generic retry message rather than a
                            // partial screen.
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // The spinner is hidden on every success path, including the detached and
                    // parse-error cases.
                    progressBar.setVisibility(View.GONE);
                }

                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] bytes, Throwable throwable) {
                    // Network failures hide the spinner first, then show the retry message only
                    // while attached.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }
            });
        }
    }

    private void popBackStackAll() {
        // The count is read once; each popBackStackImmediate removes one entry synchronously, so
        // three entries mean three pops and an empty stack.
        int backStackCount = getActivity().getSupportFragmentManager().getBackStackEntryCount();
        for (int i = 0; i < backStackCount; i++) {
            getActivity().getSupportFragmentManager().popBackStackImmediate();
        }
    }

    /**
     * typeLayout is always "Landscape"; the position and layout from the click are not passed on.
     */
    private void openCategoryFragment(int position, String categoryName, String type, String layout, String categoryId, String startColor) {
        Fragment fragment = new CategoryItemsFragment();
        Bundle args = new Bundle();
        args.putString("id", categoryId);
        args.putString("category_name", categoryName);
        args.putString("type", type);
        args.putString("typeLayout", "Landscape");
        fragment.setArguments(args);
        FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
        // add keeps this fragment underneath, and the back-stack entry named after the category
        // lets Back return to the grid.
        fragmentTransaction.add(R.id.frameLayout_main, fragment, categoryName);
        fragmentTransaction.addToBackStack(categoryName);
        fragmentTransaction.commit();
    }

    @Override
    public void onCreateOptionsMenu(@NonNull Menu menu, @NonNull MenuInflater inflater) {
        // Clearing drops items inflated by the activity or earlier fragments, so only the search
        // menu is shown.
        menu.clear();
        inflater.inflate(R.menu.search_menu, menu);
        MenuItem item = menu.findItem(R.id.ic_searchView);
        SearchView searchView = (SearchView) MenuItemCompat.getActionView(item);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String s) {
                // Typing is consumed without filtering; only a submitted query acts.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String s) {
                if (connectionHelper.isConnected()) {
                    // Emptying the back stack first, with no addToBackStack on the replace, makes
                    // the results the new base screen.
                    popBackStackAll();
                    Fragment fragment = new SearchResultsFragment();
                    Bundle args = new Bundle();
                    args.putString("search_menu", s);
                    args.putString("typeLayout", "Landscape");
                    fragment.setArguments(args);
                    FragmentTransaction fragmentTransaction = getActivity().getSupportFragmentManager().beginTransaction();
                    fragmentTransaction.replace(R.id.frameLayout_main, fragment, s);
                    fragmentTransaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                // Returning false leaves the SearchView free to apply its own default submit
                // handling.
                return false;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }
}
