/*
 * Static helpers for common Android storage chores. They pick app-private folders on external
 * storage when it is mounted and on internal storage otherwise, mark folders with a .nomedia file,
 * copy, read, write and delete files, and measure sizes and free space. getUserDirectory and
 * getTmpDirectory follow one pattern: choose a base by storage state, create the folder if absent,
 * then add the marker. cleanTmpDirectory builds on getTmpDirectory, and copyFile logs its byte
 * count through readableFileSize. Several methods catch and print their failures and return a
 * fallback, while writeBytesToFile and readBytesFromFile declare IOException.
 */
package net.zalsarix.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.os.StatFs;
import android.provider.MediaStore;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.channels.FileChannel;
import java.text.DecimalFormat;

public class HFileSystem {

    // ===========================================================
    // Constants
    // ===========================================================

    private static final String TAG = "HFileSystem";

    // ===========================================================
    // Methods
    // ===========================================================

    private static final String[] units = {"B", "kB", "MB", "GB", "TB"};
    /**
     * Picks the largest 1024-based unit not above the size. For 1536, log10(1536)/log10(1024) is
     * about 1.06, truncated to 1, so 1536/1024 prints as "1.5 kB"; 1000 gives group 0 and "1,000
     * B". Zero or negative sizes return "0" with no unit.
     */
    public static String readableFileSize(long size) {
        if (size <= 0) return "0";
        int digitGroups = (int) (Math.log10(size) / Math.log10(1024));
        return new DecimalFormat("#,##0.#").format(size / Math.pow(1024, digitGroups)) + " " + units[digitGroups];
    }

    /**
     * Name of the empty marker file that tells the Android media scanner to skip the folder
     * holding it; cleanTmpDirectory never deletes it.
     */
    private static final String NOMEDIA_FILE_NAME = ".nomedia";
    /**
     * get user directory
     *
     * @return access filesystem, use File.isDirectory()
     */
    public static File getUserDirectory(String sDir) {

        // Mounted state is checked on each call, so the same sDir can resolve to the external
        // app-specific files folder on one call and the internal files folder on another.
        final boolean isExternalMemory = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        File existingOrNewDirectory = null;
        if (isExternalMemory) {
            existingOrNewDirectory = new File(AppBase.getAppContext().getExternalFilesDir(null), sDir);
        } else {
            existingOrNewDirectory = new File(AppBase.getAppContext().getFilesDir(), sDir);
        }

        Log.v(TAG, "getUserDirectory: " + existingOrNewDirectory.getAbsolutePath());

        if (!existingOrNewDirectory.exists()) {
            Log.v(TAG, "getUserDirectory: dir not exists, create");
            existingOrNewDirectory.mkdirs();
        }

        // create nomedia file, if not exists
        File nomediaFile = new File(existingOrNewDirectory, NOMEDIA_FILE_NAME);
        if (!nomediaFile.exists()) {
            Log.v(TAG, "getUserDirectory: create nomedia file");
            try {
                // A failure to create the marker is only printed; the directory is still returned.
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "getUserDirectory: nomedia file exists");
        }

        return existingOrNewDirectory;
    }

    /**
     * copy file to another place
     *
     * @param source source file
     * @param dest destination file
     */
    public static boolean copyFile(File source, File dest) {

        Log.v(TAG, "copyFile, source: " + source + ", dest: " + dest);
        // Stays false unless opening both files and the transfer all finish without an exception.
        boolean bRet = false;

        FileChannel inputChannel = null;
        FileChannel outputChannel = null;
        try {
            inputChannel = new FileInputStream(source).getChannel();
            // FileOutputStream opens dest for overwrite, so any existing content is discarded
            // before the copy starts.
            outputChannel = new FileOutputStream(dest).getChannel();
            // Copies from position 0 up to the source size as read at this moment.
            long iBytes = outputChannel.transferFrom(inputChannel, 0, inputChannel.size());
            Log.v(TAG, "copyFile, bytes: " + readableFileSize(iBytes));
            bRet = true;
        }
        catch (Exception ex) {
            Log.v(TAG, "copyFile: Exception!");
            ex.printStackTrace();
        }
        finally {
            try {
                // Closing in finally releases both channels whether or not the copy succeeded.
                if (inputChannel != null) inputChannel.close();
                if (outputChannel != null) outputChannel.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }

        return bRet;
    }

    public static String getPackageDataDir(Context context, String packageName) {
        String sRet = null;
        try {
            // Flags 0 asks only for basic package info, which is enough to reach
            // applicationInfo.dataDir; a package name that is not installed yields null.
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(packageName, 0);
            sRet = packageInfo.applicationInfo.dataDir;
          } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
          return sRet;
    }

    private static final String TMP_DIR_NAME = ".tmp";
    /**
     * Unlike getUserDirectory, the internal fallback is the cache directory itself rather than a
     * subfolder, so there the .nomedia marker lands in the cache root.
     */
    public static File getTmpDirectory() {

        final boolean isExternalMemory = Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());

        File existingOrNewDirectory = null;
        if (isExternalMemory) {
            existingOrNewDirectory = new File(AppBase.getAppContext().getExternalFilesDir(null), TMP_DIR_NAME);
        } else {
            existingOrNewDirectory = AppBase.getAppContext().getCacheDir();
        }

        Log.v(TAG, "getTmpDirectory: " + existingOrNewDirectory.getAbsolutePath());

        if (!existingOrNewDirectory.exists()) {
            Log.v(TAG, "getTmpDirectory: dir not exists, create");
            existingOrNewDirectory.mkdirs();
        }

        // create nomedia file, if not exists
        File nomediaFile = new File(existingOrNewDirectory, NOMEDIA_FILE_NAME);
        if (!nomediaFile.exists()) {
            Log.v(TAG, "getTmpDirectory: create nomedia file");
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            Log.v(TAG, "getTmpDirectory: nomedia file exists");
        }

        return existingOrNewDirectory;
    }

