// Stand-in for the ad SDK (not served by any registry): only what this project calls.
package util;

import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

public final class CharsetUtil {
    public static Charset getDefaultCharset() {
        return StandardCharsets.UTF_8;
    }
}
