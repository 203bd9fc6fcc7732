package app.category;

import android.view.View;

import com.google.gson.JsonObject;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.activity.MainActivity;

/**
 * The statuses whose titles hold the searched text ("search_menu"), in landscape rows, page by
 * page: CategoryItemsFragment's list for another request.
 */
public class SearchResultsFragment extends CategoryItemsFragment {

    private String searchText;

    @Override
    protected void addRequestFields(JsonObject json) {
        json.addProperty("method_name", "search_status");
        json.addProperty("search_text", searchText);
    }

    @Override
    protected String listType() {
        return "search";
    }

    @Override
    protected void setUpScreen(View view) {
        searchText = getArguments().getString("search_menu");
        view.findViewById(R.id.fab_sub_category).setVisibility(View.GONE);
        MainActivity.toolbar.setTitle(searchText);
    }
}
