/*
 * Signs and checks request parameters with a merchant key. A parameter string is hashed with
 * SHA-256 together with a random four-character salt, and the hex hash followed by the salt is
 * AES-CBC encrypted and Base64 encoded to form the checksum. Verification decrypts the checksum,
 * takes its last four characters as the salt and recomputes the hash. Map parameters are first
 * joined in key order with "|", with null values becoming empty.
 */
package Paytm;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

/**
 * Paytm's request signature with the merchant key: AES/CBC encryption and salted SHA-256 signatures
 */
public class Checksum
{
	/**
	 * Fixed 16-byte IV, one AES block; encrypt and decrypt must use the same one for checksums to
	 * round-trip.
	 */
	private static final byte[] IV = "@@@@&&&&####$$$$".getBytes(StandardCharsets.UTF_8);
	private static final String SALT_CHARS = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789";
	private static final SecureRandom RANDOM = new SecureRandom();

	public static String encrypt(String input, String key) throws Exception
	{
		return Base64.getEncoder().encodeToString(cipher(Cipher.ENCRYPT_MODE, key).doFinal(input.getBytes(StandardCharsets.UTF_8)));
	}

	public static String decrypt(String input, String key) throws Exception
	{
		return new String(cipher(Cipher.DECRYPT_MODE, key).doFinal(Base64.getDecoder().decode(input)), StandardCharsets.UTF_8);
	}

	public static String generateSignature(String params, String key) throws Exception
	{
		StringBuilder salt = new StringBuilder();
		for(int i = 0; i < 4; i++)
		{
			salt.append(SALT_CHARS.charAt(RANDOM.nextInt(SALT_CHARS.length())));
		}
		// The hex hash is always 64 characters, so the plaintext is 68 characters with the salt
		// last, which verifySignature relies on.
		return encrypt(hash(params, salt.toString()) + salt, key);
	}

	public static String generateSignature(Map<String, String> params, String key) throws Exception
	{
		List<String> values = new ArrayList<String>();
		// TreeMap orders values by key, so the signature does not depend on the caller's map
		// order; keys themselves are not signed, and a null key throws.
		for(String value : new TreeMap<String, String>(params).values())
		{
			values.add(value == null ? "" : value);
		}
		return generateSignature(String.join("|", values), key);
	}

	public static boolean verifySignature(String params, String key, String checksum) throws Exception
	{
		String hashAndSalt = decrypt(checksum, key);
		// Throws if the decrypted text is shorter than four characters.
		String salt = hashAndSalt.substring(hashAndSalt.length() - 4);
		return hashAndSalt.equals(hash(params, salt) + salt);
	}

	private static Cipher cipher(int mode, String key) throws Exception
	{
		Cipher cipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		// The key's UTF-8 bytes must number 16, 24 or 32, or init throws.
		cipher.init(mode, new SecretKeySpec(key.getBytes(StandardCharsets.UTF_8), "AES"), new IvParameterSpec(IV));
		return cipher;
	}

	private static String hash(String params, String salt) throws Exception
	{
		StringBuilder hex = new StringBuilder();
		for(byte b : MessageDigest.getInstance("SHA-256").digest((params + "|" + salt).getBytes(StandardCharsets.UTF_8)))
		{
			hex.append(String.format("%02x", b));
		}
		return hex.toString();
	}
}
