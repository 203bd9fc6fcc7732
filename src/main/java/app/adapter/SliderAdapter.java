package app.adapter;

import android.content.Context;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import app.listener.ItemClickListener;
import app.model.StatusItem;

import java.util.List;

public class SliderAdapter extends PagerAdapter {

    public SliderAdapter(Context context, String type, List<StatusItem> items, ItemClickListener listener) {
    }

    @Override
    public int getCount() {
        return 0;
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
