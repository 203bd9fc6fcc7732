/*
 * Binds StatusItem entries into cells from portrait_status_item and sizes each cell from its
 * layout on every bind, so one view type serves both shapes. Because the size is set in
 * onBindViewHolder, a holder recycled from a portrait item to a landscape one gets the right size.
 * Taps report the position, title, type, status type, id and layout to the listener.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;
import com.zenlemex.status2021.R;

import app.listener.ItemClickListener;
import app.model.StatusItem;

import java.util.List;

/**
 * A horizontal strip of statuses; a portrait status gets a tall cell, any other a wide one.
 */
public class PortraitStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<StatusItem> items;
    private ItemClickListener listener;
    private String type;

    public PortraitStatusAdapter(Context context, List<StatusItem> items, ItemClickListener listener, String type) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.type = type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CellHolder(LayoutInflater.from(context).inflate(R.layout.portrait_status_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CellHolder cellHolder = (CellHolder) holder;
        StatusItem item = items.get(position);
        // Exact match on "Portrait"; any other value is treated as landscape.
        boolean portrait = item.getLayout().equals("Portrait");
        float density = context.getResources().getDisplayMetrics().density;
        // Portrait cells are 110 by 190 dp, others 220 by 130 dp; at density 2.0 that is 220 by
        // 380 px against 440 by 260 px. The new params carry no margins, so any margins from the
        // inflated layout are dropped.
        cellHolder.itemView.setLayoutParams(new RecyclerView.LayoutParams(
                (int) ((portrait ? 110 : 220) * density), (int) ((portrait ? 190 : 130) * density)));
        Glide.with(context).load(item.getImageUrl())
                .placeholder(portrait ? R.drawable.placeholder_portable : R.drawable.placeholder_landscape)
                .into(cellHolder.imageView);
        cellHolder.title.setText(item.getTitle());
        // Captures this bind's position and item for the click.
        cellHolder.itemView.setOnClickListener(v -> listener.onClick(position, item.getTitle(), type,
                item.getStatusType(), item.getId(), item.getLayout()));
    }

    @Override
    public int getItemCount() {
        return items.size();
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
}
