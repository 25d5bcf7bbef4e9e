/*
 * Holds one list entry's text fields and two bitmaps, and can download an image from a URI into an
 * off-screen ImageView with Picasso. When the download succeeds, the image is scaled so its longer
 * side becomes 600 pixels and stored on the item. The given adapter is then told to redraw, and
 * the list jumps to its last row.
 */
package app.chat;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.util.Log;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;

import com.rallatia.gofriend.MainActivity;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

public class PhotoItem {
    private static final String logTag = MainActivity.class.getSimpleName();

    private Bitmap thumbnail;
    /**
     * Stays null until a loadImage call succeeds; it is unrelated to thumbnail, which only
     * setThumbnail assigns.
     */
    private Bitmap scaledBitmap;
    private String title;
    private String category;
    private String description;
    private String date;

    public String getTitle() {
        return title;
    }

    public String getDate() {
        return date;
    }

    public Bitmap getThumbnail() {
        return thumbnail;
    }

    public Bitmap getScaledBitmap() {
        return scaledBitmap;
    }

    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setDate(String date) {
        this.date = date;
    }

    public void setThumbnail(Bitmap thumbnail) {
        this.thumbnail = thumbnail;
    }

    /**
     * Returns at once, and the result shows up only through scaledBitmap and the adapter refresh.
     * The ImageView is not added to any layout here and serves only as a Picasso target.
     */
    public void loadImage(Context context, String thumbUri, ArrayAdapter<PhotoItem> mNoteAdapter, ListView notesListView) {
        final ImageView imageView = new ImageView(context);

        Picasso.get()
                .load(thumbUri)
                .into(imageView, new Callback() {

                    @Override
                    public void onSuccess() {

                        double resizeW, resizeH, ratio;

                        scaledBitmap = ((BitmapDrawable) imageView.getDrawable()).getBitmap();

                        if (scaledBitmap.getWidth() >= scaledBitmap.getHeight()) {
                            resizeW = 600.0;
                            ratio = resizeW / (double) scaledBitmap.getWidth();
                            Log.i(logTag, "viewwh:" + scaledBitmap.getWidth() + ":" + ratio);

                        } else {
                            resizeH = 600.0;
                            ratio = resizeH / (double) scaledBitmap.getHeight();
                            Log.i(logTag, "viewwh:" + scaledBitmap.getHeight() + ":" + ratio);

                        }

                        // Both sides use the same ratio, so the aspect is kept, and the int casts
                        // truncate. 1200x800 gives ratio 0.5 and becomes 600x400; 400x800 gives
                        // 0.75 and becomes 300x600.
                        scaledBitmap = Bitmap.createScaledBitmap(
                                scaledBitmap,
                                (int) (scaledBitmap.getWidth() * ratio),
                                (int) (scaledBitmap.getHeight() * ratio),
                                false
                        );

                        // The redraw lets rows pick up the new scaledBitmap; selecting index count
                        // - 1 shows the last row.
                        mNoteAdapter.notifyDataSetChanged();
                        //末尾へスクロール
                        notesListView.setSelection(notesListView.getCount() - 1);
                    }

                    @Override
                    public void onError(Exception e) {
                        // Failure only logs, so scaledBitmap keeps its earlier value and the list
                        // is not refreshed.
                        Log.i(logTag, "err:::" + e.getMessage());
                    }
                });

    }

    public void setCategory(String category) {
        this.category = category;
    }

    public void setDescription(String description) {
        this.description = description;
    }
}
