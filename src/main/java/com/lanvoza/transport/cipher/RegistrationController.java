/*
 * Registers the device with the server and authenticates it to obtain the session value kept in
 * CipherUtils.iv. Registration makes two POSTs to the registration endpoint. The first is a
 * Diffie-Hellman exchange whose first 16 shared bytes key an AES-CBC upload of the device
 * parameters. The second sends that upload, and its reply, decrypted with the hardware-hash key,
 * carries the user id and client key that saveIdAndKey stores encrypted. Authentication runs
 * another DH exchange against the auth endpoint using the stored user id and hardware hash.
 * updateIV chains these steps and runs before getMarks, and a single cookie-keeping OkHttpClient
 * serves all requests.
 */
package com.lanvoza.transport.cipher;

import android.content.Context;
import android.util.Base64;

import com.facebook.stetho.okhttp3.StethoInterceptor;
import com.lanvoza.transport.AppConstants;
import com.lanvoza.transport.data.PublicApiLoader;
import com.lanvoza.transport.exceptions.BadServerResponseException;
import com.lanvoza.transport.exceptions.CipherException;
import com.lanvoza.transport.http.PersistentCookieStore;
import com.lanvoza.transport.managers.LogManager;
import com.lanvoza.transport.models.Route;
import com.lanvoza.transport.preferences.NonUserSettings;
import com.lanvoza.transport.util.CommonFunctions;

import java.io.IOException;
import java.net.CookieHandler;
import java.net.CookieManager;
import java.net.CookiePolicy;
import java.net.URLEncoder;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPair;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;
import java.util.Hashtable;
import java.util.Map;

import javax.crypto.BadPaddingException;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyAgreement;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;

import okhttp3.JavaNetCookieJar;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONException;
import org.json.JSONObject;

public final class RegistrationController extends CipherUtils{
	private static RegistrationController instance_;

	private static final String REG_INFO = "reg_info";
	private static final String OS_VERSION = "os_version";
	private static final String PUB_KEY = "pub_key";

	private static final String CARS_URL = "https://api.transit.example/api/cars_v5/";
	private static final MediaType FORM = MediaType.parse("application/x-www-form-urlencoded");

	/**
	 * Both are created lazily by getCookieHandler and getClient and kept in static fields. Cookies
	 * are backed by PersistentCookieStore.
	 */
	private static CookieHandler cookieHandler;
	private static OkHttpClient client;

	/**
	 * Synchronized so that concurrent first calls all get the same instance.
	 */
	public static synchronized RegistrationController getInstance() {
		if (instance_ == null) {
			instance_ = new RegistrationController();
		}
		return instance_;
	}

	private RegistrationController() { }

	/**
	 * A fresh DH pair is used for each registration. Any failure in the exchange, upload or
	 * storage is wrapped in CipherException.
	 */
	public void register(Context context) throws CipherException{
		try {
			KeyPair keyPair_ = genKeyPair();
			byte[] sharedSecretBytes = openSession(keyPair_, context);
			sendRegInfo(sharedSecretBytes, context);
		} catch (Exception e) {
			throw new CipherException(e);
		}
	}

	/**
	 * Posts our public value Y as lowercase hex and reads the server's public value as hex text
	 * from a 200 reply. Only the first 16 bytes of the agreed secret are kept, as an AES-128 key.
	 * A non-200 reply closes the response and throws BadServerResponseException, wrapped in
	 * CipherException, and a null response returns null.
	 */
	private static byte[] openSession(KeyPair keyPair, Context context) throws CipherException {
		try {
			DHPublicKey myPub = null;
			DHPrivateKey myPriv = null;
			myPub = (DHPublicKey) keyPair.getPublic();
			myPriv = (DHPrivateKey) keyPair.getPrivate();

			String contentData = PUB_KEY + "=" + myPub.getY().toString(16);

			RequestBody body = RequestBody.create(FORM, contentData);
			Request request = new Request.Builder()
					.url(REGISTRATION_URL)
					.post(body)
					.addHeader("cache-control", "no-cache")
					.addHeader("content-type","application/x-www-form-urlencoded")
					.build();

			Response response = PublicApiLoader.getResponse(request, context, getClient(context));

			if (response != null) {
				if (response.code() == 200) {
					String responseBody = response.body().string();

					KeyAgreement agreement = KeyAgreement.getInstance("DH");
					agreement.init(myPriv, AppConstants.DH_PARAMS);

					DHPublicKey hisPublicKey = new DHPublicKeyClass(responseBody);

					agreement.doPhase(hisPublicKey, true);
					byte[] sharedSecretBytes = agreement.generateSecret();
					return CommonFunctions.copyBytes(sharedSecretBytes, 0, 16);
				} else {
					int responseCode = response.code();
					response.close();
					throw new BadServerResponseException(responseCode);
				}
			}
		} catch (Exception e) {
			throw new CipherException(e);
		}
		return null;
	}

