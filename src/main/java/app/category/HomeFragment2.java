/*
 * Shows a home screen with a horizontal strip of server-fetched categories above a child container
 * holding a HomeFragment, plus a search and language menu. onCreateView wires the views, registers
 * with the event bus and, when online, starts loadCategories and puts HomeFragment into the child
 * container; onDestroyView unregisters. Each successful reply refills the category list and ends
 * it with a "view all" entry, which openCategory recognises by its position. Tapping a category
 * swaps the child container to that category's items. "View all" and search submits replace the
 * activity-level frame instead, and OptionHolder events put HomeFragment back.
 */
package app.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;

import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.MenuItemCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import app.adapter.CategoryAdapter;
import app.model.CategoryItem;
import app.listener.ItemClickListener;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.AsyncHttpResponseHandler;
import com.loopj.android.http.RequestParams;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.Language;
import com.zenlemex.status2021.activity.MainActivity;
import com.zenlemex.status2021.util.ApiConfig;
import com.zenlemex.status2021.util.ConnectionHelper;
import com.zenlemex.status2021.util.EventBusHolder;
import com.zenlemex.status2021.util.OptionHolder;
import com.zenlemex.status2021.util.RequestSigner;

import cz.msebera.android.httpclient.Header;

import java.util.ArrayList;
import java.util.List;

