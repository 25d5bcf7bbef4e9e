/*
 * Hosts a WebView tab that loads a start page, sends links matching set patterns to other tabs'
 * fragments, to an external app, or back into itself, and lets the user save a long-pressed image.
 * onCreateView sets up the WebView and picks the start URL from the fragment arguments, then the
 * activity's InfoViewModel, then a fixed home page. It also wires the clients that call handleUrl
 * and open the file chooser. Back-key releases become exitHandler messages that either step back
 * in history or ask before finishing the activity. Picked files come back through fileCallback in
 * onActivityResult, and long-pressed images pass through pendingBitmap into saveBitmap.
 */
package com.rallatia.gofriend;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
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

public class BrowserFragment extends Fragment {
    /**
     * Request code 1, passed to startActivityForResult by onShowFileChooser and matched again in
     * onActivityResult.
     */
    private final int fileChooserRequest = 1;
    private static final String LOG_TAG = "f";
    /**
     * WebView's pending file-chooser answer. It is set in onShowFileChooser and nulled right after
     * it is answered, so at most one is outstanding.
     */
    private  ValueCallback<Uri[]> fileCallback;
    public String url;
    public WebView webView;
    /**
     * Message 1 steps back in WebView history and message 2 shows the exit confirmation; other
     * codes are ignored.
     */
    private Handler exitHandler;
    /**
     * Bitmap chosen in a save dialog. The branch for newer Android versions in saveBitmap
     * compresses this field, not its argument, so callers set it first, as both dialog handlers
     * do.
     */
    private Bitmap pendingBitmap;

    public BrowserFragment() {

        // The handler calls getActivity and getString only when a message is handled, so the
        // fragment must be attached by then.
        exitHandler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    case 1: {
                        goBack();
                        break;
                    }
                    case 2: {
                        AlertDialog.Builder  alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(getString(R.string.confirmation));
                        alertDialogBuilder.setMessage(getString(R.string.appexit_msg));
                        // OK finishes the activity, while the null cancel listener only dismisses
                        // the dialog.
                        alertDialogBuilder.setPositiveButton("OK",(DialogInterface dialog, int which)->onExitConfirmed(dialog,which));
                        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),null);

