// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package ad.core;

public class AdView {
}
