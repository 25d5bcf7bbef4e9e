/*
 * Shows one image full-screen and lets the user save it to the device gallery. onCreate reads the
 * image URL from the IMGURL extra and has Picasso load it into the ImageView, and the success
 * callback keeps the loaded bitmap in currentBitmap, the state the toolbar's save item later
 * reads. A save click goes through onSaveMenuItemClicked to saveBitmap, which writes a timestamped
 * PNG either straight to a folder on external storage plus a MediaStore record (Android 9 and
 * lower) or through a pending MediaStore entry (Android 10 and up). Any IOException on the way
 * becomes a failure dialog.
 */
package com.rallatia.gofriend;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.ImageView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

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

public class ImagePreviewActivity extends AppCompatActivity {
    /**
     * Null until Picasso reports a successful load; the save handler checks it first and shows the
     * failure dialog while it is null.
     */
    private Bitmap currentBitmap;

    private final static String TAG = ImagePreviewActivity.class.getSimpleName();

    /**
     * Always throws; used to report storage that isn't mounted, or no image, as an ordinary save
     * failure.
     */
    public static void throwIOException() throws IOException {
        throw new IOException();
    }

    private static void dismissSuccessDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    private static void dismissErrorDialog(DialogInterface dialog, int which){
        dialog.dismiss();
    }

    /**
     * Returns true to mark the save item as consumed and false to pass any other item on. The
     * single builder made in onCreate is reused on every click, which works because each path sets
     * title, message and button again before show.
     */
    private boolean onSaveMenuItemClicked(AlertDialog.Builder builder, MenuItem menuItem) {
        /** ツールバーの保存ボタン **/
        if (menuItem.getItemId() == R.id.savebtn) {
            try {
                // Before the image has loaded, or after it failed to, there is nothing to save.
                if (currentBitmap == null) throwIOException();
                saveBitmap(currentBitmap);
                builder.setTitle("確認");
                builder.setMessage("画像を保存しました。");
                builder.setPositiveButton("OK", (dialog, which) -> ImagePreviewActivity.dismissSuccessDialog(dialog, which));
                builder.show();
            } catch (IOException e) {
                e.printStackTrace();

                builder.setTitle("確認");
                builder.setMessage("保存に失敗しました。");
                builder.setPositiveButton("OK", (dialog, which) -> ImagePreviewActivity.dismissErrorDialog(dialog, which));
                builder.show();

            }

            return true;
        }else{
            return false;
        }
    }


