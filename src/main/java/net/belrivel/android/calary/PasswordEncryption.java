package net.belrivel.android.calary;

import android.util.Base64;

import java.security.SecureRandom;

import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The stored format is "<Base64 salt>$<Base64 key>". '$' never appears in Base64 output, so
 * splitting on it gives exactly two parts.
 */
public class PasswordEncryption {

	private static final int saltLen = 32;
	private static final int desiredKeyLen = 256;
	/**
	 * 8192 PBKDF2-HMAC-SHA1 rounds derive a 256-bit key from a 32-byte salt.
	 */
	private static final int iterations = 8*1024;
	/**
	* Computes a salted PBKDF2 hash of given plaintext password
	* suitable for storing in a database.
	*/
	 public static String getSaltedHash(String password) throws Exception {
	       byte[] salt = SecureRandom.getInstance("SHA1PRNG").generateSeed(saltLen);
	       // store the salt with the password
	       return Base64.encodeToString(salt, Base64.DEFAULT) + "$" + hash(password, salt);
	}
	 
	/**
	 * Checks whether given plaintext password corresponds 
	 * to a stored salted hash of the password.
	 */
	public static boolean check(String password, String stored) throws Exception{
		boolean result = false;
		String[] saltAndPass = stored.split("\\$");
		// A string with no single '$' separator returns false.
		if (saltAndPass.length == 2) {
			// hash uses the same Base64 flags as getSaltedHash, so matching passwords give equal
			// strings.
			String hashOfInput = hash(password, Base64.decode(saltAndPass[0], Base64.DEFAULT));
			result = hashOfInput.equals(saltAndPass[1]);
		}
		return result;
	}
	public static String decrypt(String stored){
		String[] saltAndPass = stored.split("\\$");
		if (saltAndPass.length != 2)
		    return null;
	    return new String(Base64.decode(saltAndPass[0],Base64.DEFAULT));

	}
	private static String hash(String password, byte[] salt) throws Exception {
		SecretKeyFactory f = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1");
		SecretKey key = f.generateSecret(new PBEKeySpec(
			password.toCharArray(), salt, iterations, desiredKeyLen));
		return new String(Base64.encode(key.getEncoded(),Base64.DEFAULT));
	}
}
