/*
 * Shows a web page inside a fragment's WebView, loading the "url" argument or a fixed default
 * page, with a progress bar tracking the load. Link clicks go through one routing rule: chat pages
 * (unless the device language is Japanese) open a ChatFragment and select tab 2, raid invitation
 * pages open a RaidWebFragment and select tab 0, other pages on the same site load in place, and
 * any other address goes to an outside app. The back key is turned into a message on
 * messageHandler. Message 1 steps back in the WebView's history, and message 2 asks whether to
 * close the host activity.
 */
package app.chat;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;

import com.rallatia.gofriend.R;
import com.google.android.material.tabs.TabLayout;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FriendWebFragment extends Fragment {

    private static final String TAG = "e0";
    /**
     * Set in onCreateView from the "url" argument, or to the default page when there are no
     * arguments, then loaded into webView.
     */
    public String url;
    public WebView webView;

    // 1: navigate back in the WebView, 2: ask whether to exit the app
    private Handler messageHandler = new Handler() {
        // Message codes other than 1 and 2 are ignored.
        @Override
        public void handleMessage(Message message) {
            int what = message.what;
            if (what != 1) {
                if (what != 2) {
                    return;
                }
                // Positive button finishes the activity through closeActivity; the negative button
                // has no listener, so it only dismisses the dialog.
                AlertDialog.Builder builder = new AlertDialog.Builder(FriendWebFragment.this.getActivity());
                builder.setTitle(FriendWebFragment.this.getString(R.string.confirmation));
                builder.setMessage(FriendWebFragment.this.getString(R.string.appexit_msg));
                builder.setPositiveButton("OK", (dialog, which) -> onExitConfirmed(dialog, which));
                builder.setNegativeButton(FriendWebFragment.this.getString(R.string.cancel), null);
                builder.show();
                return;
            }
            FriendWebFragment.this.goBack();
        }

        private void onExitConfirmed(DialogInterface dialog, int which) {
            FriendWebFragment.this.closeActivity();
        }
    };

    /**
     * Only the release of the back key is consumed. The press returns false, and so does every
     * other key, so those events carry on to other handlers.
     */
    private boolean handleKey(View view, int keyCode, KeyEvent keyEvent) {
        // canGoBack picks the message: after one in-place link, going back returns to the earlier
        // page; on the first page the exit dialog appears instead.
        if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.getAction() == KeyEvent.ACTION_UP && this.webView.canGoBack()) {
            // Posting to the handler runs the action on a later turn of its message queue, after
            // this listener has returned.
            this.messageHandler.sendEmptyMessage(1);
            return true;
        }
        if (keyCode != KeyEvent.KEYCODE_BACK || keyEvent.getAction() != KeyEvent.ACTION_UP) {
            return false;
        }
        this.messageHandler.sendEmptyMessage(2);
        return true;
    }

    private void goBack() {
        this.webView.goBack();
    }

    private void closeActivity() {
        // getActivity() is null once the fragment is detached, so there is nothing to finish then.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself.
        View rootView = layoutInflater.inflate(R.layout.tab5, viewGroup, false);
        ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
        // SRC_IN paints the fixed RGB colour (30, 144, 255) only where the drawable is already
        // drawn.
        progressBar.getProgressDrawable().setColorFilter(Color.rgb(30, 144, 255), PorterDuff.Mode.SRC_IN);
        this.webView = rootView.findViewById(R.id.webView_friend);
        this.webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView webView, int newProgress) {
                super.onProgressChanged(webView, newProgress);
                // 100 marks a finished load and hides the bar; any lower value shows it and sets
                // the current percentage.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });
        this.webView.setOnKeyListener((view, keyCode, keyEvent) -> handleKey(view, keyCode, keyEvent));
        // Lets http sub-resources load inside https pages.
        this.webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        this.webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView webView, String url, Bitmap favicon) {
                super.onPageStarted(webView, url, favicon);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView webView, WebResourceRequest webResourceRequest) {
                try {
                    // Two-letter language code of the default locale, compared with "ja" below.
                    String language = Locale.getDefault().getLanguage();
                    String uri = webResourceRequest.getUrl().toString();
                    // Each pattern is anchored with ^, so it only matches at the start of the
                    // address. Order matters: a raid invitation address also matches the site-wide
                    // pattern, so it must be tested first to reach RaidWebFragment.
                    Matcher matcher = Pattern.compile("^https://portal.example/invitation_raid_bbs/").matcher(uri);
                    Matcher matcher2 = Pattern.compile("^https://portal.example/").matcher(uri);
                    // With language "ja", a chat address fails this test, misses the raid pattern,
                    // matches the site-wide pattern and loads in place here.
                    if (Pattern.compile("^https://portal.example/chat_global").matcher(uri).find() && !language.equals("ja")) {
                        ChatFragment chatFragment = new ChatFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", uri);
                        chatFragment.setArguments(bundle);
                        // requireActivity throws IllegalStateException when the fragment is
                        // detached; the catch below then cancels the navigation.
                        FragmentTransaction transaction = FriendWebFragment.this.requireActivity().getSupportFragmentManager().beginTransaction();
                        // The new fragment fills the chat container, and the back-stack entry lets
                        // the back button undo the swap.
                        transaction.replace(R.id.webView_chat, chatFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        TabLayout tabLayout = FriendWebFragment.this.requireActivity().findViewById(R.id.tabLayout);
                        // Tab index 2 is the third tab; a missing tab makes getTabAt return null,
                        // and the resulting exception is caught below.
                        tabLayout.getTabAt(2).select();
                        return true;
                    }
                    if (matcher.find()) {
                        RaidWebFragment raidWebFragment = new RaidWebFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", uri);
                        raidWebFragment.setArguments(bundle);
                        FragmentTransaction transaction = FriendWebFragment.this.requireActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.webView_raid, raidWebFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        TabLayout tabLayout = FriendWebFragment.this.requireActivity().findViewById(R.id.tabLayout);
                        tabLayout.getTabAt(0).select();
                        return true;
                    }
                    if (matcher2.find()) {
                        // Returning false lets this WebView load the same-site page itself.
                        return false;
                    }
                    // Hands the address to whichever app handles ACTION_VIEW; if none does, the
                    // exception is caught and the load is still cancelled.
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
                    FriendWebFragment.this.startActivity(intent);
                    return true;
                } catch (Exception unused) {
                    Log.i(FriendWebFragment.TAG, "shouldOverrideUrlLoading catch Err");
                    return true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView webView, String url) {
                try {
                    String language = Locale.getDefault().getLanguage();
                    Matcher matcher = Pattern.compile("^https://portal.example/invitation_raid_bbs/").matcher(url);
                    Matcher matcher2 = Pattern.compile("^https://portal.example/").matcher(url);
                    if (Pattern.compile("^https://portal.example/chat_global").matcher(url).find() && !language.equals("ja")) {
                        ChatFragment chatFragment = new ChatFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        chatFragment.setArguments(bundle);
                        FragmentTransaction transaction = FriendWebFragment.this.requireActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.webView_chat, chatFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        TabLayout tabLayout = FriendWebFragment.this.requireActivity().findViewById(R.id.tabLayout);
                        tabLayout.getTabAt(2).select();
                        return true;
                    }
                    if (matcher.find()) {
                        RaidWebFragment raidWebFragment = new RaidWebFragment();
                        Bundle bundle = new Bundle();
                        bundle.putString("url", url);
                        raidWebFragment.setArguments(bundle);
                        FragmentTransaction transaction = FriendWebFragment.this.requireActivity().getSupportFragmentManager().beginTransaction();
                        transaction.replace(R.id.webView_raid, raidWebFragment);
                        transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                        transaction.addToBackStack(null);
                        transaction.commit();
                        TabLayout tabLayout = FriendWebFragment.this.requireActivity().findViewById(R.id.tabLayout);
                        tabLayout.getTabAt(0).select();
                        return true;
                    }
                    if (matcher2.find()) {
                        return false;
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    FriendWebFragment.this.startActivity(intent);
                    return true;
                } catch (Exception unused) {
                    Log.i(FriendWebFragment.TAG, "shouldOverrideUrlLoading catch Err");
                    return true;
                }
            }
        });
        Bundle arguments = getArguments();
        // When arguments exist, their "url" value is used as given; the default page is used only
        // when there are no arguments.
        this.url = arguments != null ? arguments.getString("url") : "https://portal.example/friend_global";
        this.webView.loadUrl(this.url);
        this.webView.getSettings().setUseWideViewPort(true);
        this.webView.getSettings().setLoadWithOverviewMode(true);
        String userAgentString = this.webView.getSettings().getUserAgentString();
        // Every request from this WebView carries the platform's default user agent plus the "
        // GOFRIEND Android" suffix.
        this.webView.getSettings().setUserAgentString(userAgentString + " GOFRIEND Android");
        this.webView.getSettings().setGeolocationEnabled(true);
        // JavaScript and DOM storage are both turned on for every page this WebView loads,
        // including the in-place same-site pages.
        this.webView.getSettings().setJavaScriptEnabled(true);
        this.webView.getSettings().setDomStorageEnabled(true);
        Activity activity = getActivity();
        if (activity != null) {
            // The flag is set on the host activity's whole window, so it affects more than this
            // fragment.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        return rootView;
    }
}
