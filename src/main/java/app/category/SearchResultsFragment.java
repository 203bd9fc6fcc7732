package app.category;

import androidx.fragment.app.Fragment;

public class SearchResultsFragment extends Fragment {
}
