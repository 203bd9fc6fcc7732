package app.category;

import androidx.fragment.app.Fragment;

public class CategoryItemsFragment extends Fragment {
}
