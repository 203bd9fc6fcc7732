/*
 * Binds a list of File objects into portrait cells, and Glide loads each File object directly. The
 * play mark depends only on whether the name ends in ".mp4". A tap passes the position and this
 * adapter's type, plus the file name twice and the full path twice in the listener's remaining
 * slots.
 */
package app.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ItemClickListener;

import com.bumptech.glide.Glide;
import com.zenlemex.status2021.R;

import java.io.File;

import java.util.List;

/**
 * Grid of local status files (WhatsApp's or the saved ones); a video shows its first frame under a
 * play mark. A tap hands the position and this adapter's type ("image"/"video") to the listener.
 */
public class PortraitAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<File> files;
    private ItemClickListener listener;
    private String type;

    public PortraitAdapter(Context context, List<File> files, ItemClickListener listener, String type) {
        this.context = context;
        this.files = files;
        this.listener = listener;
        this.type = type;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        View view = LayoutInflater.from(context).inflate(R.layout.portrait_adapter, parent, false);
        return new ViewHolder(view);
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        ViewHolder viewHolder = (ViewHolder) holder;
        File file = files.get(position);
        // The portrait placeholder shows while Glide reads the file.
        Glide.with(context).load(file).placeholder(R.drawable.placeholder_portable).into(viewHolder.imageView);
        // The match is case-sensitive: "clip.mp4" shows the mark, but "clip.MP4" does not.
        viewHolder.imageViewPlay.setVisibility(file.getName().endsWith(".mp4") ? View.VISIBLE : View.GONE);
        // The slots are filled as name, type, path, path, name, so the receiver finds the path in
        // both the status-type slot and the id slot.
        viewHolder.itemView.setOnClickListener(v ->
                listener.onClick(position, file.getName(), type, file.getPath(), file.getPath(), file.getName()));
    }

    @Override
    public int getItemCount() {
        return files.size();
    }

    /**
     * Private holder; onBindViewHolder casts the generic holder back to this type.
     */
    private static class ViewHolder extends RecyclerView.ViewHolder {

        private ImageView imageView, imageViewPlay;

        ViewHolder(View itemView) {
            super(itemView);
            imageView = itemView.findViewById(R.id.imageView_portrait_adapter);
            imageViewPlay = itemView.findViewById(R.id.imageView_play_portrait_adapter);
        }
    }
}
