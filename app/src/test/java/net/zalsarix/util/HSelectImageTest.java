package net.zalsarix.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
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
        File file = new File(context.getFilesDir(), width + "x" + height + ".jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        if (orientation != null) {
            ExifInterface exif = new ExifInterface(file.getPath());
            exif.setAttribute(ExifInterface.TAG_ORIENTATION, orientation);
            exif.saveAttributes();
        }
        return file;
    }

    private static String size(String path) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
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

        String turned = select.processedImage(Uri.fromFile(picture(400, 200, String.valueOf(ExifInterface.ORIENTATION_ROTATE_90))), 1000, 1000);
        assertEquals("200x400", size(turned));

        assertNull(select.processedImage(Uri.fromFile(new File(context.getFilesDir(), "fehlt.jpg")), 1000, 1000));
        assertNull(select.processedImage(null, 1000, 1000));
    }
}
