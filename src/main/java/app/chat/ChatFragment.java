/*
 * Shows a chat page in a WebView inside a tabbed activity and sends each link one of three ways.
 * Raid-board links open in a new RaidWebFragment in the raid container, and the first tab is then
 * selected. Other links under the portal root stay in this WebView, and everything else goes to an
 * outside app through ACTION_VIEW. The back key is turned into messages for a handler: 1 moves
 * back through the WebView history, and 2 asks for confirmation before finishing the activity. The
 * start page comes from the "url" argument when arguments are present, otherwise from a fixed
 * default chat page.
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
import android.os.BaseBundle;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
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

import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ChatFragment extends Fragment {
    /**
     * Assigned only in onCreateView; handleBackKey and goBack dereference it, so they rely on the
     * view having been created first.
     */
    public WebView webView;

    /**
     * Set once in onCreateView, from the arguments or the default, and then loaded; later
     * navigation inside the WebView does not update it.
     */
    public String url;

    /**
     * The no-argument Handler constructor binds to the Looper of the thread that builds the
     * fragment. Because of that, navigation and the dialog run as queued messages after the key
     * listener has already returned.
     */
    private Handler handler = new Handler() {

        // handleMessage() メソッド
        // 戻るキー処理から送られたメッセージを処理する
        @Override
        public void handleMessage(Message msg) {

            // Codes come only from handleBackKey: 1 means there is history to go back to, 2 means
            // there is none. Any other value is ignored.
            switch (msg.what) {
                case 1:
                    goBack();
                    break;
                case 2:
                    // The positive button finishes the activity; the negative button has a null
                    // listener, so it only dismisses the dialog.
                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                    builder.setTitle(getString(R.string.confirmation));
                    builder.setMessage(getString(R.string.appexit_msg));

                    // OK (アプリ終了)
                    builder.setPositiveButton("OK", this::finishApp);

                    // Cancel (何もしない)
                    builder.setNegativeButton(getString(R.string.cancel), null);

                    // アラートダイアログ表示
                    builder.show();

                    break;
            }

        }

        // アプリ終了
        private void finishApp(DialogInterface dialog, int which) {
            finishActivity();
        }

    };

    // finishActivity() メソッド
    // アプリを終了する
    private void finishActivity() {
        // The fragment may be detached by the time OK is pressed; in that case nothing is
        // finished.
        Activity activity = getActivity();
        if (activity != null) {
            activity.finish();
        }
    }

    // handleBackKey() メソッド
    // 戻るキーを処理する
    private boolean handleBackKey(View v, int keyCode, KeyEvent event) {
        // Only the key-up of BACK is consumed, so each press makes one decision. The key-down and
        // every other key return false. For example, with two pages visited, a press posts 1 and
        // goes back one page; on the first page it posts 2 and the dialog appears.
        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP) && webView.canGoBack()) {
            // 履歴あり (webviewにhistoryがあるなら、historyを戻す)
            handler.sendEmptyMessage(1);
            return true;

        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            // 履歴なし (終了確認ダイアログを表示)
            handler.sendEmptyMessage(2);
            return true;
        }
        return false;
    }

    // goBack() メソッド
    // 前の履歴に戻る
    private void goBack() {
        // 前の履歴に戻る
        webView.goBack();
    }

    // onCreateView()メソッド
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout must contain both progressBar and webView_chat; both lookups are dereferenced
        // without null checks.
        View view = inflater.inflate(R.layout.tab4, container, false);

        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        // Tints the progress drawable with a fixed RGB blue so the drawable's own colour is
        // replaced.
        progressBar.getProgressDrawable().setColorFilter(Color.rgb(30, 144, 255), PorterDuff.Mode.SRC_IN);

        webView = view.findViewById(R.id.webView_chat);
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);

                // The bar hides at exactly 100. Any lower value shows it again, so a new load
                // after completion brings the bar back.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
        });

        // The listener fires only while the WebView holds key focus; back presses elsewhere bypass
        // this logic.
        webView.setOnKeyListener(this::handleBackKey);

        // MIXED_CONTENTの許可（画像などの受動コンテンツのみ、スクリプト等は不可）
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // WebViewClientクラスのインスタンス作成
        // WebViewのクライアントを指定
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @Override
            @TargetApi(Build.VERSION_CODES.N)
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                // This overload is used on API 24 and above and repeats the String overload's
                // routing, so a change must be made in both. The raid pattern is tested before the
                // root pattern because raid URLs also match the root prefix. With the order
                // swapped, a raid link would return false and stay in this WebView.
                String url = request.getUrl().toString();
                Pattern p = Pattern.compile("^https://app-portal.example/invitation_raid_bbs/");
                		 Matcher m = p.matcher(url);
                final String PATTERN = "^https://app-portal.example/";
                Matcher ml = Pattern.compile(PATTERN).matcher(url);
                if (m.find()) {
                    // レイド掲示板のURLはレイドタブのフラグメントで開く
                    Fragment fragment = new RaidWebFragment();

                    // フラグメント遷移時に値の引き渡しをする Bundle （引数で値を持たせる）
                    Bundle bundle = new Bundle();

                    // フラグメントに引数を持たせる
                    bundle.putString("url", url);
                    fragment.setArguments(bundle);

                    // requireActivity throws if the fragment is detached. The replace targets the
                    // raid tab's container, and addToBackStack lets a back press pop the inserted
                    // fragment.
                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.webView_raid, fragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    TabLayout tabLayout = requireActivity().findViewById(R.id.tabLayout);
                    // requireNonNull throws if the tab layout has no tab at index 0.
                    Objects.requireNonNull(tabLayout.getTabAt(0)).select();
                    return true;
                } else if (ml.find()) {
                    // 同一サイト内はそのまま WebView で表示
                    return false;
                } else {
                    // ブラウザを起動
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    // startActivity throws ActivityNotFoundException when no installed app handles
                    // the URL.
                    startActivity(intent);
                    return true;
                }

            }
            // Pre-API 24 overload. It compiles fresh patterns on each call and follows the same
            // three-way routing as the request-based overload.
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Matcher m = Pattern.compile("^https://app-portal.example/invitation_raid_bbs/").matcher(url);
                final String PATTERN = "^https://app-portal.example/";
                Matcher ml = Pattern.compile(PATTERN).matcher(url);
                if (m.find()) {
                    // レイド掲示板のURLはレイドタブのフラグメントで開く
                    Fragment fragment = new RaidWebFragment();

                    // フラグメント遷移時に値の引き渡しをする Bundle （引数で値を持たせる）
                    Bundle bundle = new Bundle();

                    // フラグメントに引数を持たせる
                    bundle.putString("url", url);
                    fragment.setArguments(bundle);

                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.webView_raid, fragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    TabLayout tabLayout = requireActivity().findViewById(R.id.tabLayout);
                    Objects.requireNonNull(tabLayout.getTabAt(0)).select();
                    return true;
                } else if (ml.find()) {
                    // 同一サイト内はそのまま WebView で表示
                    return false;
                }
                else {
                    // ブラウザを起動
                    Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(intent);
                    return true;
                }

            }
        });

        // When arguments exist but hold no "url" key, getString returns null and that null is what
        // gets loaded.
        BaseBundle bundle = getArguments();

        if (bundle == null) {
            url = "https://app-portal.example/chat_global";
        } else {
            url = bundle.getString("url");
        }
        // URIを指定してロード
        webView.loadUrl(url);

        // ビューポートに合わせて表示する
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        // ユーザーエージェント
        String user_agent = webView.getSettings().getUserAgentString();
        // Appends a fixed marker to the WebView's default user agent; pages see the extended
        // string on requests made after it is set.
        user_agent = user_agent + " SAMPLEAPP Android";
        webView.getSettings().setUserAgentString(user_agent);


        // 位置情報を有効化
        webView.getSettings().setGeolocationEnabled(true);

        // JavaScript と DOM Storage を有効化
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);

        // ハードウェアアクセラレーションを有効化
        Activity activity = getActivity();
        if (activity != null) {
            // Sets hardware acceleration on the whole activity window, not just this fragment's
            // view.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        return view;
    }
}
