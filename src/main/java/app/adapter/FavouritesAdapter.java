/*
 * Feeds a RecyclerView with StatusItem cells plus one trailing footer. getItemCount reports one
 * more than the list. getItemViewType maps that extra position to the footer and every other
 * position to portrait or landscape, from the item's layout. Both cell types share one layout and
 * differ only in the height set at creation. The loading flag starts true; hideLoading clears it
 * and rebinds the footer so its progress bar disappears, while the footer row itself stays
 * counted.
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

import app.listener.ItemClickListener;
import app.model.StatusItem;

import java.util.List;

/**
 * A two-column grid: view type 0 is a landscape item over the whole row, 1 a portrait cell, 2 the
 * load-more footer, which stays last until hideLoading().
 */
public class FavouritesAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * These are public constants; the values only need to differ from one another, since
     * getItemViewType and onCreateViewHolder compare them.
     */
    public static final int VIEW_LANDSCAPE = 0, VIEW_PORTRAIT = 1, VIEW_FOOTER = 2;

    private Context context;
    private List<StatusItem> items;
    private ItemClickListener listener;
    private String type;
    /**
     * Starts true, so the footer shows a spinner until hideLoading is called.
     */
    private boolean loading = true;

    public FavouritesAdapter(Context context, List<StatusItem> items, ItemClickListener listener, String type) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.type = type;
    }

    @Override
    public int getItemViewType(int position) {
        // A position equal to the list size is the extra slot added by getItemCount; for example,
        // with 6 items, position 6 is the footer.
        if (position == items.size()) {
            return VIEW_FOOTER;
        }
        return items.get(position).getLayout().equals("Portrait") ? VIEW_PORTRAIT : VIEW_LANDSCAPE;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        if (viewType == VIEW_FOOTER) {
            return new FooterHolder(LayoutInflater.from(context).inflate(R.layout.load_more_item, parent, false));
        }
        View view = LayoutInflater.from(context).inflate(R.layout.portrait_status_item, parent, false);
        float density = context.getResources().getDisplayMetrics().density;
        // New layout params give a full-width cell with a fixed height: 260 dp for portrait, 190
        // dp otherwise. At density 3.0 a portrait cell is 780 px tall.
        view.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                (int) ((viewType == VIEW_PORTRAIT ? 260 : 190) * density)));
        return new CellHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        // The footer check must come first, because items.get at the footer position would be out
        // of range.
        if (holder instanceof FooterHolder) {
            ((FooterHolder) holder).progressBar.setVisibility(loading ? View.VISIBLE : View.GONE);
            return;
        }
        CellHolder cellHolder = (CellHolder) holder;
        StatusItem item = items.get(position);
        int placeholder = item.getLayout().equals("Portrait") ? R.drawable.placeholder_portable : R.drawable.placeholder_landscape;
        Glide.with(context).load(item.getImageUrl()).placeholder(placeholder).into(cellHolder.imageView);
        cellHolder.title.setText(item.getTitle());
        // The last click argument is the item's layout, so the receiver can tell portrait from
        // landscape.
        cellHolder.itemView.setOnClickListener(v -> listener.onClick(position, item.getTitle(), type,
                item.getStatusType(), item.getId(), item.getLayout()));
    }

    @Override
    public int getItemCount() {
        return items.size() + 1;
    }

    /**
     * Only the footer position is rebound; the cells are left untouched.
     */
    public void hideLoading() {
        loading = false;
        notifyItemChanged(items.size());
    }

    static class CellHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView title;

        CellHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView_portrait_status);
            title = view.findViewById(R.id.textView_portrait_status);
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