	/**
	 * Encrypts the device-parameter JSON, hash included, with the DH session key and the fixed
	 * AppConstants.IV. The reply is decrypted with the hardware-hash key, which overwrites the
	 * keyValue parameter, and must contain user_id and client_key.
	 */
	private void sendRegInfo(byte[] keyValue,Context context) throws
			NoSuchAlgorithmException, InvalidKeySpecException, InvalidKeyException,
			InvalidAlgorithmParameterException, IllegalArgumentException, JSONException,
			IllegalBlockSizeException, BadPaddingException, NoSuchPaddingException, CipherException {

		String jsonData = getParamsAsJSON(CipherUtils.getDeviceParams(context)).toString();
		String encryptedData = CipherUtils.aesCbcCrypt(jsonData, keyValue, AppConstants.IV, context);

		try {
			// URL-encoding is needed because the Base64 text can contain '+', '/', '=' and the
			// trailing newline.
			String contentData = REG_INFO + "=" + URLEncoder.encode(encryptedData, "UTF-8");
			RequestBody body = RequestBody.create(
					MediaType.parse("application/x-www-form-urlencoded")
					, contentData);
			Request request = new Request.Builder()
					.url(REGISTRATION_URL)
					.post(body)
					.addHeader("cache-control", "no-cache")
					.addHeader("content-type","application/x-www-form-urlencoded")
					.build();

			Response response = PublicApiLoader.getResponse(request, context, getClient(context));
			if (response != null) {
				// The body is read before close, because it cannot be read afterwards; the status
				// code stays available on the closed Response.
				String responseBody = response.body().string();
				response.close();
				if (response.code() != 200) {
					throw new CipherException(new BadServerResponseException(response.code()));
				}
				byte[] keyValueTemp = getHwHash(CipherUtils.paramsToHashTable(CipherUtils.getDeviceParams(context)));
				keyValue = CommonFunctions.copyBytes(
						keyValueTemp
						, keyValueTemp.length - 16
						, keyValueTemp.length);
				JSONObject addDeviceReply_ = new JSONObject(CipherUtils.aesCbcDecrypt(responseBody, keyValue, AppConstants.IV, context));
				saveIdAndKey(addDeviceReply_.getInt(CipherUtils.USER_ID),
						addDeviceReply_.getString(CipherUtils.CLIENT_KEY),
						context);
			} else {
				throw new CipherException(new IOException("No reply to the registration"));
			}
		} catch (IOException e) {
			LogManager.logError(e,"RegistrationController::sendRegInfo", context);
			throw new CipherException(e);
		}
	}

	/**
	 * Needs prior registration, because getClientId decrypts the stored user id. A 200 reply holds
	 * the server's hex public value, and the first 16 bytes of the agreed secret become the
	 * session value. Non-200 and null responses are handled as in openSession.
	 */
	private static byte[] auth(KeyPair keyPair, Context context) throws CipherException {
		try {
			DHPublicKey myPub = (DHPublicKey) keyPair.getPublic();
			DHPrivateKey myPriv = (DHPrivateKey) keyPair.getPrivate();
			String hwHash_base64 = Base64.encodeToString
					(CipherUtils.getHwHash(CipherUtils.paramsToHashTable(CipherUtils.getDeviceParams(context))),Base64.DEFAULT);
			// The trailing newline of the Base64 output is cut off
			String contentData = PUB_KEY + "=" + URLEncoder.encode(myPub.getY().toString(16), "UTF-8") +
					"&" + "user_id" + "=" + URLEncoder.encode(String.valueOf(getClientId(context)),"UTF-8") +
					"&" + PARAMS_HASH + "=" + URLEncoder.encode(hwHash_base64.substring(0, hwHash_base64.length()-1),"UTF-8") +
					"&" + OS_VERSION + "=" + URLEncoder.encode("0","UTF-8");

			RequestBody body = RequestBody.create(
					MediaType.parse("application/x-www-form-urlencoded")
					, contentData);
			Request request = new Request.Builder()
					.url(AUTH_URL)
					.post(body)
					.build();

			byte[] sharedSecretBytes;
			Response response = PublicApiLoader.getResponse(request, context, getClient(context));
			if (response != null) {
				int responseCode = response.code();
				if(responseCode == 200) {
					String responseBody = response.body().string();
					response.close();

					KeyAgreement agreement = KeyAgreement.getInstance("DH");
					agreement.init(myPriv, AppConstants.DH_PARAMS);
					DHPublicKey hisPublicKey = new DHPublicKeyClass(responseBody);
					agreement.doPhase(hisPublicKey, true);
					sharedSecretBytes = agreement.generateSecret();
					return CommonFunctions.copyBytes(sharedSecretBytes, 0, 16);
				}
				else{
					response.close();
					throw new BadServerResponseException(responseCode);
				}
			}
		} catch (Exception e) {
			throw new CipherException(e);
		}
		return null;
	}

