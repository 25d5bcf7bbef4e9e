/*
 * Hosts the raid board in a WebView and provides the page set-up that the friend tab reuses.
 * onCreateView builds the page through setUpPage, with handleUrl as the link filter. It then loads
 * either the "url" argument or the board's default address. setUpPage connects the progress bar,
 * the back key and link routing. handleUrl keeps portal links inside the view and hands every
 * other link to an ACTION_VIEW intent. handleBackKey steps back through the WebView history before
 * it offers to close the activity.
 */
package app.chat;

import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;

import com.rallatia.gofriend.R;

import java.util.function.Predicate;
import java.util.regex.Pattern;

/**
 * Raid invitation board (tab 0). Portal pages stay in this view; any other link opens outside.
 */
public class RaidWebFragment extends Fragment {
    public WebView webView;
    public String url;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_raid_web, container, false);
        webView = setUpPage(this, view, R.id.webView_raid, this::handleUrl);
        Bundle bundle = getArguments();
        // The default page applies only when there are no arguments at all; when a bundle is
        // present, its "url" entry is used as it stands.
        url = bundle == null ? "https://portal.example/invitation_raid_bbs/" : bundle.getString("url");
        webView.loadUrl(url);
        return view;
    }

    /**
     * Page set-up shared with GoFriendWebFragment: progress bar, back key, link routing through
     * handleUrl (true: the app took the link), JavaScript and DOM storage.
     */
    public static WebView setUpPage(Fragment fragment, View view, int webViewId, Predicate<String> handleUrl) {
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(Color.rgb(30, 144, 255), PorterDuff.Mode.SRC_IN);
        WebView webView = view.findViewById(webViewId);
        webView.setOnKeyListener((v, keyCode, event) -> handleBackKey(fragment, webView, keyCode, event));
        // A true result from the predicate tells the WebView the app has handled the link and the
        // WebView must not load it; false lets the WebView load it in place.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return handleUrl.test(request.getUrl().toString());
            }

            // Older platform versions call only this String overload, so both overloads route
            // through the same predicate.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl.test(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // The bar is hidden only at exactly 100 and is shown again for any lower progress
                // value, such as when a new page starts.
                progressBar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
                progressBar.setProgress(newProgress);
            }
        });
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        return webView;
    }

    // ポータル内はこの WebView で表示、それ以外は外部アプリ
    private boolean handleUrl(String url) {
        // The pattern is anchored with ^, so the portal prefix has to begin the URL; a link that
        // has it only inside a query string is still sent out.
        if (Pattern.compile("^https://portal.example/").matcher(url).find()) {
            return false;
        }
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
    }

    // 戻るキー: 履歴があれば戻る、なければ終了確認
    private static boolean handleBackKey(Fragment fragment, WebView webView, int keyCode, KeyEvent event) {
        // Only the key release is handled, so each back press acts once; the press, and every
        // other key, is left for default handling.
        if (keyCode != KeyEvent.KEYCODE_BACK || event.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        if (webView.canGoBack()) {
            // Both the history step and the dialog are posted to the WebView's queue, so they run
            // after this listener has returned.
            webView.post(webView::goBack);
        } else {
            webView.post(() -> new AlertDialog.Builder(fragment.getActivity())
                    .setTitle(fragment.getString(R.string.confirmation))
                    .setMessage(fragment.getString(R.string.appexit_msg))
                    .setPositiveButton("OK", (dialog, which) -> fragment.requireActivity().finish())
                    .setNegativeButton(fragment.getString(R.string.cancel), null)
                    .show());
        }
        // The release is reported as consumed even though the step or dialog has only been queued.
        return true;
    }
}