    /**
     * clean tmp dir, keeping the nomedia file
     */
    public static void cleanTmpDirectory() {
        Log.v(TAG, "cleanTmpDirectory");
        // Going through getTmpDirectory makes sure the folder and its marker exist before the
        // folder is cleared.
        File dir = getTmpDirectory();
        if (dir != null && dir.isDirectory()) {
            for (File child : dir.listFiles()) {
                // Only regular files at the top level are removed; subfolders and their contents
                // survive, and so does the .nomedia marker.
                if (child.isFile() &&
                        !child.getName().equals(NOMEDIA_FILE_NAME)) {
                    Log.v(TAG, "delete: " + child.getPath());
                    child.delete();
                }
            }
        }
    }

    // return file path from given URI.
    public static String getRealPathFromURI(Uri contentUri) {
        // The raw URI path is kept when the query yields no cursor, no row or no DATA column.
        String file_path = contentUri.getPath();
        ContentResolver context = AppBase.getAppContext().getContentResolver();
        Cursor cursor = context.query(contentUri, null, null, null, null);
        if (cursor != null) {
            // moveToFirst must run before reading a value; it returns false for an empty result,
            // and then the raw path is used.
            boolean hasRow = cursor.moveToFirst();
            int idx = cursor.getColumnIndex(MediaStore.Images.ImageColumns.DATA);
            if (idx == -1 || !hasRow) {
                file_path = contentUri.getPath();
            } else {
                // For a media URI this is the file system path stored in the DATA column of the
                // first row.
                file_path = cursor.getString(idx);
            }
            cursor.close();
        }
        return file_path;
    }

