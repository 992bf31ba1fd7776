/*
 * Decrypts an API key string with AES in CBC mode. decrypt first rebuilds the AES key from a
 * built-in Base64 constant. It splits the decoded bytes into even and odd positions, XORs the two
 * halves, reads the result as a Base64 string and decodes that into key bytes. The input is also
 * Base64: its first 16 bytes are the IV and the rest is ciphertext. Failures in decoding or the
 * cipher reach the caller as exceptions.
 */
package app.sync;

import java.nio.charset.Charset;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Class that is responsible for decrypting the API KEY
 *
 */
public class ApiKeyDecryptor {
    private static final Charset UTF8_CHARSET = Charset.forName("UTF-8");

    private static final String OBFUSCATED_ENC_KEY = "j70UUkwW+JEfWjpZJRWun8WQxLBoXVAR67p+D5zddDDJnK7qE0RlUbiJ079tWcKEqN39xeKw9Zmq+k8svN97Og=="; // NOSONAR

    private static final String AES_CIPHER_MODE_REQUIRES_ANNOTATIONS = "AES/CBC/PKCS7Padding";
    private static final String AES_KEY_SPEC_REQUIRES_ANNOTATION = "AES";

    public Base64Decoder decoder;

    public ApiKeyDecryptor(Base64Decoder base64Decoder) {
        this.decoder = base64Decoder;
    }

    public String decrypt(String apiKeyEncrypted) throws NoSuchPaddingException, InvalidAlgorithmParameterException,
            NoSuchAlgorithmException, IllegalBlockSizeException, BadPaddingException, InvalidKeyException {

        byte[] obfuscatedKeyBytes = decoder.decode(OBFUSCATED_ENC_KEY);
        // Integer division drops a trailing byte. For example, 5 decoded bytes give two halves of
        // 2, and the last byte is unused.
        byte[] part1 = new byte[obfuscatedKeyBytes.length / 2];
        byte[] part2 = new byte[obfuscatedKeyBytes.length / 2];

        for (int i = 0; i < obfuscatedKeyBytes.length / 2; i++) {
            part1[i] = obfuscatedKeyBytes[i * 2];
            part2[i] = obfuscatedKeyBytes[i * 2 + 1];
        }

        byte[] deobfuscatedKey = xor(part1, part2);

        // Uses the platform default charset to turn the XOR result into text.
        String aesKey = new String(deobfuscatedKey);

        byte[] aesKeyBytes = decoder.decode(aesKey);
        byte[] dataBytes = decoder.decode(apiKeyEncrypted);

        // For input shorter than 16 bytes, the next copyOfRange has from greater than to and
        // throws IllegalArgumentException. For example, 10 bytes gives copyOfRange(data, 16, 10).
        byte[] ivBytes = Arrays.copyOfRange(dataBytes, 0, 16);
        byte[] encryptedBytes = Arrays.copyOfRange(dataBytes, 16, dataBytes.length);

        IvParameterSpec iv = new IvParameterSpec(ivBytes);
        SecretKeySpec skeySpec = new SecretKeySpec(aesKeyBytes, AES_KEY_SPEC_REQUIRES_ANNOTATION);

        Cipher cipher = Cipher.getInstance(AES_CIPHER_MODE_REQUIRES_ANNOTATIONS);
        // Throws InvalidKeyException if the decoded key bytes are not a valid AES key length.
        cipher.init(Cipher.DECRYPT_MODE, skeySpec, iv);
        byte[] decrypted = cipher.doFinal(encryptedBytes);

        // The plaintext is read with the platform default charset.
        return new String(decrypted);
    }

    /**
     * XORs each byte of {@code leftBytes} with the byte of {@code rightBytes}
     * at the same index, wrapping around {@code rightBytes}.
     *
     * @param leftBytes bytes taken from the even positions of the decoded key
     * @param rightBytes bytes taken from the odd positions of the decoded key
     * @return the combined bytes, or an empty array if either input is empty
     *         or {@code rightBytes} is longer than {@code leftBytes}
     */
    private byte[] xor(byte[] leftBytes, byte[] rightBytes) {
        if (leftBytes.length == 0 || rightBytes.length == 0) {
            return new byte[0];
        }

        if (rightBytes.length > leftBytes.length) {
            return new byte[0];
        }

        byte[] output = new byte[leftBytes.length];

        for (int i = 0; i < leftBytes.length; i++) {
            // The modulo repeats rightBytes over leftBytes. For example, left {1,2,3} with right
            // {1} gives {0,3,2}.
            output[i] = (byte) (leftBytes[i] ^ rightBytes[i % rightBytes.length]);
        }

        return output;
    }
}
