// Stand-in for the host's encrypters by algorithm: the JDK's ciphers in GCM mode with a random IV.
// The work key is the Base64 of a key of keyLength bits; the cipher text is the Base64 of IV and data.
package kd.bos.crypto;

import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class MultiEncrypters {
    private static final int IV_LENGTH = 12;
    private static final SecureRandom RANDOM = new SecureRandom();

    /** The algorithms this environment has (AES of the JDK) and their key lengths. */
    public static List<AlgorithmDesc> getAllAlgorithm() {
        return List.of(new AlgorithmDesc("AES", List.of(128, 192, 256)));
    }

    public static String encrypt(String algorithm, String workKey, int keyLength, String data) throws GeneralSecurityException {
        byte[] iv = new byte[IV_LENGTH];
        RANDOM.nextBytes(iv);
        byte[] text = cipher(Cipher.ENCRYPT_MODE, algorithm, workKey, keyLength, iv).doFinal(data.getBytes(StandardCharsets.UTF_8));
        byte[] out = Arrays.copyOf(iv, IV_LENGTH + text.length);
        System.arraycopy(text, 0, out, IV_LENGTH, text.length);
        return Base64.getEncoder().encodeToString(out);
    }

    public static String decrypt(String algorithm, String workKey, int keyLength, String data) throws GeneralSecurityException {
        byte[] in = Base64.getDecoder().decode(data);
        Cipher cipher = cipher(Cipher.DECRYPT_MODE, algorithm, workKey, keyLength, Arrays.copyOf(in, IV_LENGTH));
        return new String(cipher.doFinal(in, IV_LENGTH, in.length - IV_LENGTH), StandardCharsets.UTF_8);
    }

    private static Cipher cipher(int mode, String algorithm, String workKey, int keyLength, byte[] iv)
            throws GeneralSecurityException {
        byte[] key = Base64.getDecoder().decode(workKey);
        if (key.length * 8 != keyLength) {
            throw new InvalidKeyException("The work key is not " + keyLength + " bits long");
        }
        Cipher cipher = Cipher.getInstance(algorithm + "/GCM/NoPadding");
        cipher.init(mode, new SecretKeySpec(key, algorithm), new GCMParameterSpec(128, iv));
        return cipher;
    }
}
