/*
 * Encrypts and decrypts strings with an RSA key pair kept in the Android keystore under the app's
 * package name as alias. Both encrypt and decrypt first call createKeysIfNeeded, which loads the
 * keystore, generates the pair on first use and caches the loaded store in a static field that
 * both directions then share. Ciphertext travels as Base64 text: encrypt produces it with the
 * public key and decrypt reverses it with the private key. Below SDK 18 createKeysIfNeeded throws,
 * so neither direction works there.
 */
package net.zalsarix.util;

import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.security.spec.AlgorithmParameterSpec;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.GregorianCalendar;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.NoSuchPaddingException;
import javax.security.auth.x500.X500Principal;

public class HKeyStore {

    private static final String TAG = "HKeyStore";

    private static final String KEYSTORE_PROVIDER_ANDROID_KEYSTORE = "AndroidKeyStore";
    /**
     * Set and read only inside the synchronized createKeysIfNeeded; callers receive it as that
     * method's return value.
     */
    private static KeyStore keyStore;
    /**
     * Both directions build their cipher from this, so on SDK 23+ the key spec below must allow
     * the same ECB mode and PKCS#1 padding, or cipher.init would reject the key.
     */
    private static final String TRANSFORMATION = "RSA/ECB/PKCS1Padding";

    /**
     * The package name serves as alias for generation and for every lookup, so createKeysIfNeeded,
     * encrypt and decrypt all address the same entry.
     */
    private static String getAlias() {
        return AppBase.getAppContext().getPackageName();
    }

    /**
     * Synchronized so two concurrent first calls are serialized: the second finds the cached store
     * instead of generating a second pair.
     */
    public static synchronized KeyStore createKeysIfNeeded() throws NoSuchProviderException, NoSuchAlgorithmException, InvalidAlgorithmParameterException, KeyStoreException, CertificateException, IOException {

        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            throw new KeyStoreException("Android version too old. Need at least: SDK 18, JELLY_BEAN_MR2 (4.3)");
        }

        // The store is cached for the process once it is loaded and holds the key pair, so the
        // alias check and key generation below run until they first succeed.
        if (keyStore != null) {
            Log.v(TAG, "createKeysIfNeeded, get cached keyStore");
            return keyStore;
        }

        KeyStore store = KeyStore.getInstance(KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        // The AndroidKeyStore must be loaded before it can be queried; it takes no stream or
        // password, hence null.
        store.load(null);

        String alias = getAlias();
        // A pair left by an earlier process is reused, so text encrypted then still decrypts now.
        if (store.containsAlias(alias)) {
            Log.v(TAG, "createKeysIfNeeded, alias already exists");
            return keyStore = store;
        }

        // generate key pair
        Log.v(TAG, "createKeysIfNeeded, generate key store key pair...");
        Calendar start = new GregorianCalendar();
        Calendar end = new GregorianCalendar();
        // The certificate is valid from now until 99 years later.
        end.add(Calendar.YEAR, 99);
        KeyPairGenerator kpg = KeyPairGenerator.getInstance("RSA", KEYSTORE_PROVIDER_ANDROID_KEYSTORE);
        AlgorithmParameterSpec spec;
        // Below SDK 23 the older KeyPairGeneratorSpec is used, which names no purposes, modes or
        // paddings.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
                return null;
            }
            spec = new KeyPairGeneratorSpec.Builder(AppBase.getAppContext())
                    .setAlias(alias)
                    .setSubject(new X500Principal("CN=" + alias))
                    .setSerialNumber(BigInteger.valueOf(1337))
                    .setStartDate(start.getTime())
                    .setEndDate(end.getTime())
                    .build();
        }
        else {
            spec = new KeyGenParameterSpec.Builder(alias, KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT)
                    .setCertificateSubject(new X500Principal("CN=" + alias))
                    .setBlockModes(KeyProperties.BLOCK_MODE_ECB)
                    .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1)
                    .setCertificateNotBefore(start.getTime())
                    .setCertificateNotAfter(end.getTime())
                    .build();
        }
        kpg.initialize(spec);
        // Generating through the AndroidKeyStore provider stores the pair under the alias, which
        // is why the returned pair itself is discarded.
        kpg.generateKeyPair();
        return keyStore = store;
    }

    public static String encrypt(String input) throws InvalidAlgorithmParameterException, NoSuchAlgorithmException, NoSuchProviderException, CertificateException, KeyStoreException, IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
        Log.v(TAG, "encrypt");
        // Only null short-circuits here; an empty string is still encrypted.
        if (input == null) {
            return null;
        }

        KeyStore keyStore = createKeysIfNeeded();
        // AndroidKeyStore entries take no protection parameter, and the cast relies on the alias
        // holding a key pair.
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(getAlias(), null);
        // Encryption needs only the public key, which is taken from the entry's certificate.
        PublicKey publicKey = privateKeyEntry.getCertificate().getPublicKey();
        Cipher cipher = Cipher.getInstance(TRANSFORMATION);
        cipher.init(Cipher.ENCRYPT_MODE, publicKey);
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        CipherOutputStream cipherOutputStream = new CipherOutputStream(outputStream, cipher);
        cipherOutputStream.write(input.getBytes("UTF-8"));
        // Closing runs the cipher's final step; without it the RSA block would never be written
        // and the output would stay empty.
        cipherOutputStream.close();

        byte[] vals = outputStream.toByteArray();
        String result = Base64.encodeToString(vals, Base64.DEFAULT);
        Log.v(TAG, "encrypt, result: " + result);
        return result;
    }

    public static String decrypt(String cipherText) throws CertificateException, NoSuchAlgorithmException, KeyStoreException, NoSuchProviderException, InvalidAlgorithmParameterException, IOException, UnrecoverableEntryException, NoSuchPaddingException, InvalidKeyException {
        Log.v(TAG, "decrypt: " + cipherText);
        // Null and empty input are returned unchanged, so an empty stored value never reaches
        // Base64 or the cipher.
        if (cipherText == null || "".equals(cipherText)) {
            return cipherText;
        }
        KeyStore keyStore = createKeysIfNeeded();
        KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(getAlias(), null);
        PrivateKey privateKey = privateKeyEntry.getPrivateKey();

        Cipher output = Cipher.getInstance(TRANSFORMATION);
        output.init(Cipher.DECRYPT_MODE, privateKey);

        CipherInputStream cipherInputStream = new CipherInputStream(new ByteArrayInputStream(Base64.decode(cipherText, Base64.DEFAULT)), output);
        ArrayList<Byte> values = new ArrayList<>();
        int nextByte;
        // Plaintext is read byte by byte into a boxed list until end of stream, then copied into a
        // byte array of the final size.
        while ((nextByte = cipherInputStream.read()) != -1) {
            values.add((byte) nextByte);
        }

        byte[] bytes = new byte[values.size()];
        for(int i = 0; i < bytes.length; i++) {
            bytes[i] = values.get(i).byteValue();
        }

        // UTF-8 matches the encoding encrypt used to turn the input into bytes.
        return new String(bytes, 0, bytes.length, "UTF-8");
    }
}
