/*
 * Holds the shared crypto and device-identity helpers used when the client registers and
 * authenticates. AES-CBC helpers encrypt and decrypt Base64 text under a given key and IV. AES-CTR
 * helpers build a per-message IV by XORing a counter into the last four bytes of a base IV. A
 * device key, the last 16 bytes of a SHA-1 digest over the OS name and vendor id, unlocks the
 * client id and client key kept encrypted in NonUserSettings under the stored IV. The static iv
 * holds the session value that authentication sets, and the two Cipher objects are created once
 * and re-initialized before each use.
 */
package com.lanvoza.transport.cipher;

import android.content.Context;
import android.text.TextUtils;
import android.util.Base64;

import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.exceptions.BadServerResponseException;
import com.lanvoza.transport.exceptions.CipherException;
import com.lanvoza.transport.exceptions.NetworkException;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.preferences.NonUserSettings;
import com.lanvoza.transport.util.AndroidFunctions;
import com.lanvoza.transport.util.CommonFunctions;
import com.lanvoza.transport.util.Device;

import java.math.BigInteger;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import okhttp3.MediaType;

abstract class CipherUtils {
	/**
	 * These names serve both as request parameter keys and as keys of the decrypted registration
	 * reply.
	 */
	static final String USER_ID = "user_id";
	static final String PARAMS_HASH = "hash";
	static final String CLIENT_KEY = "client_key";

	/**
	 * These are the keys of the map built by getDeviceParams; only OS_NAME and OS_VENDOR_ID feed
	 * the hardware hash.
	 */
	private static final String OS_VENDOR_ID = "os_vendor_id";
	private static final String OS_NAME = "os_name";
	private static final String OS_VERSION = "os_version";
	private static final String MODEL = "model";

	private static final String PUB_KEY = "pub_key";

	private static final MediaType FORM = MediaType
			.parse("application/x-www-form-urlencoded");

	/**
	 * Base of the user endpoints; the registration and auth paths are appended to it.
	 */
	private static final String USER_URL = "https://api.transit.example/user/v" + String.valueOf(5) + "/";
	static final String REGISTRATION_URL = USER_URL + "register/";
	static final String AUTH_URL = USER_URL + "auth/";

	/**
	 * RegistrationController.updateIV sets this from the 16-byte result of auth, and it stays null
	 * until then. The single-argument aesCbcDecrypt uses it as the IV.
	 */
	static byte[] iv;

	/**
	 * Each method calls init before doFinal, so no mode, key or IV carries over from one call to
	 * the next.
	 */
	private static Cipher aesCBCCipher = null;
	private static Cipher aesCTRCipher = null;

	/**
	 * Decodes the Base64 input and decrypts it with AES/CBC/PKCS5Padding, then builds the string
	 * with the platform default charset. keyBytes must be 16, 24 or 32 bytes and iv must be 16
	 * bytes. Any failure, including bad padding from a wrong key, is wrapped in CipherException.
	 */
	static String aesCbcDecrypt(final String base64Content,
			final byte[] keyBytes, final byte[] iv, Context context)
					throws CipherException {
		try {
			getAesCBCCipher(context).init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
			byte[] data = Base64.decode(base64Content, Base64.DEFAULT);
			byte[] decryptedData = getAesCBCCipher(context).doFinal(data);
			return new String(decryptedData);
		} catch (Exception e) {
			throw new CipherException(e);
		}
	}

	/**
	 * Decrypts with the stored client key, which getClientKey64 recovers, and with the session iv.
	 * If iv is still null, the IvParameterSpec constructor throws, and the caller sees a
	 * CipherException.
	 */
	public static String aesCbcDecrypt(String base64Content, Context context)
			throws CipherException {
		try {
			getAesCBCCipher(context).init(
					Cipher.DECRYPT_MODE,
					new SecretKeySpec(Base64.decode(
							CipherUtils.getClientKey64(context),
							Base64.DEFAULT), "AES"),
					new IvParameterSpec(iv));
			byte[] data = Base64.decode(base64Content, Base64.DEFAULT);
			byte[] decryptedData = getAesCBCCipher(context).doFinal(data);
			return new String(decryptedData);
		} catch (Exception e) {
			throw new CipherException(e);
		}
	}

