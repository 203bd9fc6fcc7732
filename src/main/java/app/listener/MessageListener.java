/*
 * Callback that receives a single boolean flag from its caller.
 */
package app.listener;

public interface MessageListener {

    void onMessage(boolean flag);
}
