/*
 * Exercises the public helpers of net.zalsarix.util, one area per test. The areas are HTime
 * conversions, HFileSystem sizes and file handling, Helper's string, JavaScript and network calls,
 * HSettings' encrypted strings built on HKeyStore, and the custom text views with
 * TopAlignedImageView. The relative-day checks build their times from the current time through
 * at(), so they hold on whatever day they run. The secure test installs AndroidKeyStoreStandIn
 * before its first encrypted call.
 */
package net.zalsarix.util;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.net.ConnectivityManager;
import android.widget.ImageView;

import de.lanvivo.app.view.CustomTextViewAntonRegular;
import de.lanvivo.app.view.CustomTextViewCplKirkwood;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.LinkedHashMap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.AndroidKeyStoreStandIn;

/**
 * The public calls of net.zalsarix.util.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilityTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void timeConversions() {
        // A fixed local time with single-digit fields shows the zero padding in each format.
        long ms = new GregorianCalendar(2026, Calendar.DECEMBER, 7, 9, 5, 3).getTimeInMillis();
        // ms2YmdHis packs year, month, day, hour, minute and second as digits into one long.
        assertEquals(20261207090503L, HTime.ms2YmdHis(ms));
        assertEquals("2026.12.07 09:05:03", HTime.ms2YmdHisText(ms));
        assertEquals("09:05", HTime.ms2textHm(ms));
        // month zero based, as ymd2ms reads it
        assertEquals(20261107, HTime.ms2Ymd(ms));
        assertEquals(new GregorianCalendar(2026, Calendar.DECEMBER, 7).getTimeInMillis(), HTime.ymd2ms(20261107));
        // 930 is read as 9:30, and 9 h plus 30 min is 32,400,000 + 1,800,000 = 34,200,000 ms.
        assertEquals(34200000L, HTime.hhmm2ms(930));
        assertEquals("09:05", HTime.hhmm2Text(905));
        // Here the month goes in as given, so 1 appears as 01 in the packed number.
        assertEquals(20260107, HTime.ymd2ymd(2026, 1, 7));
        // 0 ms is the epoch, written in the cookie expiry style with GMT.
        assertEquals("Thu, 01-Jan-1970 00:00:00 GMT", HTime.ms2gmt(0));

        // currentSeconds is in seconds, and multiplying by 1000 turns it into ms.
        long now = HTime.currentSeconds() * 1000L;
        long day = 86400000L;
        assertEquals("heute um 09:05", HTime.ms2when(at(now, 0), "heute", "gestern", "morgen", "in {x} Tagen", "um"));
        assertEquals("morgen um 09:05", HTime.ms2when(at(now, day), "heute", "gestern", "morgen", "in {x} Tagen", "um"));
        assertEquals("gestern um 09:05", HTime.ms2when(at(now, -day), "heute", "gestern", "morgen", "in {x} Tagen", "um"));
        // 0 ms gives "-" rather than a day word.
        assertEquals("-", HTime.ms2when(0, "heute", "gestern", "morgen", "in {x} Tagen", "um"));
        // calendar days, also at a later clock time than now
        Calendar later = Calendar.getInstance();
        later.add(Calendar.DAY_OF_MONTH, 2);
        later.set(Calendar.HOUR_OF_DAY, 23);
        later.set(Calendar.MINUTE, 59);
        assertEquals("in 2 Tagen um 23:59", HTime.ms2when(later.getTimeInMillis(), "heute", "gestern", "morgen", "in {x} Tagen", "um"));
        // With both words given, s2text names tomorrow. Yesterday has no word, so that case gives
        // the same text as the one-argument form.
        assertEquals("morgen", HTime.s2text((int) (at(now, day) / 1000), "heute", "morgen"));
        assertEquals(HTime.s2text((int) (at(now, -day) / 1000)), HTime.s2text((int) (at(now, -day) / 1000), "heute", "morgen"));
    }

    // 09:05 on the day that is offset from the day of now
    private static long at(long now, long offset) {
        Calendar c = Calendar.getInstance();
        // Adding the offset moves the day, and setting 9:05 afterwards fixes the clock time, so
        // each expected text ends in 09:05.
        c.setTimeInMillis(now + offset);
        c.set(Calendar.HOUR_OF_DAY, 9);
        c.set(Calendar.MINUTE, 5);
        return c.getTimeInMillis();
    }

    @Test
    public void fileSizesAndFiles() throws Exception {
        // 0 bytes is shown as a bare 0 with no unit.
        assertEquals("0", HFileSystem.readableFileSize(0));
        // Below 1024 the count is shown in B with a grouping comma. 1536 is 1.5 kB, and 3 × 1024 ×
        // 1024 is 3 MB.
        assertEquals("1,023 B", HFileSystem.readableFileSize(1023));
        assertEquals("1.5 kB", HFileSystem.readableFileSize(1536));
        assertEquals("3 MB", HFileSystem.readableFileSize(3L * 1024 * 1024));

        File dir = HFileSystem.getUserDirectory("bilder");
        // getUserDirectory creates a .nomedia file in the directory it returns.
        assertTrue(new File(dir, ".nomedia").isFile());
        File a = new File(dir, "a.bin");
        HFileSystem.writeBytesToFile(a, new byte[] {1, 2, 3});
        File sub = new File(dir, "sub");
        sub.mkdir();
        assertTrue(HFileSystem.copyFile(a, new File(sub, "b.bin")));
        assertArrayEquals(new byte[] {1, 2, 3}, HFileSystem.readBytesFromFile(new File(sub, "b.bin")));
        // a.bin and sub/b.bin hold 3 bytes each, and the size counts down into sub, so 3 + 3 = 6.
        assertEquals(6, HFileSystem.directorySize(dir.getPath()));
        // A missing directory measures 0 rather than failing.
        assertEquals(0, HFileSystem.directorySize(new File(dir, "fehlt").getPath()));
        HFileSystem.deleteDirContent(dir.getPath());
        // deleteDirContent removes everything inside, .nomedia included, but keeps the directory
        // itself.
        assertTrue(dir.isDirectory());
        assertEquals(0, dir.list().length);

        File tmp = HFileSystem.getTmpDirectory();
        HFileSystem.writeBytesToFile(new File(tmp, "x.tmp"), new byte[] {1});
        HFileSystem.cleanTmpDirectory();
        // cleanTmpDirectory leaves only .nomedia.
        assertEquals(Arrays.asList(".nomedia"), Arrays.asList(tmp.list()));
    }

    @Test
    public void helperCalls() {
        LinkedHashMap<String, String> replace = new LinkedHashMap<>();
        replace.put("{a}", "1");
        replace.put("{b}", null);
        // Each key is replaced wherever it occurs, and a null replacement leaves its key in place.
        assertEquals("1 {b} 1", Helper.strReplace("{a} {b} {a}", replace));
        // This is the standard SHA-1 of "abc" as lowercase hex.
        assertEquals("a9993e364706816aba3e25717850c26c9cd0d89d", Helper.sha1("abc"));
        // Backslash, double quote and slash each get a backslash in front, and a newline becomes
        // \n.
        assertEquals("a\\\\b\\\"c\\/d\\ne", Helper.javaScriptEscapeString("a\\b\"c/d\ne"));

        HashMap<String, Object> call = new HashMap<>();
        call.put("function", "page.hello");
        // With no param, the call gets an empty argument list.
        assertEquals("page.hello();", Helper.prepareRunJsUri(call));
        HashMap<String, Object> map = new HashMap<>();
        map.put("k", "v");
        call.put("param", new ArrayList<Object>(Arrays.asList("Sa\"g", 2, map)));
        // Strings are quoted and escaped, numbers are written bare and maps as JSON, all joined by
        // a comma and a space.
        assertEquals("page.hello(\"Sa\\\"g\", 2, {\"k\":\"v\"});", Helper.prepareRunJsUri(call));

        assertTrue(Helper.isInEnum("SECONDS", java.util.concurrent.TimeUnit.class));
        // The match is case sensitive.
        assertFalse(Helper.isInEnum("seconds", java.util.concurrent.TimeUnit.class));

        assertTrue(Helper.isOnline(context));
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network counts as offline.
        shadowOf(cm).setActiveNetworkInfo(null);
        assertFalse(Helper.isOnline(context));
    }

    @Test
    public void secureStringsAreStoredEncrypted() throws Exception {
        AndroidKeyStoreStandIn.install();
        HSettings.putStringSecure("secret", "geheim 42");
        // The plain getString sees only the stored encrypted form.
        String stored = HSettings.getString("secret", null);
        assertNotNull(stored);
        assertFalse(stored.contains("geheim"));
        assertEquals("geheim 42", HSettings.getStringSecure("secret", "x"));
        // the same pair of keys serves the next value
        HSettings.putStringSecure("secret2", "zwei");
        assertEquals("zwei", HSettings.getStringSecure("secret2", "x"));
        // An unknown key gives the default.
        assertEquals("x", HSettings.getStringSecure("missing", "x"));

        // null passes through as null, and an empty string decrypts to an empty string.
        assertNull(HKeyStore.encrypt(null));
        assertNull(HKeyStore.decrypt(null));
        assertEquals("", HKeyStore.decrypt(""));
    }

    @Test
    public void customViewsUseTheirFontsAndTopAlignment() {
        CustomTextViewAntonRegular anton = new CustomTextViewAntonRegular(context);
        CustomTextViewCplKirkwood kirkwood = new CustomTextViewCplKirkwood(context);
        assertNotEquals(Typeface.DEFAULT, anton.getTypeface());
        assertNotEquals(anton.getTypeface(), kirkwood.getTypeface());
        // A second instance returns the very same Typeface object.
        assertSame(anton.getTypeface(), new CustomTextViewAntonRegular(context).getTypeface());

        TopAlignedImageView view = new TopAlignedImageView(context);
        view.setScaleType(ImageView.ScaleType.MATRIX);
        view.setImageDrawable(new BitmapDrawable(context.getResources(), Bitmap.createBitmap(400, 100, Bitmap.Config.ARGB_8888)));
        view.layout(0, 0, 200, 200);
        float[] values = new float[9];
        view.getImageMatrix().getValues(values);
        // covers the 200 x 200 view: twice the size, centred across, at the top
        assertEquals(2f, values[Matrix.MSCALE_X], 0.001f);
        // The 400x100 bitmap scaled by 2 fills the 200 height, and its 800 width centred in 200
        // starts at (200 − 800) / 2 = −300.
        assertEquals(-300f, values[Matrix.MTRANS_X], 0.001f);
        assertEquals(0f, values[Matrix.MTRANS_Y], 0.001f);
    }
}
