/*
 * Binds CategoryItem entries into tiles that all come from one layout. The type given at
 * construction fixes the tile size once, in onCreateViewHolder. Each bind then picks either a
 * plain primary-colour tile or a two-colour gradient with a thumbnail. A tap passes the position,
 * the name, the adapter's type, the fixed layout "Landscape", the category id and the start colour
 * to the ItemClickListener.
 */
package app.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenlemex.status2021.R;

import app.listener.ItemClickListener;
import app.model.CategoryItem;

import java.util.List;

/**
 * Categories as tiles: a grid cell for type "category", else a cell of a horizontal strip. A tile
 * whose image is "no" (the strip's "view all" entry) shows only its name on a plain tile.
 */
public class CategoryAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<CategoryItem> items;
    private String type;
    private ItemClickListener listener;

    public CategoryAdapter(Context context, List<CategoryItem> items, String type, ItemClickListener listener) {
        this.context = context;
        this.items = items;
        this.type = type;
        this.listener = listener;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.category_item, parent, false);
        // Any type other than "category" overrides the inflated size with a fixed 120 by 70 dp
        // tile; at density 2.0 that becomes 240 by 140 px. Category cells keep the layout's own
        // size.
        if (!type.equals("category")) {
            float density = context.getResources().getDisplayMetrics().density;
            // The cast holds because inflate was given the parent, and RecyclerView's layout
            // params extend MarginLayoutParams.
            ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) view.getLayoutParams();
            params.width = (int) (120 * density);
            params.height = (int) (70 * density);
        }
        return new CategoryHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CategoryHolder categoryHolder = (CategoryHolder) holder;
        CategoryItem item = items.get(position);
        categoryHolder.name.setText(item.getName());
        // Both branches set the background and the image visibility, because a recycled holder may
        // still carry the other branch's state.
        if (item.getImage().equals("no")) {
            categoryHolder.itemView.setBackgroundColor(ContextCompat.getColor(context, R.color.colorPrimary));
            categoryHolder.imageView.setVisibility(View.GONE);
        } else {
            // Color.parseColor needs colour strings such as "#FF5722"; a malformed value throws
            // IllegalArgumentException while binding.
            categoryHolder.itemView.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
                    new int[]{Color.parseColor(item.getStartColor()), Color.parseColor(item.getEndColor())}));
            categoryHolder.imageView.setVisibility(View.VISIBLE);
            Glide.with(context).load(item.getImageThumb()).into(categoryHolder.imageView);
        }
        // The lambda captures the position from this bind, so the click reports where the holder
        // was last bound.
        categoryHolder.itemView.setOnClickListener(v -> listener.onClick(position, item.getName(), type,
                "Landscape", item.getId(), item.getStartColor()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CategoryHolder extends RecyclerView.ViewHolder {

        ImageView imageView;
        TextView name;

        CategoryHolder(View view) {
            super(view);
            imageView = view.findViewById(R.id.imageView_category_item);
            name = view.findViewById(R.id.textView_category_item);
        }
    }
}
