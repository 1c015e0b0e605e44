/*
 * Hashes a string with MD5 over its UTF-8 bytes and writes each of the 16 digest bytes as two hex
 * digits, so the result is always 32 lower-case characters.
 */
package abs33.abs33.Utils;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class MD5EncodeHelper {

    /**
     * @return lower-case hex MD5 of the UTF-8 bytes of text
     */
    public static String MD5(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes("UTF-8"));
        StringBuilder hex = new StringBuilder();
        for (byte b : digest) {
            // %02x prints a negative byte as its unsigned value, so -1 becomes ff, and it pads
            // small values, so 10 becomes 0a; no digit is lost or merged.
            hex.append(String.format("%02x", b));
        }
        return hex.toString();
    }
}
