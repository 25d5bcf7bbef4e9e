/*
 * Shows a web page in a WebView and routes its link clicks. Chat links (non-Japanese locale only)
 * and raid board links open as new fragments in other tab containers, with the matching tab
 * selected; other links on the portal host load in place, and everything else goes to an external
 * app through ACTION_VIEW. A long press on an image whose URL matches jpg or png, remote or inline
 * base64, shows a preview dialog whose Save button stores the picture through saveBitmap. File
 * inputs open a system picker whose result comes back through onActivityResult into the pending
 * WebView callback. The Back key posts a message that either steps back in the WebView or asks to
 * close the activity.
 */
package app.chat;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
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

import com.rallatia.gofriend.R;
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

public class WebBrowserFragment extends Fragment {
    public WebView webView;
    public String url;
    /**
     * Image picked in the save dialog. It is set right before each saveBitmap call, and
     * saveBitmap's newer-API branch reads it directly.
     */
    private Bitmap bitmap;
    private final int pageIndex = 1;
    /**
     * Pending file-chooser reply from the WebView. At most one is kept, and onActivityResult
     * answers and clears it.
     */
    private ValueCallback<Uri[]> filePathCallback;
    private static final String TAG = "h0";
    /**
     * Receives back-key actions from onBackKey: what 1 steps back in the WebView history, and what
     * 2 asks before finishing the activity. The no-argument Handler binds to the looper of the
     * thread that creates the fragment.
     */
    private Handler messageHandler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case 1:
                    goBackInWebView();
                    break;
                case 2:
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(getString(R.string.confirmation));
                    alertDialog.setMessage(getString(R.string.appexit_msg));
                    // OK finishes the host activity; Cancel only dismisses the dialog.
                    alertDialog.setPositiveButton("OK", (dialog, which) -> confirmExit(dialog, which));
                    alertDialog.setNegativeButton(getString(R.string.cancel), null);
                    alertDialog.show();
                    break;
            }
        }

        private void confirmExit(DialogInterface dialog, int which) {
            finishActivity();
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the tab6 layout and wires the WebView's clients, long-press saving and back
        // handling before loading the start URL.
        View rootView = inflater.inflate(R.layout.tab6, container, false);
        final ProgressBar progressBar = rootView.findViewById(R.id.progressBar);
        progressBar.getProgressDrawable().setColorFilter(Color.rgb(30, 144, 255), PorterDuff.Mode.SRC_IN);
        webView = rootView.findViewById(R.id.webView_profile);
        webView.setOnKeyListener(this::onBackKey);
        // Lets pages load http subresources even when the page itself is https.
        webView.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_ALWAYS_ALLOW);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }

            @TargetApi(Build.VERSION_CODES.N)
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                String lang = Locale.getDefault().getLanguage();
                String url = request.getUrl().toString();
                Pattern pattern0 = Pattern.compile("^https://portal.example/invitation_raid_bbs/");
                Matcher matcher0 = pattern0.matcher(url);
                Pattern pattern1 = Pattern.compile("^https://portal.example/");
                Matcher matcher1 = pattern1.matcher(url);
                Pattern pattern2 = Pattern.compile("^https://portal.example/chat_global");
                Matcher matcher2 = pattern2.matcher(url);
                if (matcher2.find() && !lang.equals("ja")) {
                    androidx.fragment.app.Fragment chatFragment = new ChatFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    chatFragment.setArguments(bundle);
                    // The chat fragment replaces whatever is in the webView_chat container, and
                    // addToBackStack lets Back restore the previous one.
                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.webView_chat, chatFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    // Index 2 is the tab whose adapter page is ChatFragment for non-Japanese
                    // languages, so the user is switched to where the new fragment went.
                    // requireNonNull throws if the layout has no third tab.
                    TabLayout.Tab tab = ((TabLayout) requireActivity().findViewById(R.id.tabLayout)).getTabAt(2);
                    Objects.requireNonNull(tab);
                    tab.select();
                    return true;
                } else if (matcher0.find()) {
                    androidx.fragment.app.Fragment raidWebFragment = new RaidWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    raidWebFragment.setArguments(bundle);
                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.webView_raid, raidWebFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    // Tab 0 holds RaidWebFragment, whose container was just replaced.
                    TabLayout.Tab tab = ((TabLayout) requireActivity().findViewById(R.id.tabLayout)).getTabAt(0);
                    Objects.requireNonNull(tab);
                    tab.select();
                    return true;
                } else if (matcher1.find()) {
                    // Returning false hands the URL back to this WebView, which loads it itself.
                    return false;
                } else {
                    // Non-portal links leave the app through whatever activity handles ACTION_VIEW
                    // for the URL.
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                Pattern pattern0 = Pattern.compile("^https://portal.example/invitation_raid_bbs/");
                Matcher matcher0 = pattern0.matcher(url);
                Pattern pattern1 = Pattern.compile("^https://portal.example/");
                Matcher matcher1 = pattern1.matcher(url);
                if (matcher0.find()) {
                    androidx.fragment.app.Fragment raidWebFragment = new RaidWebFragment();
                    Bundle bundle = new Bundle();
                    bundle.putString("url", url);
                    raidWebFragment.setArguments(bundle);
                    FragmentTransaction transaction = requireActivity().getSupportFragmentManager().beginTransaction();
                    transaction.replace(R.id.webView_raid, raidWebFragment);
                    transaction.setTransition(FragmentTransaction.TRANSIT_FRAGMENT_FADE);
                    transaction.addToBackStack(null);
                    transaction.commit();
                    TabLayout.Tab tab = ((TabLayout) requireActivity().findViewById(R.id.tabLayout)).getTabAt(0);
                    Objects.requireNonNull(tab);
                    tab.select();
                    return true;
                } else if (matcher1.find()) {
                    return false;
                } else {
                    Intent intent = new Intent(Intent.ACTION_VIEW, android.net.Uri.parse(url));
                    startActivity(intent);
                    return true;
                }
            }
        });
        webView.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback, FileChooserParams fileChooserParams) {
                // WebView expects each chooser callback to be answered once, so a still-pending
                // one gets null, meaning cancel, before it is replaced.
                if (WebBrowserFragment.this.filePathCallback != null) {
                    WebBrowserFragment.this.filePathCallback.onReceiveValue(null);
                }
                WebBrowserFragment.this.filePathCallback = filePathCallback;
                Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
                intent.addCategory(Intent.CATEGORY_OPENABLE);
                intent.setType("image/*");
                intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true);
                // onActivityResult matches request code 1. EXTRA_ALLOW_MULTIPLE lets the picker
                // return several images through ClipData.
                startActivityForResult(Intent.createChooser(intent, "Select Picture"), 1);
                return true;
            }

            @Override
            public void onProgressChanged(WebView view, int progress) {
                super.onProgressChanged(view, progress);
                // At 100 the bar is hidden; any lower value shows it again, so a new navigation
                // brings it back.
                if (progress == 100)
                    progressBar.setVisibility(View.GONE);
                else {
                    progressBar.setVisibility(View.VISIBLE);
                    progressBar.setProgress(progress);
                }
            }
        });
        webView.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View view) {
                try {
                    // From API 23 on, permissions are requested on every long press. The request
                    // is asynchronous, so this press continues without waiting for the answer, and
                    // a first save may run before the grant.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        String[] PERMISSIONS = {
                                Manifest.permission.WRITE_EXTERNAL_STORAGE,
                                Manifest.permission.RECORD_AUDIO,
                                Manifest.permission.VIBRATE,
                        };
                        requestStoragePermissions(PERMISSIONS, 1000);
                    }
                    // For image hits the extra is the image source, either a URL or a data URI. A
                    // null extra makes matcher throw, and the outer catch logs it.
                    WebView.HitTestResult result = ((WebView) view).getHitTestResult();
                    String url = result.getExtra();
                    // pattern0 is anchored to an http or https start. pattern1 is searched with
                    // find and no anchor, so it matches a data:image prefix anywhere in the
                    // string.
                    final Pattern pattern0 = Pattern.compile("^(http|https)://.*(.jpg|.png)");
                    final Matcher matcher0 = pattern0.matcher(url);
                    final Pattern pattern1 = Pattern.compile("data:image/(jpg|png);base64,");
                    final Matcher matcher1 = pattern1.matcher(url);
                    // Picasso loads the remote image asynchronously, and the dialog is built only
                    // in onSuccess, so a failed load shows nothing beyond a log line.
                    if (matcher0.find()) {
                        final ImageView imageView = new ImageView(getContext());
                        // Shows a half-scale preview; adjustViewBounds keeps the aspect ratio
                        // inside the dialog.
                        imageView.setScaleX(0.5f);
                        imageView.setScaleY(0.5f);
                        imageView.setAdjustViewBounds(true);
                        Picasso.get().load(url).into(imageView, new Callback() {
                            @Override
                            public void onSuccess() {
                                AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                                alertDialog.setTitle(getString(R.string.saveimg_confirm));
                                alertDialog.setView(imageView);
                                alertDialog.setPositiveButton(getString(R.string.save), (dialog, which) -> saveImageFromView(imageView, dialog, which));
                                alertDialog.setNegativeButton(getString(R.string.cancel), null);
                                alertDialog.show();
                            }

                            @Override
                            public void onError(Exception e) {
                                Log.i(TAG, "onLongClick:error:" + e.getMessage());
                            }

                            private void saveImageFromView(ImageView imageView, DialogInterface dialog, int which) {
                                try {
                                    // Picasso set the drawable, so it is cast to BitmapDrawable
                                    // and its bitmap is stored in the field before saving.
                                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                                    saveBitmap(bitmap);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        });
                        Log.i(TAG, "onLongClick:match1");
                    } else if (matcher1.find()) {
                        // skip the 22-character "data:image/xxx;base64," prefix
                        final String base64 = url.substring(22);
                        // decodeByteArray returns null if the bytes are not a decodable image,
                        // which leaves the preview empty.
                        final byte[] data = Base64.decode(base64, Base64.DEFAULT);
                        final ImageView imageView = new ImageView(getContext());
                        imageView.setScaleX(0.5f);
                        imageView.setScaleY(0.5f);
                        imageView.setAdjustViewBounds(true);
                        imageView.setImageBitmap(BitmapFactory.decodeByteArray(data, 0, data.length));
                        AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                        alertDialog.setTitle(getString(R.string.saveimg_confirm));
                        alertDialog.setView(imageView);
                        alertDialog.setPositiveButton(getString(R.string.save), (dialog, which) -> saveImageFromView(imageView, dialog, which));
                        alertDialog.setNegativeButton(getString(R.string.cancel), null);
                        alertDialog.show();
                        Log.i(TAG, "onLongClick:match2" + 28);
                    } else {
                        Log.i(TAG, "onLongClick:no match");
                    }
                } catch (Exception e) {
                    Log.i(TAG, "onLongClick:Exception" + e.getMessage());
                    e.printStackTrace();
                }
                // Returning false leaves the long press unconsumed, so the WebView's own handling
                // still runs.
                return false;
            }

            // Save helper for the inline data-URI branch; it takes the same steps as the one
            // inside the Picasso callback.
            private void saveImageFromView(ImageView imageView, DialogInterface dialog, int which) {
                try {
                    bitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();
                    saveBitmap(bitmap);
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        });
        // Other fragments pass a target under the "url" key when they open this one; without
        // arguments the default start page is used. A bundle that lacks the key yields null here.
        Bundle bundle = getArguments();
        if (bundle == null) {
            url = "https://portal.example/en_cardmarker/";
        } else {
            url = bundle.getString("url");
            Log.i(TAG, "prourl:" + url);
        }
        webView.loadUrl(url);
        webView.getSettings().setUseWideViewPort(true);
        webView.getSettings().setLoadWithOverviewMode(true);
        String userAgent = webView.getSettings().getUserAgentString();
        // Appends a marker to the default user agent, so every request from this view carries it.
        webView.getSettings().setUserAgentString(userAgent + " GOFRIEND Android");
        webView.getSettings().setGeolocationEnabled(true);
        webView.getSettings().setJavaScriptEnabled(true);
        webView.getSettings().setDomStorageEnabled(true);
        Activity activity = getActivity();
        if (activity != null) {
            // Turns on hardware acceleration for the host window when the fragment is attached.
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED, WindowManager.LayoutParams.FLAG_HARDWARE_ACCELERATED);
        }
        return rootView;
    }

    private void finishActivity() {
        Activity activity = getActivity();
        if (activity != null) activity.finish();
    }

    private boolean onBackKey(View view, int keyCode, android.view.KeyEvent event) {
        // Only the ACTION_UP of Back is handled; the matching down event returns false. With
        // history the message steps back, and otherwise it asks to exit. Posting through the
        // handler runs the action on a later loop pass, after key dispatch ends.
        if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP && webView.canGoBack()) {
            messageHandler.sendEmptyMessage(1);
            return true;
        } else if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP) {
            messageHandler.sendEmptyMessage(2);
            return true;
        }
        return false;
    }

    private void goBackInWebView() {
        webView.goBack();
    }

    public void requestStoragePermissions(String[] permissions, int requestCode) {
        // Asks through the host activity, so the grant result goes to the activity, not to this
        // fragment.
        ActivityCompat.requestPermissions(requireActivity(), permissions, requestCode);
    }

    public boolean isExternalStorageMounted() {
        String storageState = Environment.getExternalStorageState();
        return Environment.MEDIA_MOUNTED.equals(storageState);
    }

    public void saveBitmap(final Bitmap bitmap) throws IOException {
        // Up to API 28 the PNG is written as a file under the external storage root and then
        // registered with MediaStore. From API 29 it is written through a MediaStore entry, and
        // only when external storage is mounted; otherwise nothing is saved and no toast appears.
        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            try {
                String extStr = Environment.getExternalStorageDirectory().getPath();
                String path = extStr + "/GoFriend/";
                File dir = new File(path);
                if (!dir.exists()) {
                    dir.mkdirs();
                }
                final Date currentDate = new Date();
                final Locale currentLocale = new Locale("ja", "JP", "JP");
                final String datePattern = "yyyyMMdd_HHmmss";
                // Names follow yyyyMMdd_HHmmss.png, so two saves in the same second share a name,
                // and on this path the second overwrites the first file.
                final String pictureName = new SimpleDateFormat(datePattern, currentLocale).format(currentDate) + ".png";
                final String fileName = dir.getAbsolutePath() + "/" + pictureName;
                FileOutputStream fos = new FileOutputStream(fileName);
                // For PNG the quality argument is ignored, since the format is lossless.
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
                fos.close();
                ContentValues values = new ContentValues();
                final ContentResolver contentResolver = requireActivity().getContentResolver();
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                values.put(MediaStore.Images.Media.TITLE, pictureName);
                // The "_data" column holds the absolute file path, which links the new MediaStore
                // row to the file just written so galleries can list it.
                values.put("_data", fileName);
                contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
                Toast.makeText(requireActivity(), getString(R.string.saveimg_success), Toast.LENGTH_LONG).show();
            } catch (SecurityException e) {
                Log.i(TAG, "saveBitmap:" + e.getMessage());
                Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                // Both failure branches show the failure toast and then rethrow the exception to
                // the caller.
                throw e;
            } catch (IOException e) {
                Log.i(TAG, "saveBitmap-filename:" + e.getMessage());
                Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                throw e;
            }
        } else if (isExternalStorageMounted()) {
            try {
                final Date currentDate = new Date();
                final Locale currentLocale = new Locale("ja", "JP", "JP");
                final String datePattern = "yyyyMMdd_HHmmss";
                final String pictureName = new SimpleDateFormat(datePattern, currentLocale).format(currentDate) + ".png";
                ContentValues values = new ContentValues();
                values.put(MediaStore.Images.Media.DISPLAY_NAME, pictureName);
                values.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
                // IS_PENDING 1 keeps the new entry hidden from other apps while it is written; it
                // is reset to 0 after the stream closes.
                values.put(MediaStore.Images.Media.IS_PENDING, 1);
                ContentResolver resolver = requireActivity().getContentResolver();
                // VOLUME_EXTERNAL_PRIMARY needs API 29, and this branch is reached only above P.
                Uri collection = MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri item = resolver.insert(collection, values);
                // Writes the field bitmap, which both dialog callers assign just before calling.
                // Try-with-resources closes the stream before the pending flag is cleared.
                try (OutputStream fos = requireActivity().getContentResolver().openOutputStream(item)) {
                    this.bitmap.compress(Bitmap.CompressFormat.PNG, 70, fos);
                }
                values.clear();
                values.put(MediaStore.Images.Media.IS_PENDING, 0);
                resolver.update(item, values, null, null);
                Toast.makeText(requireActivity(), getString(R.string.saveimg_success), Toast.LENGTH_LONG).show();
            } catch (IOException e) {
                Toast.makeText(requireActivity(), getString(R.string.saveimg_failure), Toast.LENGTH_LONG).show();
                e.printStackTrace();
                throw e;
            }
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        FragmentActivity activity = getActivity();
        Uri[] results = null;
        switch (requestCode) {
            case 1:
                // With no pending callback there is nothing to answer, so the result goes on to
                // super unchanged.
                if (filePathCallback == null) {
                    super.onActivityResult(requestCode, resultCode, intent);
                    return;
                }
                if (activity != null && resultCode == Activity.RESULT_OK) {
                    // A single pick arrives as the intent's data URI, and multiple picks arrive as
                    // ClipData items. For example, picking three images with no data URI gives a
                    // three-element array built from the clip items.
                    String dataString = intent.getDataString();
                    if (dataString != null) {
                        results = new Uri[]{Uri.parse(dataString)};
                    } else {
                        ClipData clipData = intent.getClipData();
                        if (clipData != null) {
                            final int numSelectedFiles = clipData.getItemCount();
                            results = new Uri[numSelectedFiles];
                            for (int i = 0; i < numSelectedFiles; i++) {
                                results[i] = clipData.getItemAt(i).getUri();
                            }
                        }
                    }
                }
                // The callback is answered even on cancel, with null, and then cleared so the next
                // onShowFileChooser does not answer it a second time.
                filePathCallback.onReceiveValue(results);
                filePathCallback = null;
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }
}
