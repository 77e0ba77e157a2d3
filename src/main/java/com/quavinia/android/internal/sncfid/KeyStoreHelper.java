/*
 * Stores the client's tokens in two ways: as UTF-8 strings in files encrypted with Jetpack
 * EncryptedFile under one AES-256-GCM master key, and as Base64 strings encrypted with an RSA key
 * pair kept in the Android keystore under a fixed alias. readEncryptedFile and writeEncryptedFile
 * go through getEncryptedFile, which builds one EncryptedFile per TokenType and caches it in
 * static fields. encryptString and decipherString go through initCipher, which picks OAEP or
 * PKCS#1 padding by SDK level and needs mKeyStore to be set first by initKeystore, reached through
 * createNewKey or versionUpdateCheck. Below Android 6.0, versionUpdateCheck tries an
 * encrypt-and-decrypt round trip and, if the key is unusable, deletes it, logs the user out
 * offline and makes a new pair.
 */
package com.quavinia.android.internal.sncfid;

import android.content.Context;
import android.os.Build;
import android.security.KeyPairGeneratorSpec;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.util.Base64;

import androidx.security.crypto.EncryptedFile;
import androidx.security.crypto.MasterKeys;

import com.quavinia.android.internal.sncfid.helper.LogHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.MGF1ParameterSpec;
import java.security.spec.X509EncodedKeySpec;
import java.util.Calendar;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.OAEPParameterSpec;
import javax.crypto.spec.PSource;
import javax.security.auth.x500.X500Principal;

/**
 * La librairie permet de stocker les différents jétons du client de manière sécurisée.
 * <p/>
 * <p>Les clés sont d’abord générées de manière asymétrique :
 * <ul>
 * <li>Une pour le chiffrement, la clé publique.</li>
 * <li>Une pour le déchiffrement, la clé privée .</li>
 * </ul>
 */
class KeyStoreHelper {

    /**
     * Alias of the RSA entry in the keystore, used both to generate the pair and to look it up for
     * every cipher.
     */
    private static final String KEY_ALIAS = "KeyAlias";
    /**
     * Set only by initKeystore, so initCipher fails on a null keystore if neither createNewKey
     * below 6.0 nor versionUpdateCheck ran first.
     */
    private static KeyStore mKeyStore;
    /**
     * One cached handle per token type, built on first use by getEncryptedFile and kept for the
     * life of the process.
     */
    private static EncryptedFile encryptedIdToken;
    private static EncryptedFile encryptedAccessToken;
    private static EncryptedFile encryptedRefreshToken;
    private static EncryptedFile encryptedUserInfoToken;
    private static EncryptedFile encryptedExpiration;

    private KeyStoreHelper() {
    }

    private static KeyStore getKeyStore()
            throws KeyStoreException {
        return KeyStore.getInstance("AndroidKeyStore");
    }

