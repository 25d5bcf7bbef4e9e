/*
 * Hosts the board site in a WebView tab and routes the links the page navigates to: portal links
 * open a GoFriendWebFragment in tab 1, and invite links switch to tab 0. Board pages get a user
 * agent marker, sign-in pages get a fixed agent, and anything else goes to an outside app.
 * Long-pressing an http(s) image or a base64 data image shows a preview dialog whose save button
 * hands the bitmap to saveBitmap, which stores a PNG through MediaStore. Page file inputs open a
 * system picker, with the pending filePathCallback held between onShowFileChooser and
 * onActivityResult. The back key is relayed through navHandler either to WebView history or to an
 * exit confirmation.
 */
package com.rallatia.gofriend;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.MediaStore;
import android.util.Base64;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentTransaction;
import androidx.lifecycle.ViewModelProvider;

import com.google.android.material.tabs.TabLayout;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Keeps one WebView per created view; myWebView is reassigned in onCreateView and is what
 * handleUrl, handleBackKey and goBack act on.
 */
public class BoardFragment extends Fragment {
    /**
     * フラグメント 掲示板
     */

    private static final String logTag = "j";
    private WebView myWebView;
    private String currentUrl;
    /**
     * Request code that ties the picker started in onShowFileChooser to onActivityResult; results
     * with any other code go to the superclass.
     */
    private int fileChooserRequestCode = 1;
    /**
     * Pending WebView callback for a file input; it is answered and cleared in onActivityResult,
     * or answered with null when a newer chooser replaces it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    /**
     * Bitmap from the most recent save dialog; both positive buttons set it before calling
     * saveBitmap, whose Android 10+ branch writes this field rather than its parameter.
     */
    private Bitmap saveimg;
    /**
     * Fixed agent that handleUrl restores for Google and Twitter sign-in pages; the local variable
     * of the same name in onCreateView does not change it.
     */
    private String defaultUserAgent = "Mozilla/5.0 AppleWebKit/537.36 Chrome/102.0.5005.115 Mobile Safari/537.36";