    /**
     * Picks the storage route by API level: 28 and below writes a real file under the external
     * storage root, later versions go through MediaStore because scoped storage no longer allows
     * writing there by path. Write and mount failures are logged and rethrown as IOException so
     * the caller can show its error dialog.
     */
    public void saveBitmap(Bitmap bitmap) throws IOException {
        ContentResolver contentResolver;
        ContentValues contentValues;
        if(Build.VERSION.SDK_INT <= Build.VERSION_CODES.P) {
            //ディレクトリ名
            String dirPath = Environment.getExternalStorageDirectory().getPath() + "/GoFriend/";

            File file = new File(dirPath);
            try {
                // The folder is created on the first save and reused afterwards; a
                // SecurityException here is logged and rethrown unchanged.
                if (!file.exists()) {
                    file.mkdirs();
                }
            } catch (SecurityException e) {
                Log.i(TAG, "aaa3:" + e.getMessage());
                e.printStackTrace();
                throw e;
            }

            //ファイル名
            Date mDate = new Date();
            SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("ja", "JP", "JP"));
            // Names have one-second resolution, a 15-character stamp plus .png, so two saves
            // within the same second map to the same path and the second write replaces the first
            // file.
            String fileName = fileNameDate.format(mDate) + ".png";

            // 保存する
            String attachName = file.getAbsolutePath() + "/" + fileName;//画像フルパス
            try (FileOutputStream fos = new FileOutputStream(attachName)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                fos.flush();
            } catch (IOException e) {
                e.printStackTrace();
                Log.i(TAG, "filename:" + e.getMessage());
                throw e;
            }

            // アンドロイドのデータベースへ登録
            // (登録しないとギャラリーなどにすぐに反映されないため)
            contentValues = new ContentValues();
            contentResolver = getContentResolver();
            contentValues.put(MediaStore.Images.Media.MIME_TYPE, "image/png");
            contentValues.put(MediaStore.Images.Media.TITLE, fileName);
            // The _data column carries the absolute path, which is how this legacy insert ties the
            // new MediaStore row to the file just written.
            contentValues.put("_data", attachName);
            contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,contentValues);

        }else {//Android10以降向け
            if (isExternalStorageMounted()) {
                Date now = new Date();
                SimpleDateFormat fileNameDate = new SimpleDateFormat("yyyyMMdd_HHmmss", new Locale("ja", "JP", "JP"));
                String fileName = fileNameDate.format(now) + ".png";

                ContentValues contentValue = new ContentValues();
                contentValue.put(MediaStore.MediaColumns.DISPLAY_NAME, fileName); //ファイル名
                contentValue.put(MediaStore.MediaColumns.MIME_TYPE, "image/png"); //MimeType
                // IS_PENDING set to 1 keeps the new entry hidden from other apps while its bytes
                // are still being written.
                contentValue.put(MediaStore.MediaColumns.IS_PENDING, 1);

                //挿入先
                ContentResolver resolver = getApplicationContext()
                        .getContentResolver();

                final Uri collection = MediaStore.Images.Media
                        .getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
                Uri uri = resolver.insert(collection, contentValue);

                try (OutputStream outputStream = getContentResolver().openOutputStream(uri);){
                    // PNG is lossless, so the quality value 70 here yields the same pixels as the
                    // 100 used on the legacy path.
                    currentBitmap.compress(Bitmap.CompressFormat.PNG, 70, outputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }

                // Clearing first makes the update send only IS_PENDING = 0, which publishes the
                // finished image; it runs only when the try block exits normally, so a failed
                // write leaves the entry pending.
                contentValue.clear();
                contentValue.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, contentValue,null,null);

            } else{
                // Unmounted storage is turned into the same IOException used for other failures,
                // so the caller shows its failure dialog.
                try {
                    throwIOException();
                } catch (IOException e) {
                    e.printStackTrace();
                    throw e;
                }
            }

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_image_preview);

        // アクセス権限許可ダイアログ表示　外部(内部)ストレージ書込み権限
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            //RW許可ダイアログ表示
            requestAppPermissions(new String[]{
                    Manifest.permission.WRITE_EXTERNAL_STORAGE,
                    Manifest.permission.RECORD_AUDIO,
                    Manifest.permission.VIBRATE
            }, 1000);
        }

        // インテントから画像URLを読み込む
        String imageUrl = this.getIntent().getStringExtra("IMGURL");

        //拡大表示用ImageView
        ImageView imageView = findViewById(R.id.expandImageView);


        //画像URLからImageViewに画像表示
        Picasso.get().load(imageUrl).into(imageView, new Callback() {
            @Override
            public void onSuccess() {
                // Takes the bitmap from the drawable Picasso placed in the view, so the saved
                // image is exactly the one on screen; until this runs, currentBitmap stays null.
                currentBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

            }

            @Override
            public void onError(Exception e) {
            }

        });

        //ツールバーを作る
        @SuppressLint("CutPasteId") Toolbar toolbar = findViewById(R.id.tool_bar);
        toolbar.setTitle("");
        // The toolbar must become the support action bar before getSupportActionBar is called,
        // otherwise that call returns null and requireNonNull throws.
        this.setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        Objects.requireNonNull(actionBar).setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);

        AlertDialog.Builder builder = new AlertDialog.Builder(ImagePreviewActivity.this);

        toolbar.inflateMenu(R.menu.menu_image_preview);
        toolbar.setTitle("GOFRIEND");
        // Each menu click carries the shared builder into the save handler.
        toolbar.setOnMenuItemClickListener(menuItem -> onSaveMenuItemClicked(builder, menuItem));
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_image_preview, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The up arrow enabled in onCreate arrives as android.R.id.home and closes the preview,
        // returning to the screen that started it.
        if (item.getItemId() == android.R.id.home) {
            //（「←」ボタンの共通処理）
            finish();
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    //リクエストダイアログ表示
    public void requestAppPermissions(final String[] requestPermissions,
                                      final int requestCode) {
        androidx.core.app.ActivityCompat.requestPermissions(this,
                requestPermissions,
                requestCode);
    }

    //画像保存できる可能性あるか調べる

    public boolean isExternalStorageMounted(){
        // Only the MEDIA_MOUNTED state counts as writable; read-only, removed or other states
        // return false.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

}
