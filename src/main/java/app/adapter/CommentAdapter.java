/*
 * Binds CommentItem rows: the avatar loaded through Glide with a placeholder, then the user name,
 * text and date. A delete icon shows only when a listener was supplied, a user is logged in
 * through ConnectionHelper and that user's id equals the comment's. Tapping the icon reports the
 * position, comment text, adapter type, status type, comment id and post id to the listener, which
 * carries out the deletion.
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
import com.zenlemex.status2021.util.ConnectionHelper;

import app.listener.ItemClickListener;
import app.model.CommentItem;

import java.util.List;

import de.hdodenhof.circleimageview.CircleImageView;

/**
 * Comments with the writer's avatar, name, text and date. Given a listener, a row of the
 * logged-in user's own comment offers delete, which hands the comment to the listener.
 */
public class CommentAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    private Context context;
    private List<CommentItem> items;
    private ItemClickListener listener;
    private String type;
    private ConnectionHelper connectionHelper;

    /**
     * Display-only use: with a null listener and an empty type, every delete icon stays hidden.
     */
    public CommentAdapter(Context context, List<CommentItem> items) {
        this(context, items, null, "");
    }

    // AllComment's list, where own comments can be deleted
    public CommentAdapter(Context context, List<CommentItem> items, ItemClickListener listener, String type) {
        this.context = context;
        this.items = items;
        this.listener = listener;
        this.type = type;
        // The helper is kept for each bind, which reads the login state and the current user id
        // from it.
        connectionHelper = new ConnectionHelper(context);
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new CommentHolder(LayoutInflater.from(context).inflate(R.layout.comment_item, parent, false));
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
        CommentHolder commentHolder = (CommentHolder) holder;
        CommentItem item = items.get(position);
        // The placeholder shows until Glide finishes loading the avatar.
        Glide.with(context).load(item.getUserImage()).placeholder(R.drawable.user_profile).into(commentHolder.avatar);
        commentHolder.userName.setText(item.getUserName());
        commentHolder.text.setText(item.getCommentText());
        commentHolder.date.setText(item.getCommentDate());

        // The listener and login checks come first, so the user-id comparison runs only for a
        // logged-in viewer with a listener present.
        boolean own = listener != null && connectionHelper.isLoggedIn() && connectionHelper.getUserId().equals(item.getUserId());
        // Visibility is set both ways on every bind, because holders are recycled between own
        // comments and others' comments.
        commentHolder.delete.setVisibility(own ? View.VISIBLE : View.GONE);
        // The listener gets the comment id in the id slot and the post id in the last slot,
        // captured from this bind's item.
        commentHolder.delete.setOnClickListener(v -> listener.onClick(position, item.getCommentText(), type,
                item.getStatusType(), item.getCommentId(), item.getPostId()));
    }

    @Override
    public int getItemCount() {
        return items.size();
    }

    static class CommentHolder extends RecyclerView.ViewHolder {

        CircleImageView avatar;
        TextView userName, text, date;
        ImageView delete;

        CommentHolder(View view) {
            super(view);
            avatar = view.findViewById(R.id.imageView_comment_item);
            userName = view.findViewById(R.id.textView_userName_comment_item);
            text = view.findViewById(R.id.textView_text_comment_item);
            date = view.findViewById(R.id.textView_date_comment_item);
            delete = view.findViewById(R.id.imageView_delete_comment_item);
        }
    }
}