	/**
	 * Inverse of the three-argument aesCbcDecrypt. Base64.DEFAULT wraps long output and ends it
	 * with a newline, which callers must keep or URL-encode.
	 */
	static String aesCbcCrypt(final String decryptedData,
			final byte[] keyBytes, final byte[] iv, Context context)
					throws CipherException {
		try {
			getAesCBCCipher(context).init(Cipher.ENCRYPT_MODE,
					new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(iv));
			return Base64.encodeToString(
					getAesCBCCipher(context).doFinal(decryptedData.getBytes()),
					Base64.DEFAULT);
		} catch (Exception e) {
			throw new CipherException(e);
		}
	}

	/**
	 * The counter is XORed big-endian into bytes 12 to 15 of the 16-byte array from copyBytes. For
	 * example, counter 0x01020304 flips byte 12 by 0x01, byte 13 by 0x02, byte 14 by 0x03 and byte
	 * 15 by 0x04, and counter 0 leaves the IV as it is. Decryption works only with the key, iv and
	 * counter used to encrypt.
	 */
	public static String aesCtrDecrypt(String base64Content, final byte[] keyBytes,
			final byte[] iv, int ivCounter, Context context) throws CipherException {
		try {
			// Mix the counter into the last four bytes of the IV
			byte[] newIV = CommonFunctions.copyBytes(iv, 16);
			newIV[15] = (byte) (newIV[15] ^ (byte) (ivCounter & 0xFF));
			newIV[14] = (byte) (newIV[14] ^ (byte) ((ivCounter >> 8) & 0xFF));
			newIV[13] = (byte) (newIV[13] ^ (byte) ((ivCounter >> 16) & 0xFF));
			newIV[12] = (byte) (newIV[12] ^ (byte) ((ivCounter >> 24) & 0xFF));

			getAesCTRCipher(context).init(Cipher.DECRYPT_MODE,
					new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(newIV));
			byte[] data = Base64.decode(base64Content, Base64.DEFAULT);
			byte[] decryptedData = getAesCTRCipher(context).doFinal(data);
			return new String(decryptedData);
		} catch (Exception e) {
			throw new CipherException(e);
		}
	}

	/**
	 * CTR mode without padding makes the ciphertext exactly as long as the input bytes. The IV is
	 * derived the same way as in aesCtrDecrypt.
	 */
	public static String aesCtrCrypt(final String decryptedData,
			final byte[] keyBytes, final byte[] iv, int ivCounter, Context context) throws CipherException {
		try {
			// Mix the counter into the last four bytes of the IV
			byte[] newIV = CommonFunctions.copyBytes(iv, 16);

			newIV[15] = (byte) (newIV[15] ^ (byte) (ivCounter & 0xFF));
			newIV[14] = (byte) (newIV[14] ^ (byte) ((ivCounter >> 8) & 0xFF));
			newIV[13] = (byte) (newIV[13] ^ (byte) ((ivCounter >> 16) & 0xFF));
			newIV[12] = (byte) (newIV[12] ^ (byte) ((ivCounter >> 24) & 0xFF));

			getAesCTRCipher(context).init(Cipher.ENCRYPT_MODE,
					new SecretKeySpec(keyBytes, "AES"), new IvParameterSpec(newIV));
			return Base64.encodeToString(
					getAesCTRCipher(context).doFinal(decryptedData.getBytes()),
					Base64.DEFAULT);
		} catch (Exception e) {
			throw new CipherException(e);
		}
	}

