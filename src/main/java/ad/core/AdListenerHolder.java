/*
 * Holds one mutable AdStateListener reference; it stays null until set, and each set replaces the
 * previous listener.
 */
package ad.core;

public class AdListenerHolder {
    private AdStateListener listener;

    public AdStateListener getListener() {
        return listener;
    }

    public void setListener(AdStateListener listener) {
        this.listener = listener;
    }
}
