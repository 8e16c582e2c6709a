package net.zalsarix.util;

import android.content.Intent;
import android.net.Uri;

import java.io.File;
import java.util.HashMap;

import org.json.JSONException;

/**
 * Form attachments of one content fragment: nap "formattach" adds a field or an image file that
 * Backend sends as multipart parts with the fragment's next POST.
 *
 * Param: "name" (the form field name); "value" makes a plain field, without it the image chooser
 * opens and the picked image becomes a JPEG file field of at most "width" x "height" pixels
 * (default 1024). Reply to the page (neg.formattachreply): {"name", "value"} for a field,
 * {"name", "file", "preview"} for an image (preview: a small base64 data URI).
 */
public class Formattach {

    private static final String TAG = "Formattach";
    private static final int DEFAULT_SIZE = 1024;
    private static final int PREVIEW_SIZE = 200;

    private final IntFrgContent frg;
    private final HashMap<String, Object> formFields = new HashMap<>();
    private final HashMap<String, File> files = new HashMap<>();
    private HSelectImage selectImage;
    private HashMap<String, Object> pending;

    public Formattach(IntFrgContent frg) {
        this.frg = frg;
    }

    public Object formattach(HashMap<String, Object> param) {
        Log.v(TAG, "formattach: " + param);
        String name = (String) param.get("name");

        if (param.containsKey("value")) {
            HashMap<String, Object> field = new HashMap<>();
            field.put("type", "field");
            field.put("value", String.valueOf(param.get("value")));
            formFields.put(name, field);

            HashMap<String, Object> reply = new HashMap<>();
            reply.put("name", name);
            reply.put("value", field.get("value"));
            return reply;
        }

        // the image arrives in onActivityResult
        pending = param;
        if (selectImage == null) {
            selectImage = new HSelectImage(frg);
        }
        selectImage.open();
        return "no-reply";
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (selectImage == null || pending == null) return;

        Uri uri = selectImage.onActivityResult(requestCode, resultCode, data);
        if (uri == null) return;

        String name = (String) pending.get("name");
        String path = selectImage.processedImage(uri, size(pending.get("width")), size(pending.get("height")));
        if (path == null) return;

        HashMap<String, Object> field = new HashMap<>();
        field.put("type", "file");
        formFields.put(name, field);
        files.put(name, new File(path));
        pending = null;

        HashMap<String, Object> reply = new HashMap<>();
        reply.put("name", name);
        reply.put("file", new File(path).getName());
        reply.put("preview", selectImage.imageToBase64(uri, PREVIEW_SIZE, PREVIEW_SIZE));
        try {
            frg.formattachReply(HJSONfunctions.toJSON(reply));
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * null while nothing is attached
     */
    public HashMap<String, Object> getFormFields() {
        return formFields.isEmpty() ? null : formFields;
    }

    /**
     * The file of a "file" field, null when it is gone
     */
    public File file(String name) {
        File file = files.get(name);
        return (file != null && file.exists()) ? file : null;
    }

    private static int size(Object value) {
        try {
            return Integer.parseInt(String.valueOf(value));
        } catch (NumberFormatException e) {
            return DEFAULT_SIZE;
        }
    }
}
