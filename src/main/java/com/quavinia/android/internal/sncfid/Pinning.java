/*
 * Checks that the server behind an OkHttp response presents a certificate chain anchored to one of
 * several built-in RSA public keys. certificatePinning takes the first peer certificate as the
 * server certificate and looks up its issuer in the same chain by distinguished name. It accepts
 * the chain if the server certificate verifies against an intermediate key, or if the issuer
 * verifies against a root key and signed the server certificate. verifyKeys and signedBy do the
 * signature checks. getKey turns each Base64 entry into a PublicKey. Any rejection ends in
 * SDKServerException.PINNING_FAILED.
 */
package com.quavinia.android.internal.sncfid;

import android.content.Context;
import android.util.Base64;

import com.quavinia.android.internal.sncfid.helper.LogHelper;
import com.quavinia.android.internal.sncfid.helper.SDKServerException;

import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PublicKey;
import java.security.SignatureException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.security.spec.X509EncodedKeySpec;
import java.util.List;

import okhttp3.Handshake;
import okhttp3.Response;

class Pinning {

    /**
     * Every member is static, so the class is never instantiated.
     */
    private Pinning() {
    }

    /**
     * Each entry is a Base64 text that getKey decodes as an X.509-encoded RSA public key. Keys are
     * kept in arrays so a role can hold several keys, and verifyKeys accepts on the first that
     * matches.
     */
    private static String[] intermediateExternalPubKey = {
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEA1/w53Xtt7pzqVMYkOERemaROzjJDf1GvlUnIF5YKDTqdJLvWzrEXexm8pxXQxteVcJgzZlftw1NsnzWCzu4OwoWn68oTKaIrISIjZIiY60QI2dKD5FVHien/HP9SULTIVSKwfvlxmwnxPWmQYx+ISi5HQQzs7S4WChuhF9Q/nzZNNbLQXvKdIDph8YqcqPQ4XBkmYYdWQuzVV69aOGPdHV+w9qcfTk/mah48WelB2PUWh+hLFQdnRztUH6xSKZugeb+4c1jUs6yTvuqJK5ULn/Kt2DfYQR8/+bElhPiv/lSIPtVqHJLN5kfNnY6JtCbYB+B8w3eXnuUIzf9Y9AGEwA9LWPOQT7syNqMzZ/Rply2KZbgdqyuPwBCd8B0epl6FuG1doCV980TMJ2k0rnzigJNVHs1RH2JkXHzeu5Oqmj4Zws/+JJiqEziDt/Ljmw2FT4hL5xrTfNvFOXdNOWSh9e6cjkHHETfR4ZJCkNnn6JQlwQ4C5UquVihwVsHcoXjmHBxvM9ZDUNw7aMUBqk61DN5L4xnJnNPZix4nyFAcq7xitdlbApo1/KXyQWQdQEMgKjA0Shm8HBEJCnyyCovphFnLS4MkbGacLZ7QFUpKNwi+ar8JFYfvKJOT15abvfGuyD2IjIP+TAkScvIiTy1HlXyn+FzUfYCMOtkfXY+xnjkCAwEAAQ=="
    };

    private static String[] intermediateInternalPubKey = {
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEAn9hQrgCbErU4GYUr4KyXfpciFqjvCrtJ5Yrx/3qfvCw8ok4ZaRccSecJ8045yAdTHjbk9VYY/+MICSlexSosEkZkV08mIbF41RTDcsqRoBBNG+l5Tf7aQyZ5rOMViyWCR1/EmHb9+ki9+tSjHm0l/TiifarojeUGxkBKgOWXTuNbdENctYywnKyB0q60qx7qIyZDQFB2ZsUeailAHTvkf+OBcRNM6Y7CTOFOV/p7crmIqpNUdBwTM+Hf9/hbBn/w+Agqs8Vufy6q+07xIZ+NvOkkF9GrDlEUnkgVzdqz5Ep1c1dCyX7nuBGwvIhDXw09ok62hycxR2vZnD78DxH+zQIDAQAB"
    };