	/**
	 * The server's public value is later combined with this pair using the same
	 * AppConstants.DH_PARAMS group, so both sides must share that group.
	 */
	static KeyPair genKeyPair() throws CipherException {
		try {
			KeyPairGenerator keyPairGenerator = KeyPairGenerator.getInstance("DH");
			keyPairGenerator.initialize(AppConstants.DH_PARAMS);
			return keyPairGenerator.generateKeyPair();
		} catch (Exception e) {
			throw new CipherException(e);
		}
	}

	/**
	 * OS name and version are fixed constants, so only an empty model from Device can trigger an
	 * IllegalArgumentException here.
	 */
	static Map<String, Object> getDeviceParams(Context context) {
		// Environment parameters
		final String osName = "android";
		final String osVersion = "0";

		if (TextUtils.isEmpty(osName)) {
			throw new IllegalArgumentException(OS_NAME + "must_be not empty or null");
		}

		if (TextUtils.isEmpty(osVersion)) {
			throw new IllegalArgumentException(OS_VERSION + "must_be not empty or null");
		}

		// Device parameters
		final String model = Device.getCurrentDevice().getName();

		if (TextUtils.isEmpty(model)) {
			throw new IllegalArgumentException(MODEL + "must_be not empty or null");
		}

		final String osId = AndroidFunctions.getOSVendorId(context);

		Map<String, Object> deviceParams = new HashMap<String, Object>();
		deviceParams.put(OS_NAME, osName);
		deviceParams.put(OS_VERSION, osVersion);
		deviceParams.put(MODEL, model);
		// An empty vendor id is stored as null, and paramsToHashTable later turns it into the text
		// "null".
		deviceParams.put(OS_VENDOR_ID,
				TextUtils.isEmpty(osId) ? null : osId);
		return deviceParams;
	}

	/**
	 * Copies only OS name, OS version and vendor id, leaving out the model. A missing vendor id
	 * becomes the string "null" because Hashtable rejects null values.
	 */
	static Hashtable<String, String> paramsToHashTable(Map<String, Object> deviceParams){
		Hashtable<String, String> hashtable_ = new Hashtable<String, String>();
		hashtable_.put(OS_NAME, (String)deviceParams.get(OS_NAME));
		hashtable_.put(OS_VERSION, (String)deviceParams.get(OS_VERSION));

		String vendor = (String) deviceParams.get(OS_VENDOR_ID);
		hashtable_.put(OS_VENDOR_ID,TextUtils.isEmpty(vendor) ? "null" : vendor);
		return hashtable_;
	}

	// Removes the hashed entries from the given table
	static byte[] getHwHash(Hashtable<String, String> paramsTable) throws NoSuchAlgorithmException {

		// The hashed text has the form "os_name=android;os_vendor_id=null;" when no vendor id
		// exists. OS version and model are left out, so changing them does not change the digest.
		// Because the entries are removed, getParamsAsJSON passes a copy of its table.
		String stringToCrypt = OS_NAME + "=" + paramsTable.remove(OS_NAME) + ";";
		stringToCrypt += OS_VENDOR_ID+ "=" + paramsTable.remove(OS_VENDOR_ID) + ";";

		// SHA-1 gives 20 bytes, and callers keep bytes 4 to 19 as a 16-byte AES key.
		MessageDigest md = MessageDigest.getInstance("SHA-1");
		return md.digest(stringToCrypt.getBytes());
	}

	/**
	 * Rebuilds the device key from the hardware hash and decrypts the stored client id with it and
	 * the stored IV, then parses the result as an int. A different OS name or vendor id gives a
	 * different key, so decryption or parsing fails.
	 */
	static int getClientId(Context context) throws CipherException {
		byte[] iv = Base64.decode(NonUserSettings.getIV(context), Base64.DEFAULT);
		byte[] keyValueTemp_;
		try {
			keyValueTemp_ = getHwHash(CipherUtils.paramsToHashTable(CipherUtils.getDeviceParams(context)));
		} catch (NoSuchAlgorithmException e) {
			throw new CipherException(e);
		}
		byte[] keyValue = CommonFunctions.copyBytes(keyValueTemp_,
				keyValueTemp_.length - 16, keyValueTemp_.length);
		return Integer.valueOf(aesCbcDecrypt(NonUserSettings.getClientId(context)
				, keyValue, iv, context));
	}