    /**
     * Removes everything inside the folder but keeps the folder itself; a null path, a missing
     * path or a plain file does nothing beyond logging.
     */
    public static void deleteDirContent(String _sPath) {
        if (_sPath == null) {
            return;
        }
        File file = new File(_sPath);
        if (!file.exists()) {
            Log.v(TAG, "deleteDirContent NOT EXIST: " + _sPath);
            return;
        }
        Log.v(TAG, "deleteDirContent: " + _sPath);
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child.getAbsolutePath());
            }
        }
    }

    /**
     * Deletes children before their parent because File.delete only removes a directory once it is
     * empty; delete results are not checked.
     */
    private static void deleteRecursive(String _sPath) {
        if (_sPath == null) {
            return;
        }
        File file = new File(_sPath);
        if (!file.exists()) {
            Log.v(TAG, "deleteRecursive NOT EXIST: " + _sPath);
            return;
        }
        Log.v(TAG, "deleteRecursive: " + _sPath);
        if (file.isDirectory()) {
            for (File child : file.listFiles()) {
                deleteRecursive(child.getAbsolutePath());
            }
        }
        file.delete();
    }

    /**
     * The flag selects the external storage root; otherwise the system root directory is measured.
     */
    public static long totalMemory(boolean _bSdCard) {
        String sPath = null;
        if (_bSdCard) {
            sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            sPath = Environment.getRootDirectory().getAbsolutePath();
        }
        StatFs statFs = new StatFs(sPath);
        // Both factors are cast to long before multiplying so the product does not overflow int:
        // 1,000,000 blocks of 4096 bytes is 4,096,000,000, above Integer.MAX_VALUE.
        return (long) statFs.getBlockCount() * (long) statFs.getBlockSize();
    }

    public static long freeMemory(boolean _bSdCard) {
        String sPath = null;
        if (_bSdCard) {
            sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            sPath = Environment.getRootDirectory().getAbsolutePath();
        }
        StatFs statFs = new StatFs(sPath);
        // Available blocks count only space usable by apps, which can be less than the file
        // system's free blocks.
        return (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
    }

    public static long busyMemory(boolean _bSdCard) {
        String sPath = null;
        if (_bSdCard) {
            sPath = Environment.getExternalStorageDirectory().getAbsolutePath();
        } else {
            sPath = Environment.getRootDirectory().getAbsolutePath();
        }
        StatFs statFs = new StatFs(sPath);
        // Used space is total minus available, so blocks reserved from apps count as used: 1000
        // blocks with 250 available at 4096 bytes gives 3,072,000.
        return
                (long) statFs.getBlockCount() * (long) statFs.getBlockSize() -
                        (long) statFs.getAvailableBlocks() * (long) statFs.getBlockSize();
    }

    /**
     * Adds up the lengths of all regular files under the path, recursing into subfolders; a single
     * file returns its own length.
     */
    public static long directorySize(String _sPath) {
        Log.v(TAG, "directorySize: " + _sPath);
        long iSize = 0;
        File file = new File(_sPath);
        if (file.isFile()) {
            iSize = file.length();
        } else {
            File[] aList = file.listFiles();
            Log.v(TAG, "aList: " + aList);
            // listFiles returns null when the path is missing, is not a directory, or cannot be
            // read, so each of these counts as 0.
            if (aList == null) {
               return 0;
            }
            for (File child : file.listFiles()) {
                if (child.isFile()) {
                    iSize = iSize + child.length();
                } else {
                    iSize = iSize + directorySize(child.getPath());
                }
            }
        }
        return iSize;
    }

    /**
     * Replaces any existing content. Write and flush errors propagate, but errors on close are
     * swallowed.
     */
    public static void writeBytesToFile(File file, byte[] aBytes) throws IOException {
        BufferedOutputStream ostream =  null;
        try {
            ostream = new BufferedOutputStream(new FileOutputStream(file));
            ostream.write(aBytes);
            ostream.flush();
        }
        finally {
            if (ostream != null) {
                try {
                    // The stream is flushed again before close, and any exception from this
                    // cleanup is swallowed, so it cannot replace an exception already thrown by
                    // the write.
                    ostream.flush();
                    ostream.close();
                }
                catch(Exception ex) {};
            }
        }
    }

    public static byte[] readBytesFromFile(File file) throws IOException {
        InputStream is = new FileInputStream(file);

        // Get the size of the file
        long length = file.length();

        // You cannot create an array using a long type.
        // It needs to be an int type.
        // Before converting to an int type, check
        // to ensure that file is not larger than Integer.MAX_VALUE.
        if (length > Integer.MAX_VALUE) {
            // File is too large
            throw new IOException("Could not completely read file "+file.getName()+" as it is too long ("+length+" bytes, max supported " + Integer.MAX_VALUE + ")");
        }

        // Create the byte array to hold the data
        byte[] bytes = new byte[(int)length];

        // Read in the bytes
        int offset = 0;
        int numRead = 0;
        // read can return fewer bytes than asked, so the loop advances offset by each count until
        // the array is full or read returns -1; if a first read returns 8192 of 10,000 bytes, the
        // next read asks for 1808.
        while (offset < bytes.length && (numRead=is.read(bytes, offset, bytes.length-offset)) >= 0) {
            offset += numRead;
        }

        // Ensure all the bytes have been read in
        if (offset < bytes.length) {
            // Reached when the stream ends before length bytes arrive, for example if the file
            // shrank after its length was taken.
            throw new IOException("Could not completely read file "+file.getName());
        }

        // Close the input stream and return bytes
        is.close();
        return bytes;
    }

    /**
     * Creates the folder when missing and adds the .nomedia marker there. Unlike the directory
     * getters, it takes any path and returns nothing. A failure to create the marker is only
     * printed.
     */
    public static void createNomediaFile(String dir) {
        final File file = new File(dir);
        if (!file.exists()) {
            file.mkdirs();
        }
        File nomediaFile = new File(dir, NOMEDIA_FILE_NAME);
        if (!nomediaFile.exists()) {
            Log.v(TAG, "createNomediaFile in dir: " + dir);
            try {
                nomediaFile.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

}