import org.greenrobot.eventbus.Subscribe;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HomeFragment2 extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Rebuilt by each loadCategories call. Its last entry is the view-all item that openCategory
     * detects by index, so nothing may be appended after it.
     */
    private List<CategoryItem> categories;
    private CategoryAdapter adapter;
    private ProgressBar progressBar;
    private ItemClickListener itemClickListener;
    /**
     * Static, so one value is shared by every instance of this class. Each onCreateView points it
     * at its own view's button and hides it, and onDestroyView clears it only while it still
     * points at that view's button.
     */
    static FloatingActionButton fab;
    /**
     * Created in onCreateView with the item click listener. It serves connectivity checks and
     * every user message here, so it must exist before loadCategories or any menu callback runs.
     */
    private ConnectionHelper connectionHelper;

    /**
     * Requests one pop for each entry in the activity's back stack. popBackStack only queues the
     * pop, so the count does not shrink while this loop runs, and the queued pops empty the stack
     * once they execute.
     */
    private void popAllBackStack() {
        for (int i = 0; i < getActivity().getSupportFragmentManager().getBackStackEntryCount(); ++i) {
            getActivity().getSupportFragmentManager().popBackStack();
        }
    }

    /**
     * Posts one signed request for the home category list. On reply it refills categories and
     * installs a fresh CategoryAdapter on the strip. It does nothing while detached, and it clears
     * the list before sending so a repeated call does not duplicate entries.
     */
    private void loadCategories() {
        if (getActivity() != null) {
            categories.clear();
            progressBar.setVisibility(View.VISIBLE);

            AsyncHttpClient client = new AsyncHttpClient();

            RequestParams params = new RequestParams();
            // The request body is the RequestSigner object serialised by Gson into a JSON tree,
            // with method_name added to choose the server action. The whole JSON text is base64
            // encoded and sent as the single form field "data".
            JsonObject jsParams = (JsonObject) new Gson().toJsonTree(new RequestSigner(getActivity()));
            jsParams.addProperty("method_name", "home_cat_list");
            params.put("data", RequestSigner.base64Encode(jsParams.toString()));

            client.post(ApiConfig.API_URL, params, new AsyncHttpResponseHandler() {
                @Override
                public void onFailure(int statusCode, Header[] headers, byte[] responseBody, Throwable error) {
                    // Hidden before the activity check, so the spinner stops even after the
                    // fragment has left its activity.
                    progressBar.setVisibility(View.GONE);
                    if (getActivity() != null) {
                        connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                    }
                }

                @Override
                public void onSuccess(int statusCode, Header[] headers, byte[] responseBody) {
                    // A reply that arrives after the fragment has left its activity is dropped,
                    // because getResources and the adapter need a context.
                    if (getActivity() != null) {
                        String responseString = new String(responseBody);
                        try {
                            JSONObject jsonObject = new JSONObject(responseString);
                            // An error reply is recognised by the presence of ERROR_KEY. Status
                            // "-2" gets the session message, and every other code gets a plain
                            // message.
                            if (jsonObject.has(ApiConfig.ERROR_KEY)) {
                                String errorCode = jsonObject.getString("status");
                                String errorMsg = jsonObject.getString("message");
                                if (errorCode.equals("-2")) {
                                    connectionHelper.showSessionMessage(errorMsg);
                                } else {
                                    connectionHelper.showMessage(errorMsg);
                                }
                            } else {
                                // Every element must carry all six fields. A missing one throws
                                // JSONException, which ends the loop, shows the retry message and
                                // sets no adapter, while the items parsed before it stay in the
                                // list.
                                JSONArray jsonArray = jsonObject.getJSONArray(ApiConfig.DATA_KEY);
                                for (int i = 0; i < jsonArray.length(); i++) {
                                    JSONObject categoryObject = jsonArray.getJSONObject(i);
                                    final String id = categoryObject.getString("cid");
                                    final String categoryName = categoryObject.getString("category_name");
                                    final String categoryImage = categoryObject.getString("category_image");
                                    final String categoryImageThumb = categoryObject.getString("category_image_thumb");
                                    final String startColor = categoryObject.getString("start_color");
                                    final String endColor = categoryObject.getString("end_color");

                                    categories.add(new CategoryItem(id,
                                            categoryName,
                                            categoryImage,
                                            categoryImageThumb,
                                            startColor,
                                            endColor
                                    ));
                                }
                                // The view-all entry has an empty id and empty colours, and "no"
                                // for both image fields. Example: three categories from the server
                                // give a list of four, with view all at index 3, which equals
                                // size() - 1 in openCategory.
                                categories.add(new CategoryItem("",
                                        getResources().getString(R.string.view_all),
                                        "no",
                                        "no",
                                        "",
                                        ""));

                                // A new adapter is built on every successful load rather than
                                // notifying an earlier one.
                                adapter = new CategoryAdapter(getActivity(), categories, "", itemClickListener);
                                recyclerView.setAdapter(adapter);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                            connectionHelper.showMessage(getResources().getString(R.string.failed_try_again));
                        }
                    }
                    // Runs for every success reply, including error payloads and parse failures.
                    progressBar.setVisibility(View.GONE);
                }
            });
        }
    }

    /**
     * View all replaces the activity-level frame through the parent fragment manager, so this
     * screen is left. Any other category replaces only the child frame inside this fragment, so
     * the category strip stays visible. Neither transaction is added to the back stack.
     */
    private void openCategory(int position, String categoryName, String type, String layout, String id, String startColor) {
        // The last entry is the "view all" item
        if (position == categories.size() - 1) {
            Bundle bundle = new Bundle();
            Fragment fragment = new CategoryFragment();
            bundle.putString("type", "home_category");
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getFragmentManager().beginTransaction();
            transaction.replace(R.id.frameLayout_main,
                    fragment,
                    getResources().getString(R.string.category));
            transaction.commit();
        } else {
            Bundle bundle = new Bundle();
            Fragment fragment = new CategoryItemsFragment();
            bundle.putString("id", id);
            // categoryName is used both as the category name and as the fragment tag.
            bundle.putString("category_name", categoryName);
            bundle.putString("type", "home_category");
            bundle.putString("typeLayout", "Landscape");
            fragment.setArguments(bundle);
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.frameLayout_home_main,
                    fragment,
                    categoryName);
            transaction.commit();
        }
    }

    @Subscribe
    public void getNotify(OptionHolder optionHolder) {
        // Any OptionHolder event puts a new HomeFragment back into the child container, replacing
        // a category that openCategory opened there.
        Fragment fragment = new HomeFragment();
        FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
        transaction.replace(R.id.frameLayout_home_main,
                fragment,
                getResources().getString(R.string.home));
        // commitAllowingStateLoss lets the swap go through even when the event arrives after the
        // fragment's state was saved, where commit would throw.
        transaction.commitAllowingStateLoss();
    }

    @Override
    public void onCreateOptionsMenu(final Menu menu, MenuInflater inflater) {
        // Clearing first drops items that the host or an earlier call added, so the menu holds
        // only this inflated resource.
        menu.clear();
        inflater.inflate(R.menu.search_lg_menu, menu);
        final SearchView searchView = (SearchView) MenuItemCompat.getActionView(menu.findItem(R.id.ic_search_lg));

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextChange(String newText) {
                // Returning true claims each text change, so nothing happens until the query is
                // submitted.
                return true;
            }

            @Override
            public boolean onQueryTextSubmit(String query) {

                if (connectionHelper.isConnected()) {
                    // The back stack is emptied before the results replace the activity frame, so
                    // the results do not sit above screens stacked earlier.
                    popAllBackStack();
                    Bundle bundle = new Bundle();
                    Fragment fragment = new SearchResultsFragment();
                    bundle.putString("search_menu", query);
                    bundle.putString("typeLayout", "Landscape");
                    fragment.setArguments(bundle);
                    FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.frameLayout_main,
                            fragment,
                            query);
                    transaction.commit();
                } else {
                    connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
                }
                // Returning false lets the SearchView also run its default submit handling.
                return false;
            }
        });

        MenuItem menuItem = menu.findItem(R.id.search_language);

        menuItem.setOnMenuItemClickListener(new MenuItem.OnMenuItemClickListener() {
            @Override
            public boolean onMenuItemClick(MenuItem item) {
                Intent intent = new Intent(getActivity(), Language.class).putExtra("type", "menu");
                startActivity(intent);
                // Returning false leaves the click unconsumed, so normal menu item handling still
                // runs after the Language screen starts.
                return false;
            }
        });

        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = LayoutInflater.from(getActivity()).inflate(R.layout.home_main_fragment, container, false);

        // Paired with unregister in onDestroyView. getNotify receives events only between the two
        // calls.
        EventBusHolder.getEventBus().register(this);

        // The toolbar is read from a static field on MainActivity and may be null, in which case
        // the title is left unchanged.
        Toolbar toolbar = MainActivity.toolbar;
        if (toolbar != null) {
            toolbar.setTitle(getResources().getString(R.string.home));
        }

        categories = new ArrayList<>();
        // Adapter taps arrive here with the tapped position and category data and go to
        // openCategory. The listener and the list must exist before connectionHelper and
        // loadCategories, which use them.
        itemClickListener = (position, categoryName, type, layout, id, startColor) -> {
            openCategory(position, categoryName, type, layout, id, startColor);
        };

        connectionHelper = new ConnectionHelper(getActivity(), itemClickListener);
        fab = view.findViewById(R.id.fab_home_main);
        fab.setVisibility(View.GONE);

        progressBar = view.findViewById(R.id.progressBar_home_main_fragment);
        recyclerView = view.findViewById(R.id.recyclerView_home_main_fragment);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(),
                LinearLayoutManager.HORIZONTAL, false);
        recyclerView.setLayoutManager(layoutManager);

        // Offline, neither the categories nor the child HomeFragment are loaded, and the spinner
        // is hidden with only a connection message shown.
        if (connectionHelper.isConnected()) {
            loadCategories();
            FragmentTransaction transaction = getChildFragmentManager().beginTransaction();
            transaction.replace(R.id.frameLayout_home_main,
                    new HomeFragment(),
                    getResources().getString(R.string.home));
            transaction.commit();

        } else {
            connectionHelper.showMessage(getResources().getString(R.string.internet_connection));
            progressBar.setVisibility(View.GONE);
        }
        // Without this call, onCreateOptionsMenu is not invoked for this fragment.
        setHasOptionsMenu(true);
        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBusHolder.getEventBus().unregister(this);
        // A new Home may have set its own fab already; only this view's fab is let go
        if (fab == getView().findViewById(R.id.fab_home_main)) {
            fab = null;
        }
    }
}
