/*
 * Exercises saving images from a long press on a page, answering a page's file chooser, the
 * full-screen image preview and chat photo scaling. Native graphics let real PNGs be encoded and
 * decoded. A MockWebServer answers /W/H.png with a blank W x H PNG built by png(). The helpers
 * fake WebView events through shadows: a hit-test result plus the page's long-click listener, or a
 * direct onShowFileChooser call. They then drain the main looper or poll with TestHost.until,
 * because image downloads finish on other threads.
 */
package com.rallatia.gofriend;

import static com.rallatia.gofriend.TestHost.findWebView;
import static com.rallatia.gofriend.TestHost.until;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.util.Base64;
import android.webkit.WebView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.appcompat.widget.Toolbar;

import app.chat.PhotoItem;

import com.squareup.picasso.PicassoProvider;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;

import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WebPageActionsTest {
    private final MockWebServer server = new MockWebServer();
    private MainActivity activity;

    // /W/H.png is a W x H image
    @Before
    public void setUp() throws Exception {
        // Picasso takes its context from this provider; setting it up under the app's authority
        // lets image loads run in the test.
        Robolectric.setupContentProvider(PicassoProvider.class, "com.rallatia.gofriend.com.squareup.picasso");
        // Saving checks external storage state; mounted is the success case, and the preview test
        // later switches it to removed to force a failure.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                // For /8/6.png, dropping ".png" and splitting on "/" gives ["", "8", "6"], so
                // size[1] is the width and size[2] the height.
                String[] size = request.getPath().replace(".png", "").split("/");
                return new MockResponse().setBody(new Buffer().write(png(Integer.parseInt(size[1]), Integer.parseInt(size[2]))));
            }
        });
        server.start();
    }

    @After
    public void tearDown() throws Exception {
        server.shutdown();
    }

    /**
     * Encodes an empty bitmap of the given size as PNG bytes; only the dimensions matter to the
     * tests.
     */
    static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    private WebView web(int tab) {
        return findWebView(MainActivityTest.page(activity, tab).getView());
    }

    /**
     * Resets captured dialogs first so a null return means the press opened none, then sets what
     * WebView reports under the finger, fires the page's long-click listener and runs the queued
     * main-thread work.
     */
    private AlertDialog longPress(WebView webView, int type, String extra) {
        ShadowAlertDialog.reset();
        shadowOf(webView).setHitTestResult(ShadowWebView.createHitTestResult(type, extra));
        shadowOf(webView).getOnLongClickListener().onLongClick(webView);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    /**
     * Checks the confirm dialog's title, taps its positive button and expects the success toast,
     * then clears toasts so later checks see only new ones.
     */
    private void save(AlertDialog dialog) {
        assertEquals(activity.getString(R.string.saveimg_confirm), shadowOf(dialog).getTitle());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(activity.getString(R.string.saveimg_success), ShadowToast.getTextOfLatestToast());
        ShadowToast.reset();
    }

    @Test
    @Config(qualifiers = "ja")
    public void longPressOnAnImageSavesIt() {
        activity = Robolectric.setupActivity(MainActivity.class);
        String data = "data:image/png;base64," + Base64.encodeToString(png(3, 2), Base64.NO_WRAP);
        // A data: URL is decoded in place, so the dialog is there as soon as longPress returns.
        save(longPress(web(3), WebView.HitTestResult.IMAGE_TYPE, data));

        String url = server.url("/8/6.png").toString();
        // An http URL is downloaded on another thread, so the dialog appears only later and is
        // polled for with until.
        longPress(web(2), WebView.HitTestResult.IMAGE_TYPE, url);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        save(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void longPressOnNoImageDoesNothing() {
        activity = Robolectric.setupActivity(MainActivity.class);
        String url = server.url("/4/4.png").toString();
        longPress(web(3), WebView.HitTestResult.IMAGE_TYPE, url);
        until(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        save(ShadowAlertDialog.getLatestAlertDialog());
        // Link and unknown hit types must open no dialog, and since save() reset the toasts, no
        // toast either.
        assertNull(longPress(web(3), WebView.HitTestResult.SRC_ANCHOR_TYPE, "https://portal.example/a"));
        assertNull(longPress(web(3), WebView.HitTestResult.UNKNOWN_TYPE, null));
        assertNull(ShadowToast.getLatestToast());
    }

    // Opens the page's file chooser; returns what the page is answered.
    private Uri[][] choose(WebView webView) {
        // A one-element array lets the lambda write the answer back; null is stored as an empty
        // array, so length 0 means answered with nothing, while a null slot means not answered.
        Uri[][] answer = new Uri[1][];
        shadowOf(webView).getWebChromeClient().onShowFileChooser(webView, uris -> answer[0] = uris == null ? new Uri[0] : uris, null);
        return answer;
    }

    private void result(int resultCode, Intent data) {
        // Takes the chooser intent the page's request started and feeds it a result as the system
        // would; the activity passes it on to the waiting page callback.
        ShadowActivity.IntentForResult chooser = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_CHOOSER, chooser.intent.getAction());
        shadowOf(activity).receiveResult(chooser.intent, resultCode, data);
    }

    @Test
    @Config(qualifiers = "ja")
    public void fileChooserAnswersThePage() {
        activity = Robolectric.setupActivity(MainActivity.class);
        Uri a = Uri.parse("content://media/1");
        Uri b = Uri.parse("content://media/2");
        Uri[][] board = choose(web(3));
        result(Activity.RESULT_OK, new Intent().setData(a));
        assertArrayEquals(new Uri[]{a}, board[0]);

        Uri[][] map = choose(web(2));
        // Several picks arrive as ClipData items rather than setData; both URIs must reach the
        // page in order.
        ClipData clip = ClipData.newRawUri("", a);
        clip.addItem(new ClipData.Item(b));
        Intent picks = new Intent();
        picks.setClipData(clip);
        result(Activity.RESULT_OK, picks);
        assertArrayEquals(new Uri[]{a, b}, map[0]);
    }

    @Test
    public void fileChooserCancelAndReplace() {
        activity = Robolectric.setupActivity(MainActivity.class);
        // Opening a second chooser while one is pending answers the first with an empty array
        // right away.
        Uri[][] first = choose(web(3));
        Uri[][] second = choose(web(3));
        assertEquals(0, first[0].length);
        // Pops the first chooser's start so result() receives the second one, whose cancel also
        // answers with an empty array.
        shadowOf(activity).getNextStartedActivityForResult();
        result(Activity.RESULT_CANCELED, null);
        assertEquals(0, second[0].length);
    }

    @Test
    public void imagePreviewShowsSavesAndCloses() {
        // The preview gets the image address through the IMGURL extra; here a 5 x 7 image.
        Intent intent = new Intent().putExtra("IMGURL", server.url("/5/7.png").toString());
        ImagePreviewActivity preview = Robolectric.buildActivity(ImagePreviewActivity.class, intent).setup().get();
        ImageView image = preview.findViewById(R.id.expandImageView);
        Toolbar toolbar = preview.findViewById(R.id.tool_bar);
        // Toolbar keeps its menu listener in a private field; reading it by reflection lets the
        // test click the save item directly.
        Toolbar.OnMenuItemClickListener click = ReflectionHelpers.getField(toolbar, "mOnMenuItemClickListener");
        // saved before the image has arrived
        click.onMenuItemClick(toolbar.getMenu().findItem(R.id.savebtn));
        // Before the download finishes, the image view has nothing to save, so the failure message
        // shows; once until sees a drawable, the same click shows the success message.
        assertEquals("保存に失敗しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
        until(() -> image.getDrawable() != null);
        click.onMenuItemClick(toolbar.getMenu().findItem(R.id.savebtn));
        assertEquals("画像を保存しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // With storage removed, saving fails even though the image is present.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        click.onMenuItemClick(toolbar.getMenu().findItem(R.id.savebtn));
        assertEquals("保存に失敗しました。", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());

        // The home (up) item must finish the preview.
        shadowOf(preview).clickMenuItem(android.R.id.home);
        assertTrue(preview.isFinishing());
    }

    @Test
    public void photoItemScalesTheLongerSideTo600() {
        activity = Robolectric.setupActivity(MainActivity.class);
        ArrayAdapter<PhotoItem> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        PhotoItem wide = new PhotoItem();
        PhotoItem tall = new PhotoItem();
        adapter.add(wide);
        adapter.add(tall);
        int[] changes = new int[2];
        // setSelection is overridden to record the position the photo asks the list to scroll to.
        ListView list = new ListView(activity) {
            @Override
            public void setSelection(int position) {
                changes[1] = position;
            }
        };
        list.setAdapter(adapter);
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                changes[0]++;
            }
        });
        // 1200 x 800 has the longer width: 1200 to 600 is a factor of 0.5, so 800 becomes 400; 300
        // x 900 scales by 2/3, so 300 becomes 200 and 900 becomes 600.
        wide.loadImage(activity, server.url("/1200/800.png").toString(), adapter, list);
        tall.loadImage(activity, server.url("/300/900.png").toString(), adapter, list);
        until(() -> wide.getScaledBitmap() != null && tall.getScaledBitmap() != null);
        assertEquals(600, wide.getScaledBitmap().getWidth());
        assertEquals(400, wide.getScaledBitmap().getHeight());
        assertEquals(200, tall.getScaledBitmap().getWidth());
        assertEquals(600, tall.getScaledBitmap().getHeight());
        // Each finished load notifies the adapter once, two in all, and the list is sent to
        // position 1, the second and last item.
        assertEquals(2, changes[0]);
        assertEquals(1, changes[1]);
    }
}
