/*
 * Callback that receives one string key for an action.
 */
package app.listener;

public interface ActionListener {

    void onAction(String key);
}
