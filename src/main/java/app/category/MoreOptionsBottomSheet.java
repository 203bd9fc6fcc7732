package app.category;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.material.bottomsheet.BottomSheetDialogFragment;
import com.zenlemex.status2021.R;

/**
 * The detail screen's more options: one row that shares the "url" argument (the media's address, or a quote's text) to
 * any app the user picks.
 */
public class MoreOptionsBottomSheet extends BottomSheetDialogFragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.more_options_bottom_sheet, container, false);
        String url = getArguments().getString("url");
        view.findViewById(R.id.ll_share_bottom_sheet).setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_SEND);
            intent.setType("text/plain");
            intent.putExtra(Intent.EXTRA_TEXT, url);
            startActivity(Intent.createChooser(intent, getResources().getString(R.string.share_to)));
            dismiss();
        });
        return view;
    }
}
