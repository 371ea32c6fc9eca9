/*
 * Encrypts and decrypts strings with AES, carrying the ciphertext as Base64 text. encrypt turns
 * content bytes into cipher bytes and Base64-encodes them, and decrypt reverses those steps. Both
 * take the key as a string whose default-charset bytes become the AES key. Both log and return
 * null on any failure, including an invalid key length that createCipher rethrows as
 * RuntimeException.
 */
package fenririo.adrama.util;

import android.util.Base64;

import androidx.annotation.NonNull;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

public class Crypt {
    /**
     * Uses the same DEFAULT flag as encoding, which accepts the line breaks that encoding inserts.
     */
    private static byte[] base64Decode(byte[] encrypted) {
        return Base64.decode(encrypted, Base64.DEFAULT);
    }

    /**
     * DEFAULT output wraps lines every 76 characters and ends with a newline, so the encrypted
     * text may span several lines.
     */
    private static byte[] base64Encode(byte[] bytes) {
        return Base64.encode(bytes, Base64.DEFAULT);
    }

    /**
     * AES needs a 16, 24 or 32-byte key; other lengths make init throw, which is wrapped here as
     * an unchecked exception.
     */
    @NonNull
    private static Cipher createCipher(int opMode, byte[] keys) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            SecretKeySpec key = new SecretKeySpec(keys, "AES");
            cipher.init(opMode, key);
            return cipher;
        } catch (Exception e) {
            e.printStackTrace();
            throw new RuntimeException(e);
        }
    }

    public static String decrypt(String keys, String content) {
        try {
            // 2 -> Decryption mode.
            Cipher cipher = createCipher(Cipher.DECRYPT_MODE, keys.getBytes());
            // Decrypt the bytes of the encrypted code
            byte[] encodeBytes = base64Decode(content.getBytes());
            // doFinal also removes the PKCS5 padding. A wrong key or corrupt input throws here,
            // and the method then returns null.
            byte[] decryptBytes = cipher.doFinal(encodeBytes);
            return new String(decryptBytes);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static String encrypt(String keys, String content) {
        try {
            // 1 -> Encryption mode.
            Cipher cipher = createCipher(Cipher.ENCRYPT_MODE, keys.getBytes());

            // Encryption
            byte[] encryptBytes = cipher.doFinal(content.getBytes());
            return new String(base64Encode(encryptBytes));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
}
