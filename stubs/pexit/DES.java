/* Stand-in for the pexit host (stubs/), which is not available: see README.md. */
package pexit;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** DES at level 1 (an 8-byte key), triple DES at level 2 and above (a 24-byte key). */
public class DES {
	public static int getKeyLength(int level) {
		return level <= 0 ? 0 : level == 1 ? 8 : 24;
	}

	public static byte[] DESEncrypt(byte[] key, byte[] data, int level) throws Exception {
		return crypt(Cipher.ENCRYPT_MODE, key, data, level);
	}

	public static byte[] DESDecrypt(byte[] key, byte[] data, int level) throws Exception {
		return crypt(Cipher.DECRYPT_MODE, key, data, level);
	}

	private static byte[] crypt(int mode, byte[] key, byte[] data, int level) throws Exception {
		String algorithm = level == 1 ? "DES" : "DESede";
		Cipher cipher = Cipher.getInstance(algorithm + "/ECB/PKCS5Padding");
		cipher.init(mode, new SecretKeySpec(key, 0, getKeyLength(level), algorithm));
		return cipher.doFinal(data);
	}
}
