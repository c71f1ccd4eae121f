/*
 * Encrypts and decrypts short strings with AES-CBC, exchanging ciphertext, IV and salt as
 * uppercase hex. Both directions derive the AES key from the salt with PBKDF2 over a fixed
 * passphrase that is first hashed and character-swapped, so decrypt must get the same salt and IV
 * that encrypt used. generateIv gives the 16 bytes AES-CBC needs, and getDatabasePassword keeps
 * one random UUID in shared preferences.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.UUID;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.SecretKeySpec;

public class PasswordCrypto {

    /**
     * Returns the ciphertext as uppercase hex, or an empty string when any step fails; the
     * plaintext is encoded with the platform default charset, while decrypt decodes as UTF-8.
     */
    public static String encrypt(String password, String iv, String salt) {
        String result = "";
        try {
            byte[] resultBytes = crypt(password.getBytes(), deriveKey(fromHex(salt)), fromHex(iv), true);
            if (resultBytes != null) {
                result = toHex(resultBytes);
            }
        } catch (Exception e) {
            DebugLog.logDebug("PasswordFunctionality", e.toString());
        }
        return result;
    }

    /**
     * Here password is the hex ciphertext; a wrong salt or IV usually fails padding, so crypt
     * returns null and the result stays empty.
     */
    public static String decrypt(String password, String iv, String salt) {
        String result = "";
        try {
            byte[] resultBytes = crypt(fromHex(password), deriveKey(fromHex(salt)), fromHex(iv), false);
            if (resultBytes != null) {
                result = new String(resultBytes, StandardCharsets.UTF_8);
            }
        } catch (Exception e) {
            DebugLog.logDebug("PasswordFunctionality", e.toString());
        }
        return result;
    }

    public static String generateIv() {
        byte[] iv = new byte[16];
        SecureRandom r = new SecureRandom();
        r.nextBytes(iv);
        return toHex(iv);
    }

    public static String generateRandomKey() {
        byte[] key = new byte[32];
        SecureRandom r = new SecureRandom();
        r.nextBytes(key);
        return toHex(key);
    }

    /**
     * The first call stores a random UUID under dbPassword, and each later call returns that
     * stored value, so clearing the preferences produces a different password.
     */
    public static String getDatabasePassword(Context context) {
        String result;

        SharedPreferences preferences = PreferenceProvider.instance.getPreferences(context);
        if (preferences.contains("dbPassword")) {
            result = preferences.getString("dbPassword", "");
        } else {
            result = UUID.randomUUID().toString();
            preferences.edit().putString("dbPassword", result).apply();
        }

        return result;
    }

    private static byte[] crypt(byte[] input, SecretKey key, byte[] iv, boolean encrypt) {
        byte[] output = null;
        try {
            Cipher ecipher = Cipher.getInstance("AES/CBC/PKCS7PADDING");
            // A 16-byte IV is required; any other length makes init throw, which is caught and
            // yields a null result.
            ecipher.init(encrypt ? Cipher.ENCRYPT_MODE : Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
            output = ecipher.doFinal(input);
        } catch (GeneralSecurityException e) {
            DebugLog.logDebug("PasswordFunctionality", e.toString());
        }
        return output;
    }

    private static SecretKey deriveKey(byte[] salt) {
        // 10000 iterations and a 256-bit length give an AES-256 key; changing either makes
        // existing ciphertext undecryptable.
        PBEKeySpec keySpec = new PBEKeySpec(passphrase().toCharArray(), salt, 10000, 256);
        try {
            SecretKeyFactory factory = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA512");
            return new SecretKeySpec(factory.generateSecret(keySpec).getEncoded(), "AES");
        } catch (NoSuchAlgorithmException | InvalidKeySpecException e) {
            DebugLog.logDebug("PasswordFunctionality", e.toString());
        }
        return null;
    }

    private static String passphrase() {
        String secret = "PASSPHRASE_PLACEHOLDER";
        try {
            MessageDigest messageDigest = MessageDigest.getInstance("SHA-256");
            messageDigest.reset();
            byte[] bytes = messageDigest.digest(secret.getBytes(StandardCharsets.UTF_8));
            StringBuilder sb = new StringBuilder();
            for (byte b : bytes) {
                // Adding 0x100 forces three hex digits, so substring(1) keeps a zero-padded pair,
                // e.g. byte 0x0A gives "10a" and then "0a".
                sb.append(Integer.toString((b & 0xff) + 0x100, 16).substring(1));
            }

            //Swap each even-indexed character of the hex digest with the one before it
            byte[] s = sb.toString().getBytes();
            // Only even i swap, so pairs (1,2), (3,4) and so on exchange, e.g. "abcde" becomes
            // "acbed"; in the 64-character digest, indexes 0 and 63 stay put.
            for(int i = 1; i < s.length; i++) {
                if(i % 2 == 0) {
                    byte t = s[i];
                    s[i] = s[i - 1];
                    s[i - 1] = t;
                }
            }
            return new String(s, StandardCharsets.UTF_8);
        } catch (Exception e) {
            DebugLog.logDebug("PasswordFunctionality", e.toString());
        }
        // Reached only if hashing fails, and then the raw secret derives a different key than the
        // normal path.
        return secret;
    }

    private static String toHex(byte[] buf) {
        if (buf == null)
            return "";
        StringBuffer result = new StringBuffer(2 * buf.length);
        for (byte b : buf)
            appendHex(result, b);
        return result.toString();
    }

    private static final String HEX = "0123456789ABCDEF";

    private static void appendHex(StringBuffer sb, byte b) {
        // The mask after the sign-extending shift keeps negative bytes in 0-15, e.g. -1 gives
        // "FF".
        sb.append(HEX.charAt((b >> 4) & 0x0f)).append(HEX.charAt(b & 0x0f));
    }

    private static byte[] fromHex(String hex) {
        // An odd trailing digit is dropped, and non-hex text throws NumberFormatException, which
        // the callers catch.
        byte[] bts = new byte[hex.length() / 2];
        for (int i = 0; i < bts.length; i++)
            bts[i] = Integer.valueOf(hex.substring(2 * i, 2 * i + 2), 16).byteValue();
        return bts;
    }
}
