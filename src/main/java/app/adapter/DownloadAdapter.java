/*
 * Shows StatusItem entries as a thumbnail and a title inflated from download_adapter, with no
 * click handling. The adapter reads the caller's List directly, so the caller must call a notify
 * method after changing it.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.model.StatusItem;

import com.bumptech.glide.Glide;
import com.google.android.material.textview.MaterialTextView;
import com.zenlemex.status2021.R;

import java.util.List;

// The recorded downloads: the status's thumbnail and title, as rows (landscape) or grid cells (portrait)
public class DownloadAdapter extends RecyclerView.Adapter<DownloadAdapter.ViewHolder> {

    private Context context;
    private List<StatusItem> items;

    public DownloadAdapter(Context context, List<StatusItem> items) {
        this.context = context;
        this.items = items;
    }

    @NonNull
    @Override
    public ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new ViewHolder(LayoutInflater.from(context).inflate(R.layout.download_adapter, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull ViewHolder holder, int position) {
        StatusItem item = items.get(position);
        holder.title.setText(item.getTitle());
        // The placeholder follows the item's layout: exactly "Portrait" picks the tall one, and
        // any other value, including different case, picks the wide one.
        Glide.with(context).load(item.getImageUrl())
                .placeholder(item.getLayout().equals("Portrait") ? R.drawable.placeholder_portable : R.drawable.placeholder_landscape)
                .into(holder.image);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    /**
     * Finds the two views once, at creation, so binding doesn't search the view tree again.
     */
    public static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView image;
        private MaterialTextView title;

        public ViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.imageView_download_adapter);
            title = itemView.findViewById(R.id.textView_download_adapter);
        }
    }
}
