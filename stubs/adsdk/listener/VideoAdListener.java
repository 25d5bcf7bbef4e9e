// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package listener;

public interface VideoAdListener {
    interface LoadCallback<AD> {
        void onSuccess(AD ad);

        void onFailure(Throwable throwable);
    }
}
