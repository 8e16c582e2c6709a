/*
 * Checks the form attachment flow. A chooser offers the installed camera and gallery apps, and the
 * picked image is resized and stored in the cache. The page gets it back through a JavaScript
 * reply, and the image goes out as a file part of the form post. setUp registers both picker
 * activities before ActMain starts, then opens the form and taps attach, so every test begins at
 * the chooser. Native graphics mode lets BitmapFactory read the real size of the stored JPEG.
 */
package de.lanvivo.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.provider.MediaStore;
import android.view.View;

import java.io.File;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

/**
 * Form attachments.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class FormTest {

    private AppDriver app;
    private ActMain act;

    @Before
    public void setUp() throws Exception {
        // Registered before launch, so the chooser built on attach finds both apps with these
        // labels.
        AppDriver.install("Kamera", MediaStore.ACTION_IMAGE_CAPTURE, null);
        AppDriver.install("Galerie", Intent.ACTION_GET_CONTENT, "image/*");
        app = new AppDriver();
        act = app.start(new Intent(Intent.ACTION_MAIN));
        // The launch dialog is closed so the later dialog check sees the chooser.
        ShadowDialog.getLatestDialog().dismiss();
        app.tap("content", "form");
        app.tap("content", "attach");
        assertEquals("Bild anhängen aus | Kamera | Galerie", AppDriver.dialog());
    }

    @After
    public void tearDown() {
        app.stop();
    }

    private String page() {
        return AppDriver.text(app.html(app.web("content")));
    }

    @Test
    public void pickedPictureGoesOutAsAFilePartOfThePost() throws Exception {
        app.tapDialog("Kamera");
        app.answerPick(true);
        String js = app.lastJs("content");
        // Captures the file name from the reply's file field, a run of digits followed by
        // _resized.jpg.
        Matcher reply = Pattern.compile("\"file\":\"(\\d+_resized.jpg)\"").matcher(js);
        assertTrue(js, js.startsWith("neg.formattachreply({") && js.contains("\"name\":\"photo\"")
                && js.contains("\"preview\":\"data:image\\/jpg;base64,") && reply.find());
        // HSelectImage's folder: the cache, as the host has no external storage
        File jpeg = new File(act.getCacheDir(), reply.group(1));
        // With inJustDecodeBounds only width and height are read, without pixels; the stored
        // picture must measure 800x600.
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(jpeg.getPath(), bounds);
        assertEquals("800x600", bounds.outWidth + "x" + bounds.outHeight);

        // a refresh (GET) of the page still loads
        app.tap("actionBar", "refresh");
        // The no-network view staying hidden shows the page loads again after the attachment was
        // picked.
        assertEquals(View.GONE, act.findViewById(R.id.rlNonet).getVisibility());

        app.tap("content", "send");
        // The echo lists the photo with its file name and byte count, so the count must equal the
        // cached JPEG's length.
        assertTrue(page(), page().startsWith("Gesendet an /form/send name: Max Muster message: Hallo Lanvivo photo: Datei "
                + reply.group(1) + " (" + jpeg.length() + " Bytes)"));
    }

    @Test
    public void cancelledPickOrAGoneFileSendsNoFile() throws Exception {
        app.tapDialog("Kamera");
        // A cancelled pick runs no JavaScript reply on the page.
        app.answerPick(false);
        assertEquals(null, app.lastJs("content"));

        app.tap("content", "attach");
        app.tapDialog("Galerie");
        app.answerPick(true);
        assertTrue(app.lastJs("content").contains("\"name\":\"photo\""));
        // Deleting the resized files before sending checks that a vanished attachment is left out
        // of the post rather than failing it.
        for (File f : act.getCacheDir().listFiles((dir, name) -> name.endsWith("_resized.jpg"))) {
            f.delete();
        }
        app.tap("content", "send");
        // Text after the last space is not compared; the rest must hold no photo part.
        assertEquals("Gesendet an /form/send name: Max Muster message: Hallo Lanvivo Sitzung:", page().substring(0, page().lastIndexOf(' ')));
    }
}