	/**
	 * Uses the same key derivation as getClientId. The returned text is the client key as the
	 * server sent it, and aesCbcDecrypt(String, Context) Base64-decodes it into AES key bytes.
	 */
	private static String getClientKey64(Context context) throws CipherException{
		byte[] iv = Base64.decode(NonUserSettings.getIV(context), Base64.DEFAULT);
		byte[] keyValueTemp_;
		try {
			keyValueTemp_ = getHwHash(CipherUtils.paramsToHashTable(CipherUtils.getDeviceParams(context)));
		} catch (NoSuchAlgorithmException e) {
			throw new CipherException(e);
		}
		byte[] keyValue = CommonFunctions.copyBytes(keyValueTemp_,
				keyValueTemp_.length - 16, keyValueTemp_.length);
		return aesCbcDecrypt(NonUserSettings.getClientKey(context), keyValue, iv, context);
	}


	/**
	 * Registration is judged only by the stored IV, which saveIdAndKey writes before the id and
	 * key.
	 */
	public static boolean isClientRegistered(Context context) {
		return NonUserSettings.getIV(context) != null;
	}

	/**
	 * Returns true only for a NetworkException whose cause is a BadServerResponseException with
	 * code 400. Any other exception or status gives false.
	 */
	static boolean isServerRejectRequest(Exception e) {
		if(e instanceof NetworkException) {
			Throwable cause = e.getCause();
			return (cause instanceof BadServerResponseException
					&& ((BadServerResponseException) cause).responseCode == 400);
		}
		return false;
	}

	/**
	 * If the algorithm is unavailable, the error is logged, null is returned and the next call
	 * tries again. The calling method's catch then wraps the resulting exception in
	 * CipherException.
	 */
	private static Cipher getAesCBCCipher(Context context) {
		if(aesCBCCipher == null) {
			try {
				aesCBCCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				LogManager.logError(e,"CipherUtils::getAesCBCCipher", context);
			}
		}
		return aesCBCCipher;
	}

	private static Cipher getAesCTRCipher(Context context) {
		if(aesCTRCipher == null) {
			try {
				aesCTRCipher = Cipher.getInstance("AES/CTR/NoPadding");
			} catch (NoSuchAlgorithmException | NoSuchPaddingException e) {
				LogManager.logError(e,"CipherUtils::getAesCTRCipher", context);
			}
		}
		return aesCTRCipher;
	}

	/**
	 * Wraps the server's DH public value, given as hex text, so that KeyAgreement.doPhase can use
	 * it. Its group parameters always come from AppConstants.DH_PARAMS.
	 */
	static final class DHPublicKeyClass implements DHPublicKey {
		private static final long serialVersionUID = 1L;

		private final BigInteger bnKey_;

    	/**
    	 * BigInteger accepts only base-16 digits with an optional sign. Any other character, such
    	 * as a trailing newline in the response body, throws NumberFormatException.
    	 */
    	DHPublicKeyClass(String keyHex) {
			bnKey_ = new BigInteger(keyHex, 16);
    	}

    	@Override
		public DHParameterSpec getParams() {
			return AppConstants.DH_PARAMS;
		}

		@Override
		public byte[] getEncoded() {
			return bnKey_.toByteArray();
		}

		@Override
		public BigInteger getY() {
			return bnKey_;
		}

		@Override
		public String getAlgorithm() {
			return "DH";
		}

		@Override
		public String getFormat() {
			return "X.509";
		}
    }
}
