package app.ar;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * A new gallery entry for an AR capture. From API 29 it is created pending (hidden from other
 * apps) until publish() clears the flag. The caller writes the content through uri and deletes
 * the entry itself if writing fails.
 */
public final class MediaStoreEntry {
    public final Context context;
    public final Uri uri;

    /** video selects an MP4 in Movies; otherwise the entry is a PNG in Pictures. */
    public MediaStoreEntry(Context context, boolean video) {
        this.context = context;
        String stamp = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US).format(new Date());
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, (video ? "AR_VIDEO_" : "AR_") + stamp + (video ? ".mp4" : ".png"));
        values.put(MediaStore.MediaColumns.MIME_TYPE, video ? "video/mp4" : "image/png");
        Uri collection;
        if (Build.VERSION.SDK_INT >= 29) {
            String folder = video ? Environment.DIRECTORY_MOVIES : Environment.DIRECTORY_PICTURES;
            values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder + "/PERSPECTIVA AR");
            values.put(MediaStore.MediaColumns.IS_PENDING, 1);
            collection = video
                    ? MediaStore.Video.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY)
                    : MediaStore.Images.Media.getContentUri(MediaStore.VOLUME_EXTERNAL_PRIMARY);
        } else {
            collection = video ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
        }
        Uri created = context.getContentResolver().insert(collection, values);
        if (created == null) {
            throw new IllegalStateException("MediaStore insert failed");
        }
        this.uri = created;
    }

    /** Makes the written entry visible in the gallery. */
    public void publish() {
        if (Build.VERSION.SDK_INT >= 29) {
            ContentValues values = new ContentValues();
            values.put(MediaStore.MediaColumns.IS_PENDING, 0);
            ContentResolver resolver = context.getContentResolver();
            resolver.update(uri, values, null, null);
        }
    }
}
