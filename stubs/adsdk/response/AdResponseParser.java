// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package response;

import android.content.Context;

import parser.Parser;

public class AdResponseParser implements Parser<AdResponse> {
    public AdResponseParser(Context context) {
    }

    @Override
    public AdResponse parse(String body) {
        return new AdResponse(body);
    }
}
