package app.listener;

public interface ItemClickListener {

    // type is the adapter's own type string
    void onClick(int position, String title, String type, String statusType, String id, String extra);
}
