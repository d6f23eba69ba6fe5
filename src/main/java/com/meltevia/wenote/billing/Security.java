/*
 * Purchase checks go verifyPurchase, then generatePublicKey, then verify. Empty input gives false
 * before any key work. A key that cannot be decoded or parsed surfaces as IOException, while a bad
 * or mismatching signature gives false. A missing algorithm, which the platform is expected to
 * provide, becomes a RuntimeException.
 */
package com.meltevia.wenote.billing;

import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.IOException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.Signature;
import java.security.SignatureException;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

/**
 * Checks on the device that a purchase's data was signed by the store: an RSA signature (SHA1)
 * over the purchase JSON, against the app's X.509 public key given in Base64.
 */
public class Security {
    /**
     * Warnings are logged under the billing manager's tag, so they appear alongside its messages.
     */
    private static final String TAG = "BillingManager";

    private static final String KEY_FACTORY_ALGORITHM = "RSA";
    private static final String SIGNATURE_ALGORITHM = "SHA1withRSA";

    /**
     * False when any input is empty or the signature does not match. An unusable key throws
     * IOException.
     */
    public static boolean verifyPurchase(String base64PublicKey, String signedData,
                                         String signature) throws IOException {
        // TextUtils.isEmpty is true for null as well as "", so a null argument also returns false
        // here without throwing.
        if (TextUtils.isEmpty(signedData) || TextUtils.isEmpty(base64PublicKey)
                || TextUtils.isEmpty(signature)) {
            Log.w(TAG, "Purchase verification failed: missing data.");
            return false;
        }

        PublicKey key = generatePublicKey(base64PublicKey);
        return verify(key, signedData, signature);
    }

    private static PublicKey generatePublicKey(String encodedPublicKey) throws IOException {
        try {
            // Bad Base64 throws IllegalArgumentException, which is caught below together with
            // InvalidKeySpecException and turned into an IOException.
            byte[] decodedKey = Base64.decode(encodedPublicKey, Base64.DEFAULT);
            KeyFactory keyFactory = KeyFactory.getInstance(KEY_FACTORY_ALGORITHM);
            return keyFactory.generatePublic(new X509EncodedKeySpec(decodedKey));
        } catch (NoSuchAlgorithmException e) {
            // RSA is always there.
            throw new RuntimeException(e);
        } catch (InvalidKeySpecException | IllegalArgumentException e) {
            String msg = "Invalid key specification: " + e;
            Log.w(TAG, msg);
            throw new IOException(msg);
        }
    }

    private static boolean verify(PublicKey publicKey, String signedData, String signature) {
        byte[] signatureBytes;
        try {
            // Unlike a bad key, a signature that is not valid Base64 gives false rather than an
            // exception.
            signatureBytes = Base64.decode(signature, Base64.DEFAULT);
        } catch (IllegalArgumentException e) {
            Log.w(TAG, "Base64 decoding failed.");
            return false;
        }
        try {
            Signature signatureAlgorithm = Signature.getInstance(SIGNATURE_ALGORITHM);
            signatureAlgorithm.initVerify(publicKey);
            // The signature covers these exact UTF-8 bytes, so any change to the purchase string,
            // even in whitespace, makes verification fail.
            signatureAlgorithm.update(signedData.getBytes("UTF-8"));
            if (!signatureAlgorithm.verify(signatureBytes)) {
                Log.w(TAG, "Signature verification failed.");
                return false;
            }
            return true;
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException(e);
        } catch (InvalidKeyException e) {
            Log.w(TAG, "Invalid key specification.");
        } catch (SignatureException e) {
            Log.w(TAG, "Signature exception.");
        } catch (java.io.UnsupportedEncodingException e) {
            Log.w(TAG, "Unsupported encoding.");
        }
        // Reached only after an invalid key, signature or encoding exception has been logged; each
        // of these counts as not verified.
        return false;
    }
}
