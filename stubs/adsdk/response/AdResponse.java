// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package response;

public class AdResponse {
    public final String body;

    public AdResponse(String body) {
        this.body = body;
    }
}
