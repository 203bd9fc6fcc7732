/*
 * Binds StatusItem rows from home_status_item: thumbnail, title, category, formatted view and like
 * counts, and a liked icon. One footer slot sits past the end of the list, and its spinner follows
 * the loading flag. getItemCount is the list size plus one, and getItemViewType marks that last
 * position as the footer. Row taps report the position, title, type, status type, id and layout to
 * the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenlemex.status2021.R;
import com.zenlemex.status2021.util.ConnectionHelper;

import app.listener.ItemClickListener;
import app.model.StatusItem;

import java.util.List;

/**
 * Landscape rows with view and like counts; the last row is a load-more footer until
 * hideLoading() hides it.
 */
public class HomeStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are private view types; the footer is the only position equal to items.size().
     */
    private static final int VIEW_ITEM = 0, VIEW_FOOTER = 1;

    private Context context;
    private List<StatusItem> items;
    private ItemClickListener listener;
    private String type;
    /**
     * Empty by default; only the five-argument constructor sets an owner for the review check.
     */
    private String ownerId = "";
    private ConnectionHelper connectionHelper;
    /**
     * Stays true until hideLoading, so the footer spinner shows while more pages may come.
     */
    private boolean loading = true;

    public HomeStatusAdapter(Context context, List<StatusItem> items, ItemClickListener listener, String type) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.type = type;
        connectionHelper = new ConnectionHelper(context);
    }

    // MyUploadFragment's list of one user's statuses
    public HomeStatusAdapter(Context context, List<StatusItem> items, String ownerId, String type, ItemClickListener listener) {
        // Chains to the main constructor first, so the helper and the other fields are set, then
        // records the owner.
        this(context, items, listener, type);
        this.ownerId = ownerId;
    }

    @Override
    public int getItemViewType(int position) {
        return position == items.size() ? VIEW_FOOTER : VIEW_ITEM;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_FOOTER) {
            return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.load_more_item, parent, false));
        }
        return new StatusHolder(LayoutInflater.from(context).inflate(R.layout.home_status_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer is handled before items.get, because its position is one past the end of the
        // list.
        if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            return;
        }
        StatusHolder statusHolder = (StatusHolder) holder;
        StatusItem item = items.get(position);

        Glide.with(context).load(item.getImageUrl()).placeholder(R.drawable.placeholder_landscape).into(statusHolder.imageView);
        statusHolder.title.setText(item.getTitle());
        statusHolder.category.setText(item.getCategoryName());
        // Counts arrive as strings and are parsed with Double.parseDouble before formatCount; a
        // non-numeric value throws NumberFormatException while binding.
        statusHolder.views.setText(connectionHelper.formatCount(Double.parseDouble(item.getViewCount())));
        statusHolder.likes.setText(connectionHelper.formatCount(Double.parseDouble(item.getLikeCount())));
        // Only the exact string "true" shows the filled like icon; any other value shows the
        // outline icon.
        statusHolder.likeImage.setImageResource(item.getLiked().equals("true") ? R.drawable.like_hov : R.drawable.like_ic);

        // Only the owner, logged in, sees which of his statuses still wait for review
        boolean inReview = type.equals("my_video") && item.getIsReviewed().equals("false")
                && connectionHelper.isLoggedIn() && connectionHelper.getUserId().equals(ownerId);
        // Set in both directions, because a recycled holder may have shown the badge for another
        // row.
        statusHolder.review.setVisibility(inReview ? View.VISIBLE : View.GONE);

        // The listener gets this adapter's type as the third argument and the item's layout as the
        // last.
        statusHolder.itemView.setOnClickListener(v -> listener.onClick(position, item.getTitle(),
                type, item.getStatusType(), item.getId(), item.getLayout()));
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    /**
     * Clears the flag and rebinds only the footer position; the footer row stays counted, and only
     * its progress bar is hidden.
     */
    public void hideLoading() {
        loading = false;
        notifyItemChanged(items.size());
    }

    static class StatusHolder extends RecyclerView.ViewHolder {

        ImageView imageView, likeImage;
        TextView title, category, views, likes, review;

        StatusHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView_home_status);
            likeImage = view.findViewById(R.id.imageView_like_home_status);
            title = view.findViewById(R.id.textView_title_home_status);
            category = view.findViewById(R.id.textView_category_home_status);
            views = view.findViewById(R.id.textView_view_home_status);
            likes = view.findViewById(R.id.textView_like_home_status);
            review = view.findViewById(R.id.textView_review_home_status);
        }
    }

    static class FooterHolder extends RecyclerView.ViewHolder {

        ProgressBar progressBar;

        FooterHolder(View view) {
            super(view);
            progressBar = view.findViewById(R.id.progressbar_load_more);
        }
    }
}