    // 汎用
    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tab7, container, false);
        final ProgressBar progressBar = view.findViewById(R.id.progressBar);
        progressBar
                .getProgressDrawable()
                .setColorFilter(Color.rgb(30, 144, 255), PorterDuff.Mode.SRC_IN);

        // Web初期設定
        myWebView=view.findViewById(R.id.webView_board);
        // The listener receives both down and up events; handleBackKey acts only on the up event,
        // so each press is handled once.
        myWebView.setOnKeyListener((View v, int keyCode, KeyEvent event) -> handleBackKey(v, keyCode, event));

        // Mixed Contents設定 mixed_content_mode=2: HTTPのスクリプトは読み込まない
        myWebView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);

        // WebView設定: WebViewClient設定
        myWebView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            // Both overloads feed handleUrl. The request form is used from API 24 and the string
            // form by older WebViews, and returning true stops the WebView from loading the URL
            // itself.
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url=request.getUrl().toString();
                return handleUrl(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }

        });

        // WebView設定: WebChromeClient設定
        myWebView.setWebChromeClient(new WebChromeClient() {
            public void onProgressChanged(WebView view, int newProgress) {
                super.onProgressChanged(view, newProgress);
                // Progress runs 0 to 100; at 100 the bar is hidden, and any lower value, e.g. 40
                // for a new page, shows it again with that fill.
                if (newProgress == 100) {
                    progressBar.setVisibility(View.GONE);
                } else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }

            // ファイル選択（画像）
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // A chooser still waiting is answered with null first, so the page's earlier file
                // input is cancelled rather than left hanging.
                if (BoardFragment.this.filePathCallback != null) {
                    BoardFragment.this.filePathCallback.onReceiveValue(null);
                }
                BoardFragment.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                // Allows several images; onActivityResult reads them from ClipData when the result
                // carries no single data URI.
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), fileChooserRequestCode);
                // True tells WebView the app owns this request and will answer filePathCallback
                // from onActivityResult.
                return true;
            }
        });

        // WebView設定:ロングクリック（画像保存）
        myWebView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View v) {
                try {
                    // From API 23 the permissions are requested at runtime. The request is
                    // asynchronous, so the image check below runs without waiting for the user's
                    // answer.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] aryPermissions = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.VIBRATE
                        };
                        askStoragePermissions(aryPermissions, 1000);
                    }

                    WebView myWebView = (WebView) v;
                    // getExtra holds the URL or data URI under the press; when it is null the
                    // matcher below throws NullPointerException, which the outer catch logs.
                    final WebView.HitTestResult webViewHitTestResult = myWebView.getHitTestResult();
                    String url = webViewHitTestResult.getExtra();

                    String pattern1 = "^(http|https)://.*(.jpg|.png)";
                    String pattern2 = "data:image/(jpg|png);base64,";

                    if (Pattern.compile(pattern1).matcher(url).find()) {
                        final ImageView faceview = new ImageView(getContext());
                        faceview.setScaleX(0.5f);
                        faceview.setScaleY(0.5f);
                        faceview.setAdjustViewBounds(true);
                        // Picasso loads asynchronously and the dialog is built only in onSuccess,
                        // so a failed download just logs and shows nothing.
                        Picasso.get().load(url).into(faceview, new Callback() {
                            @Override
                            public void onSuccess() {
                                AlertDialog.Builder dlg2 = new AlertDialog.Builder(getActivity());
                                dlg2.setTitle(getString(R.string.saveimg_confirm));
                                dlg2.setView(faceview);
                                dlg2.setPositiveButton(getString(R.string.save), (dialog, which) -> {
                                    try {
                                        // Stores the shown bitmap in saveimg before saveBitmap,
                                        // which reads it there on Android 10 and later; the cast
                                        // assumes a BitmapDrawable, and an IOException is only
                                        // printed.
                                        saveimg = ((BitmapDrawable) faceview.getDrawable()).getBitmap();
                                        saveBitmap(saveimg);
                                    } catch (IOException e) {
                                        e.printStackTrace();
                                    }
                                });
                                dlg2.setNegativeButton(getString(R.string.cancel), null);
                                dlg2.show();
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i(logTag, "onLongClick:error:" + e.getMessage());
                            }
                        });
                        Log.i(logTag, "onLongClick:match1");
                    } else if (Pattern.compile(pattern2).matcher(url).find()) {
                        final ImageView faceview = new ImageView(getContext());
                        faceview.setScaleX(0.5f);
                        faceview.setScaleY(0.5f);
                        faceview.setAdjustViewBounds(true);
                        // "data:image/xxx;base64," の22文字を除いた部分をデコード
                        byte[] decodedBytes = Base64.decode(url.substring(22), Base64.DEFAULT);
                        faceview.setImageBitmap(BitmapFactory.decodeByteArray(decodedBytes, 0, decodedBytes.length));
                        android.app.AlertDialog.Builder dlg2 = new android.app.AlertDialog.Builder(getActivity());
                        dlg2.setTitle(getString(R.string.saveimg_confirm));
                        dlg2.setView(faceview);
                        dlg2.setPositiveButton(getString(R.string.save), (dialog, which) -> {
                            try {
                                saveimg = ((BitmapDrawable) faceview.getDrawable()).getBitmap();
                                saveBitmap(saveimg);
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        });
                        dlg2.setNegativeButton(getString(R.string.cancel), null);
                        dlg2.show();
                        Log.i(logTag, "onLongClick:match2" + 28);
                    } else {
                        Log.i(logTag, "onLongClick:no match");
                    }
                } catch (Exception e) {
                    Log.i(logTag, "onLongClick:Exception" + e.getMessage());
                    e.printStackTrace();
                }
                // Returning false lets the WebView's own long-press handling go on after the
                // dialog is queued.
                return false;
            }
        });

        // Argument受領
        Bundle bundle =getArguments();

        // Argumentが無い場合はViewModelのURLを使う
        InfoViewModel model=new ViewModelProvider(getActivity()).get(InfoViewModel.class);
        Log.i(logTag, "url_tab7:" + model.board_send);
        // Arguments, when present, always win. Without them, board_send is used unless the == test
        // against the empty literal holds, in which case the fixed board home page loads.
        if(bundle==null && model.board_send==""){
            currentUrl = "https://board-site.example/board/";
        }else if(bundle!=null){
            currentUrl = bundle.getString("url");
        }else{
            currentUrl = model.board_send;
        }

        // URL呼び出し
        myWebView.loadUrl(currentUrl);

        // webView設定（画像拡大・縮小対応）
        myWebView.getSettings().setUseWideViewPort(true);
        // Wide viewport plus overview mode lay the page out at its declared viewport width and
        // zoom out to fit it on screen.
        myWebView.getSettings().setLoadWithOverviewMode(true);


        // ＵＡ設定
        String defaultUserAgent = myWebView.getSettings().getUserAgentString();
        // The local variable shadows the field. The WebView's own agent gains the " GOFRIEND
        // Android" suffix, which handleUrl later extends with " pv" for board pages.
        myWebView.getSettings().setUserAgentString(defaultUserAgent+" GOFRIEND Android");
        myWebView.getSettings().setGeolocationEnabled(true);
        myWebView.getSettings().setJavaScriptEnabled(true);

        //JavaScriptのLocalStorageを許可
        myWebView.getSettings().setDomStorageEnabled(true);


        // ハードウェアアクセラレーション有効化
        Activity activity = getActivity();
        if (activity != null) {
            // The flag is set on the hosting activity's window, so it covers the whole activity,
            // not just this WebView.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        return view;
    }

    // 外部ストレージがマウントされているか
    public boolean isExternalStorageMounted() {
        // Used only by the Android 10+ branch of saveBitmap; when storage is not mounted that
        // branch does nothing and shows no toast.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Up to Android 9 the PNG is written straight into a GoFriend folder on external storage and
     * then registered in MediaStore. From Android 10 a MediaStore row is inserted as pending,
     * filled through the resolver, then published. Both paths toast the outcome and rethrow
     * failures to the dialog handlers.
     */
    public void saveBitmap(Bitmap bmp) throws IOException {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                String folder = Environment.getExternalStorageDirectory().getPath() + "/GoFriend/";
                File dir = new File(folder);
                if (!dir.exists()) {
                    // The mkdirs result is not checked; if the folder is missing afterwards, the
                    // FileOutputStream below throws and the IOException branch reports it.
                    dir.mkdirs();
                }
                // ファイル名、格納先設定
                Date date = new Date();
                Locale currentLocale = new Locale("ja", "JP", "JP");
                // yyyyMMdd_HHmmss gives 15 characters, so names sort by time. Two saves in the
                // same second share a name, and on this path the later write replaces the file.
                String fileNamedefault = new SimpleDateFormat("yyyyMMdd_HHmmss", currentLocale).format(date);
                String fileName = fileNamedefault + ".png";
                String filepath = dir.getAbsolutePath() + "/" + fileName;

                try (FileOutputStream fos = new FileOutputStream(filepath)) {
                    // PNG is lossless, so the quality argument has no effect; try-with-resources
                    // closes the stream even if compress throws.
                    bmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }
                // 画像をデータベースに登録
                ContentValues values = new ContentValues();
                ContentResolver contentResolver = requireActivity().getContentResolver();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.TITLE, fileName);
                // The "_data" column gives the gallery row the absolute path of the file written
                // above.
                values.put("_data", filepath);
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Toast.makeText(requireActivity(), getString(R.string.saveimg_success), Toast.LENGTH_LONG).show();
            } catch (SecurityException e) {
                Log.i(logTag, "saveBitmap:" + e.getMessage());
                Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                // Rethrown after the toast so the dialog's handler sees the failure;
                // SecurityException is unchecked and is not caught by that handler's IOException
                // clause.
                throw e;
            } catch (IOException e) {
                Log.i(logTag, "saveBitmap-filename:" + e.getMessage());
                Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                throw e;
            }
        } else {
            if (isExternalStorageMounted()) {
                String fileName = "";
                try {
                    Uri pendingUri = null;
                    Date date = new Date();
                    Locale currentLocale = new Locale("ja", "JP", "JP");
                    String fileNamedefault = new SimpleDateFormat("yyyyMMdd_HHmmss", currentLocale).format(date);
                    fileName = fileNamedefault + ".png";
                    ContentValues values = new ContentValues();
                    values.put(MediaStore.Images.Media.DISPLAY_NAME, fileName);
                    values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                    // IS_PENDING 1 hides the row from other apps while the bytes are written; the
                    // update below sets it to 0 to publish it.
                    values.put(MediaStore.Images.Media.IS_PENDING, 1);
                    ContentResolver contentResolver = requireActivity().getContentResolver();
                    pendingUri = contentResolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                    try (OutputStream outputStream = requireActivity().getContentResolver().openOutputStream(pendingUri)) {
                        // Writes saveimg, not bmp; both callers assign saveimg to the same bitmap
                        // just before calling, so the output matches.
                        saveimg.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
                    } catch (IOException e) {
                        Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG).show();
                        e.printStackTrace();
                        throw e;
                    }
                    values.clear();
                    values.put(MediaStore.Images.Media.IS_PENDING, 0);
                    contentResolver.update(pendingUri, values, null, null);
                    Toast.makeText(requireActivity(), getString(R.string.saveimg_success), Toast.LENGTH_LONG).show();

                } catch (IOException e) {
                    Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG).show();
                    e.printStackTrace();
                    throw e;
                }
            }
        }
    }


    // パーミッション要求
    public void askStoragePermissions(String[] permissions, int requestCode) {
        // Asynchronous; results go to the activity's onRequestPermissionsResult, since the
        // activity rather than this fragment is passed.
        ActivityCompat.requestPermissions(requireActivity(),
                permissions,
                requestCode
        );
    }

    // 汎用補助
    private void goBack() { myWebView.goBack(); }

    /**
     * Returns true when the app has dealt with the URL and the WebView must not load it, and false
     * to let the WebView load it. Checks run in order and the first hit wins, so m3 is tested
     * before m2 because invite URLs also match the shorter board prefix; m7 and m8 are consulted
     * only inside the board branch.
     */
    private boolean handleUrl (String url) {
        try{
            Matcher m1 = Pattern.compile("^(http|https)://portal.example/").matcher(url);
            Matcher m2 = Pattern.compile("^https://board-site.example/").matcher(url);
            Matcher m3 = Pattern.compile("^https://board-site.example/raid_invite").matcher(url);

            // m5 and m6 are unanchored and their dots match any character, so these hosts are
            // found anywhere in the URL, query strings included.
            Matcher m5 = Pattern.compile("accounts.google.com").matcher(url);
            Matcher m6 = Pattern.compile("api.twitter.com").matcher(url);
            Matcher m7 = Pattern.compile("(twitter|google)_admin.php").matcher(url);

            // ユーザーエージェント取得
            String userAgent =myWebView.getSettings().getUserAgentString();
            // m8 checks whether the marker was already added, so the board branch reloads at most
            // once per agent change.
            Matcher m8= Pattern.compile("GOFRIEND Android pv").matcher(userAgent);
            //--------------------------------------------------------------------------------
            // フラグメント処理
            //--------------------------------------------------------------------------------
            if (m1.find()) {
                // URLを渡してフラグメントを切替
                Fragment fragment = new GoFriendWebFragment();
                Bundle args = new Bundle();
                args.putString("url", url);
                fragment.setArguments(args);

                // Replaces the content of the activity's R.id.webView container and records the
                // step on the back stack, so a Back press can reverse the replacement.
                FragmentTransaction transaction = getActivity().getSupportFragmentManager().beginTransaction();
                transaction.replace(R.id.webView, fragment);
                transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                transaction.addToBackStack(null);
                transaction.commit();

                // タブ切替（タブ1）
                TabLayout tabLayout=getActivity().findViewById(R.id.tabLayout);
                TabLayout.Tab tab=tabLayout.getTabAt(1);
                // A missing tab at index 1 makes requireNonNull throw, which the outer catch turns
                // into false.
                Objects.requireNonNull(tab).select();
                return true;

            } else if (m3.find()) {

                // タブ切替（タブ0）
                TabLayout tabLayout=getActivity().findViewById(R.id.tabLayout);
                TabLayout.Tab tab=tabLayout.getTabAt(0);

                Objects.requireNonNull(tab).select();
                // False lets the WebView open the invite page here once tab 0 is selected.
                return false;

            } else if (m2.find()) {

                // Reloads with the marker appended only when the page is not a twitter_admin.php
                // or google_admin.php page and the agent lacks "GOFRIEND Android pv". Every other
                // board-site URL falls through to the final return false.
                if (!m7.find() && !m8.find()){
                    // ヘッダー挿入処理
                    String autherize_header= userAgent +" GOFRIEND Android pv";
                    myWebView.getSettings().setUserAgentString(autherize_header);
                    myWebView.loadUrl(url);
                return true;

                }

            } else if (m5.find() || m6.find()) {           // 認証ページは既定のUAで開く

                // Uses the field value rather than the suffixed agent, so sign-in pages see a
                // plain mobile Chrome agent; the board marker stays off until a later board URL
                // appends it again.
                myWebView.getSettings().setUserAgentString(defaultUserAgent);
                myWebView.loadUrl(url);

                return true;

            } else {

                // ブラウザ起動処理
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(intent);
                return true;
            }

            // Reached only from board URLs that are admin pages or whose agent already carries the
            // marker; the WebView loads them unchanged.
            return false;

        } catch (Exception e) {
            // Any exception lets the WebView load the URL itself.
            Log.i(logTag, "UA:Err");
            return false;
        }

    }
    /**
     * Acts only on KEYCODE_BACK with ACTION_UP, and the down event returns false. With history,
     * message 1 steps the WebView back; otherwise the second test, with the same condition, sends
     * message 2 for the exit dialog.
     */
    private boolean handleBackKey (View v,int keyCode,KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            if (myWebView.canGoBack()) {
                navHandler.sendEmptyMessage(1);
                return true;
            }
        }
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
            navHandler.sendEmptyMessage(2);
            return true;
        }
        return false;  //Activityに何もしないことを教えています。
    }

    // ファイル選択結果の受け取り
    @Override
    public void onActivityResult (int requestCode, int resultCode,Intent intent){
        FragmentActivity activity = getActivity();
        // Results with other request codes, or with no pending callback, go to the superclass
        // untouched.
        if (requestCode != fileChooserRequestCode) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        if (filePathCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }
        Uri[] result = null;

        // Cancel or a detached fragment yields null, which tells the page no file was chosen.
        if (activity == null || resultCode != Activity.RESULT_OK) {
            result = null;
        } else {
            // A single pick arrives as the data URI and multiple picks arrive in ClipData, e.g.
            // three images give a three-element array; if neither is present the result stays
            // null.
            String dataString = intent.getDataString();
            if (dataString != null) {
                result = new Uri[]{Uri.parse(dataString)};
            } else if (intent.getClipData() != null) {
                int itemCount=intent.getClipData().getItemCount();
                result=new Uri[itemCount];
                for (int i = 0; i < itemCount; i++){
                    result[i]=intent.getClipData().getItemAt(i).getUri();
                }
            }
        }
        // Clearing after answering lets the next onShowFileChooser start without cancelling
        // anything.
        filePathCallback.onReceiveValue(result);
        filePathCallback=null;
    }

    // 戻る／終了処理
    private Handler navHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    goBack();
                    break;
                // 終了確認
                case 2:
                    AlertDialog.Builder dlg = new AlertDialog.Builder(getActivity());
                    dlg.setTitle(getString(R.string.confirmation));
                    dlg.setMessage(getString(R.string.appexit_msg));
                    // confirmExit ignores its arguments and simply finishes the activity.
                    dlg.setPositiveButton ("OK", (dialog, which) -> confirmExit(dialog, which));
                    dlg.setNegativeButton (getString(R.string.cancel), null);
                    dlg.show();
                    break;
            }
        }

        private void confirmExit(final DialogInterface dialog, final int which) {
            exitApp();
        }
    };

    // アプリ終了
    private void exitApp() {
        Activity activity=getActivity();
        // Finishing the activity closes this screen; nothing happens if the fragment is already
        // detached.
        if (activity !=null) activity.finish();

    }
}