    private static String[] intermediateIntenalEtuPubKey = {
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArT182xcVY28Cno6tu2oRc6C3KjW2VTG4BU5ioItOSQIMre5kEslAO+UNFj+ub83vsDqZkPZxYYUillOxnxuJAHZSYgcKUcDjxIjy1oEhnGr/qelzMhb937fFNxrG+/LSMj5VCWTShZ8L3rpgfYsZb8ho4FUsESoTUrm30Tkmk+xp4Yl7y72f6MACPY/AR9G1ddBGdNuXAoAwaMZtDO591mKl2Rg7ayanQYSYOsoRjhmzDRUI5J4r9G2Y1AbwlFC7rKFh4jlNiN9ZInhHqjGHAZteMk02fzovvctOHkB/mX9O73KARXCqUnGVWsY5zIBr2FiQTwPdf22tl+bRrf23wwIDAQAB"
    };

    private static String[] rootExternalPubKey = {
            "MIICIjANBgkqhkiG9w0BAQEFAAOCAg8AMIICCgKCAgEAoa4lsgEY3FeIP0br+a/i6yNx4prRYWYhX6qvJ1HlbhsW1C19ULBTd714OmDiZAKbfIab1hqOrf8fFX/VlR4Sy+YUhATB3zazFp+K48nbmDTO2DMXKEb8p8nw0rTVTQlySfnyh+Op2n2hfWuyOiWpbVJErPi+bvvcpnORkGGmAxQg8ueHo4itraCM/6YLJVIl5xYB1cu4NYEMozvw4eH8Wl3OgHFt+EmrPju6uNeAAful61uzxV5gKjGgrzfoIDqfqDIsDMwJHdOejl28TJjuxRpoe+xTpukUNaPfzYCfDEj7HPTxv0q4+tWMcUrHH63+QZqzg13yhFbvpVdDzimtjKtVv8T7WwHdIyGhWACOw9BqE+0T4xIrgNxn5pWyzR4ibir4QdTyyhQHjYpVEsZp9biGaC9TXrDSqiHBmOYw42dVx5turBmoVaZFBtAjOtvrZV0qERHwO0/KbfQ0xHHk/wBa9lyuI2CFc/HkELElrtWSuxPBDOA52rQ5V7WrNapyITuDNecx33ohbrgyCH0dMpEVSmJyz+N3obzVERt2AWcI4EELw+sVbvikGdmiq6/iJ1JWKwKKLBQk+b9CAr8myMaP4G44fVMt5e2Ys5VjaH/5NfTfiMVgNZLAfGkcYZUW0OveC68+BBBFZVhQOK9I8lm2FvI8DZACxnAuAa08FdcCAwEAAQ=="
    };

    private static String[] rootInternalPubKey = {
            "MIIBIjANBgkqhkiG9w0BAQEFAAOCAQ8AMIIBCgKCAQEArrBEpY7P43Por9JLeqgk90/kDbuYoaBxjW4fMVtgZ0ZigiF38yZgRW/ulgrXrt2SRXMRC4AIMF5HYugpXFRBRvEOJeMS71cbmf3lawIx5F111xrRKgORuQ4XrqcB3OPIFjO7Jug7HHcg4qxT9JxOofNKiHl1FqgYVi+ldxr/IcjdUbCDcPiBRNa+Exv2acIhFBy7+44Kvk7qfGdh+d/4x96V7BjigyEswWOacK2tj7Ue1KCX5d9pxzmqNeXrGYYDKkeXVLFMWZrPiY86yfBkMEK3kEqcLq5J20XUumHSfHUedwmDitmVUUeibM4vWDR9X+DYBj7FmdAktWzjqsujgQIDAQAB"
    };