    private static Cipher getCipher()
            throws NoSuchPaddingException, NoSuchAlgorithmException, NoSuchProviderException {
        Cipher cipher = null;
        // The padding depends on the SDK level, so a string encrypted under one branch can only be
        // decrypted by the cipher from the same branch.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            cipher = Cipher.getInstance("RSA/ECB/OAEPWithSHA-256AndMGF1Padding");
        } else {
            cipher = Cipher.getInstance("RSA/ECB/PKCS1Padding", "AndroidOpenSSL");
        }
        return cipher;
    }

    private static KeyPairGenerator getKeyPairGenerator()
            throws NoSuchProviderException, NoSuchAlgorithmException {
        return KeyPairGenerator
                .getInstance("RSA", "AndroidKeyStore");
    }

    private static Cipher initCipher(int mode)
            throws InvalidKeyException, CertificateException, NoSuchAlgorithmException,
            IOException, KeyStoreException, InvalidKeySpecException,
            InvalidAlgorithmParameterException, UnrecoverableEntryException,
            NoSuchPaddingException, NoSuchProviderException {
        // Reloads the keystore on each call so entries added or deleted since the last load are
        // visible.
        mKeyStore.load(null);
        Cipher cipher = getCipher();

        if (mode == Cipher.ENCRYPT_MODE) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                final Certificate cert = mKeyStore.getCertificate(KEY_ALIAS);
                // No certificate means no key under the alias; null goes back to encryptString,
                // which returns null, and versionUpdateCheck treats that as an unusable key.
                if (cert == null) {
                    return null;
                }
                final PublicKey publicKey = cert.getPublicKey();
                if (publicKey == null) {
                    return null;
                }
                // Rebuilds the public key from its X.509 encoding with the default KeyFactory, so
                // the cipher is given that rebuilt key, not the keystore's key object, together
                // with the OAEP spec.
                final KeyFactory factory = KeyFactory.getInstance(publicKey.getAlgorithm());
                cipher.init(mode, factory.generatePublic(new X509EncodedKeySpec(publicKey.getEncoded())), spec);
            } else {
                cipher.init(mode, ((KeyStore.PrivateKeyEntry) mKeyStore.getEntry(KEY_ALIAS, null)).getCertificate().getPublicKey());
            }
        } else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            // Decryption passes the same OAEP spec as encryption; a different digest here would
            // make doFinal fail on the padding check.
            cipher.init(mode, (PrivateKey) mKeyStore.getKey(KEY_ALIAS, null), spec);
        } else {
            cipher.init(mode, ((KeyStore.PrivateKeyEntry) mKeyStore.getEntry(KEY_ALIAS, null)).getPrivateKey());
        }
        return cipher;
    }


    static String encryptString(String stringToEncrypt)
            throws InvalidKeyException, CertificateException,
            UnrecoverableEntryException, NoSuchAlgorithmException, IOException,
            KeyStoreException, InvalidAlgorithmParameterException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, NoSuchProviderException {
        Cipher cipher = KeyStoreHelper.initCipher(Cipher.ENCRYPT_MODE);
        if (cipher == null)
            return null;
        // Uses the platform default charset, the same one decipherString uses to turn bytes back
        // into text. RSA limits plaintext to less than the key size, so a long string makes
        // doFinal throw IllegalBlockSizeException.
        byte[] cipherText = cipher.doFinal(stringToEncrypt.getBytes());
        // NO_WRAP gives a single line with no line breaks; decipherString decodes with the same
        // flag.
        return Base64.encodeToString(cipherText, Base64.NO_WRAP);
    }

    /**
     * Returns the decrypted text, null if the token type has no file handle, and "" on any
     * security or I/O error, so callers cannot tell an empty token from a failed read.
     */
    static String readEncryptedFile(Context context, TokenType tokenType, File file) {
        String res = "";
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            EncryptedFile encryptedFile = KeyStoreHelper.getEncryptedFile(context, tokenType, file);
            if (encryptedFile == null)
                return null;
            // Reads one byte at a time into the buffer and decodes only at the end, so multi-byte
            // UTF-8 characters are never split.
            try (final FileInputStream fis = encryptedFile.openFileInput()) {
                int i = -1;
                while ((i = fis.read()) != -1) {
                    // The bytes are decoded together as UTF-8, as writeEncryptedFile wrote them.
                    bytes.write(i);
                }
            }
            res = bytes.toString("UTF-8");
        } catch (final GeneralSecurityException | IOException e) {
            LogHelper.e(e.getMessage());
            return "";
        }
        return res;
    }

    /**
     * The value is written in full each time; any previous content is dropped with the deleted
     * file.
     */
    static String writeEncryptedFile(Context context, TokenType tokenType, File file, String value)
            throws GeneralSecurityException, IOException {
        // EncryptedFile refuses to open an output stream on a file that already exists, so the old
        // file must go before a new one can be written.
        if (file.exists()) {
            file.delete();
        }
        EncryptedFile encryptedFile = KeyStoreHelper.getEncryptedFile(context, tokenType, file);

        // Errors while writing are logged and thrown on, as are errors from getEncryptedFile. The
        // return value is "" on success.
        try (final FileOutputStream fos = encryptedFile.openFileOutput()) {
            fos.write(value.getBytes("UTF-8"));
        } catch (final GeneralSecurityException | IOException e) {
            LogHelper.e(e.getMessage());
            throw e;
        }
        return "";
    }

    /**
     * Master key alias from MasterKeys, fetched or created once and shared by every EncryptedFile
     * this class builds.
     */
    private static String alias = null;

    /**
     * Synchronized so two threads cannot both create the master key alias or build the cached
     * handle for the same token type. Once a handle is cached, the file argument of later calls
     * for that type is ignored.
     */
    private synchronized static EncryptedFile getEncryptedFile(Context context, TokenType tokenType, File file) throws GeneralSecurityException, IOException {
        if (alias == null)
            KeyStoreHelper.alias = MasterKeys.getOrCreate(MasterKeys.AES256_GCM_SPEC);

        EncryptedFile encryptedFile = null;
        switch (tokenType) {
            case TOKEN_TYPE_ID:
                if (KeyStoreHelper.encryptedIdToken == null) {
                    // The application context is passed so the cached handle does not hold an
                    // activity or other short-lived context.
                    KeyStoreHelper.encryptedIdToken = createEncryptedFile(context.getApplicationContext(), file);
                }
                encryptedFile = KeyStoreHelper.encryptedIdToken;
                break;
            case TOKEN_TYPE_USERINFO:
                if (KeyStoreHelper.encryptedUserInfoToken == null) {
                    KeyStoreHelper.encryptedUserInfoToken = createEncryptedFile(context.getApplicationContext(), file);
                }
                encryptedFile = KeyStoreHelper.encryptedUserInfoToken;
                break;
            case TOKEN_TYPE_ACCESS:
                if (KeyStoreHelper.encryptedAccessToken == null) {
                    KeyStoreHelper.encryptedAccessToken = createEncryptedFile(context.getApplicationContext(), file);
                }
                encryptedFile = KeyStoreHelper.encryptedAccessToken;
                break;
            case TOKEN_TYPE_REFRESH:
                if (KeyStoreHelper.encryptedRefreshToken == null) {
                    KeyStoreHelper.encryptedRefreshToken = createEncryptedFile(context.getApplicationContext(), file);
                }
                encryptedFile = KeyStoreHelper.encryptedRefreshToken;
                break;
            case TOKEN_EXPIRATION:
                if (KeyStoreHelper.encryptedExpiration == null) {
                    KeyStoreHelper.encryptedExpiration = createEncryptedFile(context.getApplicationContext(), file);
                }
                encryptedFile = KeyStoreHelper.encryptedExpiration;
                break;
            // Any other token type leaves encryptedFile null, and null is returned.
            default:
        }
        return encryptedFile;
    }

    private static EncryptedFile createEncryptedFile(Context context, File file) throws GeneralSecurityException, IOException {
        // AES256_GCM_HKDF_4KB encrypts the file as a stream of 4 KB segments, each with its own
        // authentication tag.
        return new EncryptedFile.Builder(file, context, alias, EncryptedFile.FileEncryptionScheme.AES256_GCM_HKDF_4KB).build();
    }

    static String decipherString(String encryptedString)
            throws InvalidKeyException, CertificateException,
            UnrecoverableEntryException, NoSuchAlgorithmException, IOException,
            KeyStoreException, InvalidAlgorithmParameterException,
            InvalidKeySpecException, BadPaddingException, IllegalBlockSizeException,
            NoSuchPaddingException, NoSuchProviderException {
        // Same precondition as encryption: mKeyStore must already be loaded, and a null cipher
        // gives a null result.
        Cipher cipher = initCipher(Cipher.DECRYPT_MODE);
        if (cipher == null)
            return null;

        byte[] encryptedBytes = Base64.decode(encryptedString, Base64.NO_WRAP);
        byte[] decryption = cipher.doFinal(encryptedBytes);
        // Decodes with the platform default charset, matching the getBytes() call in
        // encryptString.
        return new String(decryption);
    }

    static void createNewKey(Context context)
            throws KeyStoreException, NoSuchProviderException,
            NoSuchAlgorithmException, InvalidAlgorithmParameterException,
            CertificateException, IOException, NoSuchPaddingException {

        // From Android 6.0 on this only logs and creates no key; key generation happens only in
        // the branch below for older versions.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            LogHelper.i("Nouvelle méthode de chiffrement utilisée.");
        } else {
            KeyStoreHelper.initKeystore();
            // Generates only when the alias is absent, so calling this twice keeps the existing
            // pair.
            if (!mKeyStore.containsAlias(KEY_ALIAS)) {
                LogHelper.i("Création des clés");
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    KeyPairGenerator generator = getKeyPairGenerator();
                    generator.initialize(new KeyGenParameterSpec.Builder(KEY_ALIAS, KeyProperties.PURPOSE_DECRYPT)
                            .setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
                            .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_OAEP)
                            .build());
                    final KeyPair keyPair = generator.generateKeyPair();
                    LogHelper.d("Public Key is: " + keyPair.getPublic().toString() + "\n");
                } else {
                    // The self-signed certificate of the pair is valid from now until twenty years
                    // from now; calendar addition keeps the day and month.
                    Calendar end = Calendar.getInstance();
                    end.add(Calendar.YEAR, 20);
                    KeyPairGeneratorSpec spec =
                            new KeyPairGeneratorSpec.Builder(context)
                                    .setAlias(KEY_ALIAS)
                                    .setSubject(new X500Principal("CN=Sample Name, O=Android Authority"))
                                    .setSerialNumber(BigInteger.ONE)
                                    .setStartDate(Calendar.getInstance().getTime())
                                    .setEndDate(end.getTime()).build();

                    // The AndroidKeyStore provider stores the generated pair under KEY_ALIAS,
                    // where initCipher later finds it.
                    KeyPairGenerator kpGenerator = KeyPairGenerator
                            .getInstance("RSA", "AndroidKeyStore");
                    kpGenerator.initialize(spec);
                    KeyPair kp = kpGenerator.generateKeyPair();
                    LogHelper.d("Public Key is: " + kp.getPublic().toString() + "\n");
                }
            }
        }

    }

    /**
     * Vérifie que la clé de chiffrement est utilisable et la recrée sinon.
     *
     * @param context the app Context object.
     * @return true on Android 6.0 and above or when the key had to be recreated
     **/
    static boolean versionUpdateCheck(Context context)
            throws KeyStoreException, CertificateException, NoSuchAlgorithmException, IOException, NoSuchProviderException, InvalidAlgorithmParameterException, NoSuchPaddingException {
        // From Android 6.0 on no check is made and true is returned at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return true;
        }
        LogHelper.d("Vérification des clés");
        KeyStoreHelper.initKeystore();
        LogHelper.d("Keystore initialisé");

        // Without an entry under the alias nothing is tested or created and the method returns
        // false.
        if (mKeyStore.containsAlias(KEY_ALIAS)) {
            try {
                // Encrypts then decrypts a fixed test string; a round trip that completes shows
                // the key still works, and the method falls through to return false.
                String mess = encryptString("Test montée de version");
                // A null result is handled as an unusable key: the entry is deleted, the user is
                // logged out offline because data tied to the old key can no longer be read, and a
                // new pair is generated.
                if (mess == null) {
                    mKeyStore.deleteEntry(KEY_ALIAS);
                    TokenHelper.logoutOffline(context);
                    createNewKey(context);
                    return true;
                }
                decipherString(mess);
            } catch (InvalidKeyException e) {
                LogHelper.i("Besoin de recréér la clé de chiffrement");
                mKeyStore.deleteEntry(KEY_ALIAS);
                TokenHelper.logoutOffline(context);
                createNewKey(context);
                return true;
            } catch (Exception e) {
                LogHelper.e(e.getMessage(), e);
                return false;
            }
        }
        return false;
    }

    private static void initKeystore()
            throws KeyStoreException, NoSuchAlgorithmException, IOException, CertificateException {
        // Creates the keystore instance only once; the load below runs on every call and refreshes
        // its entries.
        if (mKeyStore == null)
            mKeyStore = getKeyStore();
        mKeyStore.load(null);

    }

    /**
     * OAEP spec for Android 6.0 and above: SHA-256 as the main digest, MGF1 with SHA-1, and the
     * default empty label. initCipher uses this one object for both encryption and decryption, so
     * the two always agree.
     */
    private static OAEPParameterSpec spec = new OAEPParameterSpec(
            "SHA-256", "MGF1",
            new MGF1ParameterSpec("SHA-1"),
            PSource.PSpecified.DEFAULT);

}
