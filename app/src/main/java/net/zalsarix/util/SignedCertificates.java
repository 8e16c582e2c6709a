/*
 * Computes a fingerprint of the app's first signing certificate with the named MessageDigest
 * algorithm, such as "MD5" or "SHA1". The result is lowercase hex bytes joined by colons. Any
 * failure logs an error and returns null.
 */
package net.zalsarix.util;

import android.app.Application;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import java.security.MessageDigest;

public class SignedCertificates {

    private static final String TAG = "SignedCertificates";


    public static String getCertificate(Application ctx, String hash) {
        try {
            PackageInfo info = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_SIGNATURES);
            // Only the first entry of the signatures array is fingerprinted.
            return doFingerprint(info.signatures[0].toByteArray(), hash);
        }
        catch (Exception e) {
            Log.e(TAG, "Error getting certificate...");
        }

        return null;
    }

    private static String doFingerprint(byte[] cert, String algorithm) throws Exception {
        String fingerPrint = "";

        MessageDigest md = MessageDigest.getInstance(algorithm);
        md.update(cert);
        byte[] digest = md.digest();
        for (int i = 0; i < digest.length; i++) {
            if (i != 0) fingerPrint += ":";
            // Masking turns a signed byte into 0..255. For example, byte -5 becomes 251, which is
            // "fb".
            int b = digest[i] & 0xff;
            String hex = Integer.toHexString(b);
            // Single-digit values are padded: 10 becomes "a", which becomes "0a", so every byte
            // shows as two digits.
            if (hex.length() == 1) fingerPrint += "0";
            fingerPrint += hex;
        }

        return fingerPrint;
    }

}