    /**
     * Returns normally only when one of the key checks below accepts the peer chain. Otherwise it
     * throws, so callers must treat a normal return as the only success signal.
     */
    static void certificatePinning(Context context, Response response) throws SDKServerException {
        Handshake handshake = response.handshake();
        // OkHttp gives no handshake for a response that was not carried over TLS, so such a
        // response cannot be pinned and is rejected.
        if (null == handshake) {
            Core.sendMessage(context, SncfID.NOTIF_SERVER_TRUST_ERROR);
            throw new SDKServerException(SDKServerException.PINNING_FAILED);
        }
        List<Certificate> certs = handshake.peerCertificates();

        // OkHttp orders peer certificates starting with the server's own certificate.
        X509Certificate serverCert = (X509Certificate) certs.get(0);
        X509Certificate issuerCertificate = null;

        // The match uses only distinguished names, and the first match wins. A self-signed server
        // certificate matches itself at index 0.
        for (Certificate c : certs) {
            if (serverCert.getIssuerDN().equals(((X509Certificate) c).getSubjectDN())) {
                issuerCertificate = (X509Certificate) c;
                break;
            }
        }

        if (issuerCertificate != null) {
            // Le certificat serveur doit être signé par une clé intermédiaire connue,
            // ou son émetteur par une clé racine connue, et lui-même par cet émetteur
            boolean valid = verifyKeys(serverCert, intermediateInternalPubKey);
            // The checks short-circuit in this order, so later ones run only if earlier ones
            // failed. For example, a certificate signed by an external intermediate key fails the
            // first check, passes the second, and skips the rest.
            valid = valid || verifyKeys(serverCert, intermediateExternalPubKey);
            // The root branch needs both conditions: the issuer is signed by a pinned root key,
            // and the server certificate is signed by that issuer's own key.
            valid = valid || (verifyKeys(issuerCertificate, rootInternalPubKey) && signedBy(serverCert, issuerCertificate));
            valid = valid || (verifyKeys(issuerCertificate, rootExternalPubKey) && signedBy(serverCert, issuerCertificate));
            valid = valid || verifyKeys(serverCert, intermediateIntenalEtuPubKey);

            // The trust-error notification is broadcast before throwing so that app receivers
            // learn of the failure even if the exception is swallowed.
            if (!valid) {
                Core.sendMessage(context, SncfID.NOTIF_SERVER_TRUST_ERROR);
                throw new SDKServerException(SDKServerException.PINNING_FAILED);
            }
        } else {
            // This path throws without broadcasting NOTIF_SERVER_TRUST_ERROR, unlike the other
            // rejection paths.
            LogHelper.e("Impossible de récuperer l'identité du serveur");

            throw new SDKServerException(SDKServerException.PINNING_FAILED);
        }
    }

    /**
     * Tries each key in turn and returns true on the first one whose signature check on the
     * certificate succeeds. It returns false if every key fails, or if the array is empty.
     */
    private static boolean verifyKeys(X509Certificate certificate, String[] pubKeys) {

        for (String key : pubKeys) {
            String subject = null;
            try {
                // The subject is read inside the try so the log line in the catch can name the
                // certificate.
                subject = certificate.getSubjectDN().getName();

                certificate.verify(Pinning.getKey(key));

                LogHelper.d("Certificate Pinning OK : " + subject);
                return true;

            } catch (CertificateException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
                // A failure on one key is logged at verbose level only, and the loop moves on to
                // the next key.
                LogHelper.v("Certificate Pinning KO : " + subject);
           }
        }
        return false;
    }

    /**
     * Checks only that issuer's public key verifies serverCert's signature. It does not check
     * names, dates or usage.
     */
    private static boolean signedBy(X509Certificate serverCert, X509Certificate issuer) {
        try {
            serverCert.verify(issuer.getPublicKey());
            return true;
        } catch (CertificateException | InvalidKeyException | NoSuchAlgorithmException | NoSuchProviderException | SignatureException e) {
            LogHelper.v("Certificate Pinning KO : " + serverCert.getSubjectDN().getName());
            return false;
        }
    }

    /**
     * Decodes Base64 into bytes, wraps them as X.509 SubjectPublicKeyInfo and builds an RSA key.
     * Any decoding or parsing error is logged, and the method returns null.
     */
    private static PublicKey getKey(String keyBase64) {

        try {
            byte[] keyByte = Base64.decode(keyBase64.getBytes(), Base64.DEFAULT);
            X509EncodedKeySpec x509PublicKey = new X509EncodedKeySpec(keyByte);
            KeyFactory kf = KeyFactory.getInstance("RSA");

            return kf.generatePublic(x509PublicKey);
        } catch (Exception e) {
            LogHelper.e(e.getMessage(), e);
            return null;
        }
    }
}