                        alertDialogBuilder.show();
                        break;
                    }
                }
            }

            private void onExitConfirmed(DialogInterface dialog, int which) {
                exitActivity();
            }
        };

    }

    private void exitActivity() {
        // getActivity is null once the fragment is detached, so finishing is skipped then.
        Activity activity = getActivity();
        if (activity != null) activity.finish();
    }

    /**
     * Returns true when the URL was handled here, so the WebView must not load it, and false to
     * let the WebView load it itself. Order matters: the raid-invite and board patterns sit on the
     * same site as the generic site pattern, so they are tested before the branch that uses it.
     */
    private boolean handleUrl(String url){
        Matcher gofriend = Pattern.compile("^(http|https)://go-friend.com/").matcher(url);
        Matcher gopokemon = Pattern.compile("^https://pokemongo-get.com/").matcher(url);
        Matcher raidinvite = Pattern.compile("^https://pokemongo-get.com/raid_invite").matcher(url);
        Matcher google = Pattern.compile("accounts.google.com").matcher(url);
        Matcher twitter = Pattern.compile("api.twitter.com").matcher(url);
        Matcher admin = Pattern.compile("(twitter|google)_admin.php").matcher(url);
        String ua = webView.getSettings().getUserAgentString();
        // Tells whether the current user agent already carries the app marker that onCreateView
        // appends.
        Matcher gouser = Pattern.compile("GOFRIEND Android pv").matcher(ua);
        Matcher board = Pattern.compile("^https://pokemongo-get.com/board").matcher(url);


        // Home-site links open in a new GoFriendWebFragment inside the R.id.webView container on
        // the back stack, switch to tab 1, and reach the final return true.
        if (gofriend.find()){
            Fragment f = new GoFriendWebFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            f.setArguments(args);
            FragmentTransaction tran = getActivity().getSupportFragmentManager().beginTransaction();
            tran.replace(R.id.webView, f);
            tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tran.addToBackStack(null);
            tran.commit();
            // requireNonNull throws if the tab layout has no tab at that index; the same holds for
            // tabs 0 and 3 below.
            Objects.requireNonNull(((TabLayout) getActivity().findViewById(R.id.tabLayout)).getTabAt(1)).select();
        }
        else if (raidinvite.find()){
            // Only switches to tab 0; returning false lets this same WebView load the invite page.
            Objects.requireNonNull(((TabLayout) getActivity().findViewById(R.id.tabLayout)).getTabAt(0)).select();
            return false;
        }
        else if (board.find()){
            // Board links open in a BoardFragment inside the R.id.webView_board container and
            // switch to tab 3.
            Fragment f = new BoardFragment();
            Bundle args = new Bundle();
            args.putString("url", url);
            f.setArguments(args);
            FragmentTransaction tran = getActivity().getSupportFragmentManager().beginTransaction();
            tran.replace(R.id.webView_board, f);
            tran.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
            tran.addToBackStack(null);
            tran.commit();
            Objects.requireNonNull(((TabLayout) getActivity().findViewById(R.id.tabLayout)).getTabAt(3)).select();
        }
        else {
            // Other pages of the site load here. If the marker is missing and the URL is not one
            // of the admin login scripts, the marker is appended and the page is reloaded.
            // Otherwise control reaches return false and the WebView loads the page as is.
            if (gopokemon.find()) {
                // Restore the app marker in the user agent when it is missing
                if ((!admin.find())&&(!gouser.find())) {
                    webView.getSettings().setUserAgentString(ua + " GOFRIEND Android pv");
                    webView.loadUrl(url);
                    return true;
                }
            } else {
                try {
                    // Sign-in hosts get a plain mobile-browser user agent in place of the current
                    // one, which also drops the app marker. The branch above adds the marker back
                    // at the next site page.
                    if(google.find()||twitter.find()){
                        String uAgent = "Mozilla/5.0 AppleWebKit/537.36 Chrome/102.0.5005.115 Mobile Safari/537.36";
                        webView.getSettings().setUserAgentString(uAgent);
                        webView.loadUrl(url);
                        return true;
                    }else {
                        // Every other URL goes to whatever app handles ACTION_VIEW. If none
                        // exists, the catch returns false so the WebView loads it instead.
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(intent);
                        return true;
                    }
                }
                catch (ActivityNotFoundException e){
                    Log.i(LOG_TAG,"UA:Err");
                    return false;
                }
            }
            return false;
        }
        return true;
    }
    /**
     * Only the release of the back key is consumed, so one press sends one message. Other keys and
     * the key-down event return false.
     */
    private boolean onBackKey(View view, int keyCode, KeyEvent event) {


        if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)&&(webView.canGoBack())) {
            // With history available, message 1 makes the handler call goBack. Otherwise message 2
            // asks before leaving the app.
            exitHandler.sendEmptyMessage(1);
            return true;
        } else if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getAction() == KeyEvent.ACTION_UP)) {
            exitHandler.sendEmptyMessage(2);
            return true;
        } else {
            return false;
        }
    }
    private void goBack() {
        webView.goBack();

    }

    public void requestStoragePermissions(String[] permissions, int requestCode) {
        // Only fires the request; nothing waits for the answer, and results go to the activity's
        // permission callback.
        ActivityCompat.requestPermissions(requireActivity(), permissions, requestCode);
    }
    public boolean isStorageMounted() {
        String state = Environment.getExternalStorageState();
        // True only for the fully mounted, writable state.
        return Environment.MEDIA_MOUNTED.equals(state);
    }
    /**
     * On API 28 and below it writes a PNG straight into a GoFriend folder on external storage and
     * then registers that file with MediaStore. On newer versions it inserts a pending MediaStore
     * entry, streams the PNG into it, and then clears the pending flag. Failures show a toast,
     * log, and rethrow.
     */
    public void saveBitmap(Bitmap pendingBitmap) throws IOException {
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                // 保存先
                String srcPath = Environment.getExternalStorageDirectory().getPath();
                // Folder under the external storage root, with a trailing slash so the name can be
                // appended.
                srcPath = srcPath+"/GoFriend/";

                File dir = new File(srcPath);
                if (! dir.exists()){
                    // Creates the folder and any missing parents on the first save.
                    dir.mkdirs();
                }
                // 保存ファイル名の決定方法
                Date date = new Date() ;
                Locale locale = new Locale("ja", "JP", "JP") ;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", locale);
                // Second-resolution timestamp name in yyyyMMdd_HHmmss form plus .png. Two saves
                // within the same second produce the same name.
                String filename = simpleDateFormat.format(date) +".png" ;

                String strFilePath = dir.getAbsolutePath() + "/" + filename;
                try (FileOutputStream fos = new FileOutputStream(strFilePath)) {
                    // PNG is lossless, so the quality value 100 has no effect on the output.
                    pendingBitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    fos.flush();
                }

                ContentValues values = new ContentValues();
                ContentResolver cResolver = requireActivity().getContentResolver();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.TITLE, filename);
                // The _data column holds the absolute path, so the media store indexes the file
                // already written rather than creating a new one.
                values.put("_data",strFilePath);
                cResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Toast toast = Toast.makeText(requireActivity(), getString(R.string.saveimg_success), Toast.LENGTH_LONG);
                toast.show();
            } catch (SecurityException se) {
                Log.i(LOG_TAG,"saveBitmap:"+ se.getMessage());
                Toast toast = Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG);
                toast.show();
                se.printStackTrace();
                // Rethrown after the toast so the caller also sees the failure.
                throw (se);
            } catch (IOException fe) {
                Log.i(LOG_TAG,"saveBitmap-filename:"+ fe.getMessage());
                Toast toast = Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG);
                toast.show();
                fe.printStackTrace();
                throw (fe);
            }
        } else {
            if (!isStorageMounted()) {
                // Returns with no toast when external storage is not mounted.
                return;
            }
            try {
                String filename;
                Date date = new Date() ;
                Locale locale = new Locale("ja", "JP", "JP") ;
                SimpleDateFormat simpleDateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss", locale);
                filename = simpleDateFormat.format(date) +".png" ;

                ContentResolver resolver = requireActivity().getContentResolver();
                ContentValues values = new ContentValues();
                values.put(MediaStore.MediaColumns.DISPLAY_NAME, filename);
                values.put(MediaStore.MediaColumns.MIME_TYPE, "image/png");
                // IS_PENDING set to 1 keeps the new entry hidden from other apps until the bytes
                // are written.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                Uri uri = resolver.insert(MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY), values);
                try (OutputStream outputStream = requireActivity().getContentResolver().openOutputStream(uri)) {
                    // Quality 70 is likewise ignored for PNG.
                    this.pendingBitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
                } catch (IOException e) {
                    Toast toast = Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG);
                    toast.show();
                    e.printStackTrace();
                    throw (e);
                }
                // The values are cleared so the update changes only IS_PENDING. Setting it to 0
                // publishes the finished image.
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING,0);
                resolver.update(uri, values,null,null);
                Toast toast = Toast.makeText(requireActivity(), getString(R.string.saveimg_success), Toast.LENGTH_LONG);
                toast.show();

            } catch (IOException fe) {
                Toast toast = Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG);
                toast.show();
                fe.printStackTrace();
                throw (fe);
            }

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Unrelated results, or a result arriving with no pending chooser, go to the default
        // handling.
        if (requestCode != fileChooserRequest) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        if (fileCallback == null) {
            super.onActivityResult(requestCode, resultCode, intent);
            return;
        }

        // uris stays null on cancel or when the intent has neither data nor clip data. A null
        // value tells the WebView the selection was cancelled.
        Uri[] uris = null;
        if (resultCode == Activity.RESULT_OK) {
        String dataString = intent.getDataString();
        if (dataString != null) {
            uris = new Uri[]{Uri.parse(dataString) };
        } else {
            // Multi-select results come as ClipData. For example, picking three images gives a
            // count of 3 and a 3-element URI array.
            if (intent.getClipData() != null) {
                uris = new Uri[intent.getClipData().getItemCount()];
                for (int i = 0; i < uris.length; ++i) {
                    uris[i] = intent.getClipData().getItemAt(i).getUri();
                    }
                }
            }
        }
        // Each callback is answered once and then dropped, so a later result finds it null and
        // falls back to the default handling.
        fileCallback.onReceiveValue(uris);
        fileCallback = null;
    }
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootview = inflater.inflate(R.layout.tab2, container, false);
        final ProgressBar progressBar = rootview.findViewById(R.id.progressBar);
        // Tints the progress drawable to RGB 30,144,255.
        progressBar.getProgressDrawable().setColorFilter(Color.rgb(30, 144, 255), PorterDuff.Mode.SRC_IN);

        // ... webViewの設定 ...
        webView = rootview.findViewById(R.id.webView_pokemapi);
        webView.setOnKeyListener((view, keyCode, keyEvent) -> this.onBackKey(view, keyCode, keyEvent));
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE);
        // Both overloads funnel into handleUrl. The WebResourceRequest form is the one used from
        // API 24, and the String form covers older versions.
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String url = request.getUrl().toString();
                return handleUrl(url);
            }
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return handleUrl(url);
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {

            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // プログレスバーを更新する処理

                super.onProgressChanged(view, newProgress);
                // The bar is hidden at 100 and shown with the current value otherwise.
                if(newProgress==100){
                    progressBar.setVisibility(View.GONE);
                }else{
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(newProgress);
                }
            }
            @Override
            public boolean onShowFileChooser(WebView view,
                                             ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams fileChooserParams) {
                // A chooser still waiting is answered with null first, so the WebView is not left
                // blocked on it.
                if (fileCallback != null) {
                    fileCallback.onReceiveValue(null);
                }
                fileCallback = filePathCallback;

                // Opens a picker for openable images with multi-select allowed. The result returns
                // through onActivityResult under fileChooserRequest.
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                startActivityForResult(Intent.createChooser(intent,"Select Picture"),fileChooserRequest);
                return true;
            }

        });

        //Bundleから渡された引数を受け取る
        Bundle args = getArguments();
        // Scoped to the activity, so url_send is the value other fragments of the same activity
        // put there.
        InfoViewModel model = new ViewModelProvider(getActivity()).get(InfoViewModel.class);
        Log.d(LOG_TAG,"url_tab2:" + model.url_send);
        // Fragment arguments win, then the view-model URL, then the site home page.
        if ((args == null)&&(model.url_send=="")){
            url = "https://pokemongo-get.com/";
        }
        else if (args==null){
            url = model.url_send;
        }
        else {
            url = args.getString("url");
        }
        webView.loadUrl(url);

        webView.setOnLongClickListener(new View.OnLongClickListener() {
            // Takes the bitmap the dialog's view is showing, stores it in pendingBitmap, and saves
            // it. IOException is only logged, since saveBitmap has already shown the failure
            // toast.
            private void saveImageFromView(ImageView userImage, DialogInterface dialog, int which) {
                try {
                    pendingBitmap = ((BitmapDrawable) userImage.getDrawable()).getBitmap();
                    saveBitmap(pendingBitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public boolean onLongClick(View v) {

                try {
                    // On API 23 and above, storage, audio and vibrate permissions are requested on
                    // every long press, before the pressed element is inspected.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] permissions = {Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.VIBRATE};
                        requestStoragePermissions(permissions, 1000);
                    }
                    // getExtra holds the image URL or data URI for image hits. A null value makes
                    // the matcher throw, which the outer catch turns into return false.
                    String url2 = ((WebView) v).getHitTestResult().getExtra();
                    Matcher web = Pattern.compile("^(http|https)://.*(.jpg|.png)").matcher(url2);
                    if (web.find()) {
                        // Half-scale preview shown inside the dialog.
                        ImageView userImage = new ImageView(getContext());
                        userImage.setScaleX(0.5f);
                        userImage.setScaleY(0.5f);
                        userImage.setAdjustViewBounds(true);
                        // Picasso loads asynchronously, so the save dialog appears only in
                        // onSuccess, once the image is in the view. A failed load is only logged.
                        Picasso.get().load(url2).into(userImage,new Callback() {
                            private void saveImageFromView(ImageView userImage, DialogInterface dialog, int which) {
                                try {
                                    pendingBitmap = ((BitmapDrawable) userImage.getDrawable()).getBitmap();
                                    saveBitmap(pendingBitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            @Override
                            public void onSuccess() {

                                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
                                alertDialogBuilder.setTitle(getString(R.string.saveimg_confirm));
                                alertDialogBuilder.setView(userImage);
                                alertDialogBuilder.setPositiveButton(getString(R.string.save),(DialogInterface dialog, int which)->saveImageFromView(userImage,dialog,which));
                                alertDialogBuilder.setNegativeButton(getString(R.string.cancel),null);
                                alertDialogBuilder.show();
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i(LOG_TAG,"onLongClick:error:"+e.getMessage());
                            }
                        });

                        Log.i(LOG_TAG,"onLongClick:match1");
                    } else if (Pattern.compile("data:image/(jpg|png);base64,").matcher(url2).find()) {
                        // Skips a 22-character prefix, the length of both the png and jpg forms of
                        // the data URI header. This assumes the header starts the string.
                        String pureBase64Encoded = url2.substring(22);
                        //ロングクリックでダイアログ表示
                        byte[] imageAsBytes = Base64.decode(pureBase64Encoded, Base64.DEFAULT);
                        ImageView userImage = new ImageView(getContext());
                        userImage.setScaleX(0.5f);
                        userImage.setScaleY(0.5f);
                        userImage.setAdjustViewBounds(true);
                        userImage.setImageBitmap(BitmapFactory.decodeByteArray(imageAsBytes, 0, imageAsBytes.length));

                        // Build and Show dialog
                        AlertDialog.Builder alertDialogBuilder;
                        alertDialogBuilder = new AlertDialog.Builder(getActivity());
                        alertDialogBuilder.setTitle(getString(R.string.saveimg_confirm));
                        alertDialogBuilder.setView(userImage);
                        alertDialogBuilder.setPositiveButton(getString(R.string.save),(DialogInterface dialog, int which)->saveImageFromView(userImage,dialog,which));
                        alertDialogBuilder.setNegativeButton(getString(R.string.cancel),null);
                        alertDialogBuilder.show();
                        Log.i(LOG_TAG,"onLongClick:match2"+Build.VERSION_CODES.P);
                    } else {
                        Log.i(LOG_TAG,"onLongClick:no match");
                    }
                    // Returning false leaves the WebView's own long-press handling in place.
                    return false;
                }
                catch (Exception e) {
                    Log.i(LOG_TAG,"onLongClick:Exception"+e.getMessage());
                    e.printStackTrace();
                    return false;
                }
            }
        });


        // Lays the page out to its viewport meta width and starts zoomed out to fit the screen.
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);

        String ua = webView.getSettings().getUserAgentString();
        // The app marker is appended once here; handleUrl checks for it on later site pages and
        // restores it when a sign-in host removed it.
        webView.getSettings().setUserAgentString(ua + " GOFRIEND Android pv");
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        Activity activity = getActivity();
        if (activity != null) {
            // Turns on hardware acceleration for the whole activity window, not just this view.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }

        return rootview;
    }

}
