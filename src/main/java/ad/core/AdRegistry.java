/*
 * Keeps a static, int-keyed table of response handlers and lets callers look up the Ad a handler
 * holds. Each handler turns downloaded bytes into an AdResponse by decoding them to text and
 * parsing them with the handler's context. The nested enums name the outcomes of loading and
 * showing an ad and the events an ad can raise.
 */
package ad.core;

import android.content.Context;
import android.util.SparseArray;

import errors.ErrorCode;
import model.Ad;
import parser.Parser;
import response.AdResponse;
import response.AdResponseParser;
import util.CharsetUtil;
import util.Downloader;
import util.SdkLog;

public class AdRegistry {

    private static AdResponseHandler.AdCallback defaultListener = new AdResponseHandler.AdCallback() {
    };

    /**
     * Shared by every caller through static access; an int handle identifies one handler.
     */
    static SparseArray<AdResponseHandler> adHandlers = new SparseArray<>();

    /**
     * Returns null both when no handler is registered under the handle and when the handler has no
     * ad.
     */
    public static Ad findAd(int handle) {
        AdResponseHandler handler = adHandlers.get(handle);
        if (handler != null) {
            return handler.getAd();
        } else {
            return null;
        }
    }

    private static class AdResponseHandler implements Downloader.Request<AdResponse>  {

        private interface AdCallback {
        }

        private Context context;
        private Ad ad;

        private Ad getAd() {
            return ad;
        }

        /**
         * Returns null for null input and for a parser UnsupportedOperationException; that
         * exception is logged under ERR_HTTP_REQUEST first, and other runtime exceptions reach the
         * caller.
         */
        @Override
        public AdResponse makeResponse(byte[] bytes) {
            if (bytes == null) {
                return null;
            }

            Parser<AdResponse> parser = new AdResponseParser(context);
            try {
                // Bytes are decoded with the charset CharsetUtil supplies before parsing, so the
                // parser always receives text rather than raw bytes.
                return parser.parse(new String(bytes, CharsetUtil.getDefaultCharset()));
            } catch (UnsupportedOperationException e) {
                SdkLog.logError(ErrorCode.ERR_HTTP_REQUEST, e);
                return null;
            }
        }

        @Override
        public String getRequestUrl() {
            return "";
        }
    }

    public enum AdLoadResult {
        SUCCESS,
        INVALID_RESPONSE_TYPE,
        FAILED_AD_REQUEST,
        FAILED_AD_DOWNLOAD
    }

    public enum AdShowResult {
        AD_SHOW_SUCCESS,
        AD_LOAD_INCOMPLETE,
        AD_REQUEST_INCOMPLETE,
        AD_DOWNLOAD_INCOMPLETE,
        AD_FREQUENCY_NOT_REACHABLE,
        AD_SHOW_ALREADY
    }

    public enum AdEvent {
        DOWNLOAD,
        CLOSE,
        INFORMATION
    }
}
