/*
 * Adapts a list of StatusItem to a ViewPager. instantiateItem inflates a fresh slider_item view
 * for each page, adds it to the container and returns the view itself as the page key. destroyItem
 * removes that same view, and isViewFromObject matches by identity, which works because the key
 * and the view are one object. The page count follows the list size, so the pager needs
 * notifyDataSetChanged after the list changes.
 */
package app.adapter;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.viewpager.widget.PagerAdapter;

import com.bumptech.glide.Glide;
import com.zenlemex.status2021.R;

import app.listener.ItemClickListener;
import app.model.StatusItem;

import java.util.List;

/**
 * The home slider: a page per status with its big thumbnail and title. A slide with an external
 * link opens it in the browser; any other opens the status through the listener.
 */
public class SliderAdapter extends PagerAdapter {

    private Context context;
    private String type;
    private List<StatusItem> items;
    private ItemClickListener listener;

    public SliderAdapter(Context context, String type, List<StatusItem> items, ItemClickListener listener) {
        this.context = context;
        this.type = type;
        this.items = items;
        this.listener = listener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @NonNull
    @Override
    public Object instantiateItem(@NonNull ViewGroup container, int position) {
        View view = LayoutInflater.from(context).inflate(R.layout.slider_item, container, false);
        ImageView imageView = view.findViewById(R.id.imageView_slider);
        TextView title = view.findViewById(R.id.textView_slider);
        StatusItem item = items.get(position);

        Glide.with(context).load(item.getImageUrl()).placeholder(R.drawable.placeholder_landscape).into(imageView);
        title.setText(item.getTitle());
        view.setOnClickListener(v -> {
            // Only isEmpty decides the branch: any non-empty string, well-formed or not, goes to
            // ACTION_VIEW.
            if (!item.getExternalLink().isEmpty()) {
                // The link is parsed as a URI and handed to whichever app handles ACTION_VIEW for
                // it.
                context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(item.getExternalLink())));
            } else {
                listener.onClick(position, item.getTitle(), type, item.getStatusType(), item.getId(), item.getLayout());
            }
        });
        // The page must be attached to the container here, because PagerAdapter expects
        // instantiateItem to add the view it returns.
        container.addView(view);
        return view;
    }

    @Override
    public void destroyItem(@NonNull ViewGroup container, int position, @NonNull Object object) {
        // Removes the view that instantiateItem returned as this page's object.
        container.removeView((View) object);
    }

    @Override
    public boolean isViewFromObject(@NonNull View view, @NonNull Object object) {
        return view == object;
    }
}
