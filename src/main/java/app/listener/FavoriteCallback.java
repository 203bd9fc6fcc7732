/*
 * Callback that receives a favourite flag string and a message.
 */
package app.listener;

public interface FavoriteCallback {

    void onResult(String isFavourite, String message);
}
