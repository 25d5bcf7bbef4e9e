/*
 * One-method callback interface that adds an event notification carrying both the ad view and the
 * slot it belongs to, on top of the lifecycle callbacks.
 */
package ad.core;

public interface AdEventListener extends AdLifecycleListener {
    void onAdEvent(AdView adView, AdSlot slot);
}
