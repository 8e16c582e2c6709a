/*
 * Checks how HSelectImage.processedImage turns a picked image into a JPEG file. It samples the
 * image down by the larger of the width and height ratios to the wanted size, turns it by the EXIF
 * orientation, and returns the result's path or null. picture() writes blank JPEGs named by their
 * size into the app's files directory, and size() reads only the bounds of a result. Native
 * graphics mode makes bitmaps really encode and decode. The Pictures provider answers a query with
 * the DATA column but no row, so the image can only come from its openFile stream.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.MediaStore;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * How a picked image becomes the attached JPEG.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HSelectImageTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private File picture(int width, int height, String orientation) throws Exception {
        // A name such as 400x200.jpg is also the path segment that Pictures looks up.
        File file = new File(context.getFilesDir(), width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        // The orientation is written after compressing, so the pixels stay unturned and only the
        // EXIF tag asks for the turn.
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    private static String size(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        // inJustDecodeBounds fills outWidth and outHeight without allocating the pixels.
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, bounds);
        return bounds.outWidth + "x" + bounds.outHeight;
    }

    @Test
    public void sampledDownByTheLargerRatioAndTurnedByExif() throws Exception {
        HSelectImage select = new HSelectImage(context);
        // ratios 3 and 4: a quarter
        assertEquals("1000x750", size(select.processedImage(Uri.fromFile(picture(4000, 3000, null)), 1000, 1000)));
        // 1.4 rounds to 1: kept
        assertEquals("1400x700", size(select.processedImage(Uri.fromFile(picture(1400, 700, null)), 1000, 1000)));
        // no size given: 200 x 200
        assertEquals("200x100", size(select.processedImage(Uri.fromFile(picture(800, 400, null)), 0, 0)));

        // Both sides are under 1000, so only the turn changes the size: 400x200 comes out as
        // 200x400.
        String turned = select.processedImage(Uri.fromFile(picture(400, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))), 1000, 1000);
        assertEquals("200x400", size(turned));

        // A missing file and a null URI both give null rather than an exception.
        assertNull(select.processedImage(Uri.fromFile(new File(context.getFilesDir(), "fehlt.jpg")), 1000, 1000));
        assertNull(select.processedImage(null, 1000, 1000));
    }

    @Test
    public void pictureOfAProviderThatListsNoRowIsReadFromItsStream() throws Exception {
        picture(400, 200, null);
        Robolectric.setupContentProvider(Pictures.class, "bilder");
        Uri uri = Uri.parse("content://bilder/400x200.jpg");
        // The result is only the URI's path, which names no real file, so the size check below
        // shows that the picture came through openFile.
        assertEquals("/400x200.jpg", HFileSystem.getRealPathFromURI(uri));
        assertEquals("400x200", size(new HSelectImage(context).processedImage(uri, 1000, 1000)));
    }

    // a picture app's provider: its query has the DATA column but no row, its stream the file
    public static class Pictures extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // The cursor is empty and has only the DATA column, so there is no row to read a path
            // from.
            return new MatrixCursor(new String[] {MediaStore.Images.Media.DATA});
        }

        @Override
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Serves, read only, the file in the app's files directory that the last path segment
            // names.
            return ParcelFileDescriptor.open(new File(getContext().getFilesDir(), uri.getLastPathSegment()), ParcelFileDescriptor.MODE_READ_ONLY);
        }

        @Override
        public String getType(Uri uri) {
            return "image/jpeg";
        }

        /**
         * This provider only reads: insert, delete and update change nothing.
         */
        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