	/**
	 * Authenticates only when no session value is held yet.
	 */
	private static void updateIV(Context context) throws CipherException {
		updateIV(false,context);
	}

	/**
	 * Registers first when no IV is stored, then authenticates with a new key pair and stores the
	 * 16-byte result in CipherUtils.iv. When force is true, an existing value is replaced.
	 * Synchronization makes a second waiting caller find iv already set and skip authentication
	 * unless it also forces.
	 */
	public static synchronized void updateIV(boolean force, Context context) throws CipherException {
		if(iv == null || force) {
			if(!CipherUtils.isClientRegistered(context))
			{
				RegistrationController.getInstance().register(context);
			}
			KeyPair keyPair_ = genKeyPair();
			iv = auth(keyPair_, context);
		}
	}

	/**
	 * Sends a GET with the route id as a query parameter. It uses the client field directly, which
	 * getClient set during the auth step that updateIV runs or already ran.
	 */
	public static Response getMarks(Route route_, Context context) throws CipherException {
		updateIV(context);

		Request request = new Request.Builder()
				.url(CARS_URL + "?route_id=" + String.valueOf(route_.getID()))
				.build();

		return PublicApiLoader.getResponse(request, context, client);
	}

	/**
	 * Adds the Base64 hardware hash, without its trailing newline, to the JSON of the device
	 * parameters. The hash is computed from a copy because getHwHash removes entries from the
	 * table it receives.
	 */
	private static JSONObject getParamsAsJSON(Map<String, Object> deviceParams) throws JSONException,
			NoSuchAlgorithmException {

		Hashtable<String, String> paramsToHashTable = CipherUtils.paramsToHashTable(deviceParams);
		byte[] deviceHash = getHwHash((new Hashtable<String, String>(paramsToHashTable)));
		JSONObject paramsAsJSONObject = new JSONObject(deviceParams);
		String hwHash_base64 = Base64.encodeToString
				(deviceHash,Base64.DEFAULT);
		paramsAsJSONObject.put(CipherUtils.PARAMS_HASH, hwHash_base64.substring(0, hwHash_base64.length()-1));
		return paramsAsJSONObject;
	}

	/**
	 * Draws a new random 16-byte IV and stores it, then encrypts the id and key with the
	 * hardware-hash key under that IV. getClientId and getClientKey64 later reverse this with the
	 * same IV and key.
	 */
	private static void saveIdAndKey(int id, String key, Context context)
			throws CipherException, NoSuchAlgorithmException,IllegalArgumentException,
			JSONException{
		byte[] iv = SecureRandom.getSeed(16);
		NonUserSettings.setIV(Base64.encodeToString(iv,Base64.DEFAULT), context);
		byte[] keyValueTemp = getHwHash(paramsToHashTable(CipherUtils.getDeviceParams(context)));
		byte[] keyValue = CommonFunctions.copyBytes(keyValueTemp,
				keyValueTemp.length - 16, keyValueTemp.length);
		String id_encrypted = CipherUtils.aesCbcCrypt(String.valueOf(id), keyValue, iv, context);
		NonUserSettings.setClientId(id_encrypted, context);

		String key_encrypted = CipherUtils.aesCbcCrypt(key, keyValue, iv, context);
		NonUserSettings.setClientKey(key_encrypted, context);
	}

	/**
	 * Accepts all cookies. It is created once and shared by the single client.
	 */
	private static CookieHandler getCookieHandler(Context context) {
		if (cookieHandler == null)
			cookieHandler = new CookieManager(new PersistentCookieStore(context),CookiePolicy.ACCEPT_ALL);
		return cookieHandler;
	}

	/**
	 * Built on first call with a cookie jar over the shared handler, so cookies set during
	 * registration are sent with auth and later requests.
	 */
	private static OkHttpClient getClient(Context context) {
		if (client == null)
			client = new OkHttpClient.Builder()
					.cookieJar(new JavaNetCookieJar(getCookieHandler(context)))
					.addNetworkInterceptor(new StethoInterceptor())
					.build();
		return client;
	}
}
