package app.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import app.listener.ItemClickListener;
import app.model.StatusItem;

import java.util.List;

public class HomeStatusAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    public HomeStatusAdapter(Context context, List<StatusItem> items, ItemClickListener listener, String type) {
    }

    public HomeStatusAdapter(Context context, List<StatusItem> items, String userId, String type, ItemClickListener listener) {
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        return new RecyclerView.ViewHolder(new View(parent.getContext())) { };
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
    }

    @Override
    public int getItemCount() {
        return 0;
    }

    public void hideLoadMore() {
    }

    public void showEndOfList() {
    }
}
