/*
 * Builds and holds one shared OkHttp client with a disk cache, a TLS context whose trust managers
 * are picked by build flags and product mode, and optional certificate pinning, then sends POST
 * and GET requests through it and returns bodies as strings. initialize stores the Context in
 * static state and builds the client. executePost and executeGet call initialize lazily while no
 * setup has succeeded. postRequestWithType, and several formatters on null or blank input, read
 * string resources through that stored Context, so initialize must have been given a Context
 * first. The other methods mask, group and parse strings, convert amounts, and look up app version
 * data and build-config flags.
 */
package com.meltelix.wibmo.core;

import android.content.Context;
import android.content.pm.PackageInfo;

import com.bugsnag.android.Bugsnag;
import com.meltelix.wibmo.backend.NoCacheInterceptor;
import com.meltelix.wibmo.hdfc.R;
import com.meltelix.wibmo.util.SSLUtil;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParser;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.security.SecureRandom;
import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

public class ServiceApiClient {
	private static final SimpleDateFormat dateTimeFormat = new SimpleDateFormat(
			"dd-MMM-yy " + "hh:mm");

	private static final SimpleDateFormat dateFormat = new SimpleDateFormat(
			"dd-MMM-yy");

	/**
	 * The trust managers, TLS context and socket factory are each built inside initialize only
	 * while still null, and are reused by every client that initialize and createClient build
	 * afterwards.
	 */
	private static TrustManager[] trustManagers;
	private static SSLContext sslContext;
	private static SSLSocketFactory socketFactory;

	public static final MediaType jsonMediaType = MediaType
			.parse("application/json; charset=utf-8");

	public static final MediaType formMediaType = MediaType
			.parse("application/x-www-form-urlencoded; charset" + "=utf-8");

	/**
	 * Holds the 50 MiB response cache created by initialize; createClient reads it as it stands
	 * when called.
	 */
	private static okhttp3.Cache cache = null;

	/**
	 * Becomes true only after a client has been fully built, and false after any setup failure;
	 * the request methods check it to decide whether to run initialize.
	 */
	private static boolean initialized = false;

	private static OkHttpClient client = null;

	/**
	 * createClient applies this verifier only when it is non-null.
	 */
	private static HostnameVerifier hostnameVerifier = null;

	private static Gson gson;

	private static Context context;

	private static JsonParser jsonParser;

	/**
	 * Built once by buildCertificatePinner and shared by both client builders; it is never
	 * rebuilt, so changing the product mode later in the same process has no effect on pinning.
	 */
	private static okhttp3.CertificatePinner certificatePinner;

	static {
		jsonParser = new JsonParser();
		GsonBuilder gsonBuilder = new GsonBuilder();
		gsonBuilder.disableHtmlEscaping();
		gson = gsonBuilder.create();
	}

	// Not thread-safe.
	public static boolean initialize(Context c) {
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("init ");
		stringBuilder.append(initialized);

		context = c;

		// Full setup runs when no earlier call succeeded or the cache is missing; otherwise only
		// the stored Context is replaced and the earlier result is returned.
		if (!initialized || ServiceApiClient.cache == null) {
			try {
				// Mode 0 is private mode, so the directory is app-private; the cache limit is 50 *
				// 1024 * 1024 = 52,428,800 bytes.
				File cacheLocation = context.getDir("service_api_cache", 0);
				ServiceApiClient.cache = new okhttp3.Cache(cacheLocation, 50 * 1024 * 1024);

				context = c;

				if (ServiceApiClient.sslContext == null
						|| ServiceApiClient.socketFactory == null) {
					// The null checks are repeated under the class lock so that only the first
					// caller to take the lock builds the context and the factory.
					synchronized (ServiceApiClient.class) {
						if (ServiceApiClient.sslContext == null) {
							if (ServiceApiClient.trustManagers == null) {
								// getBuildConfigValue returns null when the class or field is
								// absent; unboxing that null throws NullPointerException, which
								// the catch below turns into a failed initialization.
								boolean useCustomTrust = (boolean) getBuildConfigValue("USE_CUSTOM_TRUST");

								// With the custom-trust flag set, a bundled BKS trust store is
								// loaded, chosen by isProductionMode; otherwise SSLUtil supplies
								// the default trust managers.
								if (useCustomTrust) {
									if (!isProductionMode(context)) {
										ServiceApiClient.trustManagers = SSLUtil
												.loadTrustManagerFromRawBks(
														context,
														R.raw.truststore_bks_non_prod_ca,
														new String("password")
																.toCharArray());
									} else {
										ServiceApiClient.trustManagers = SSLUtil
												.loadTrustManagerFromRawBks(
														context,
														R.raw.truststore_bks_prod_ca,
														new String("password")
																.toCharArray());
									}
								} else {
									ServiceApiClient.trustManagers = SSLUtil
											.loadTrustManagerDefault(context);
								}
							}

							ServiceApiClient.sslContext = SSLContext
									.getInstance("TLS");
							// Passing null key managers means no client certificate is offered;
							// server trust comes only from the trust managers chosen above.
							ServiceApiClient.sslContext
									.init(null, ServiceApiClient.trustManagers,
											new SecureRandom());
						}

						if (ServiceApiClient.socketFactory == null) {
							ServiceApiClient.socketFactory = ServiceApiClient.sslContext
									.getSocketFactory();
						}
					}
				}

				// The two-argument sslSocketFactory form hands OkHttp the X509 trust manager
				// directly; without one, the single-argument form leaves OkHttp to find it itself.
				X509TrustManager trustManager = null;

				if (ServiceApiClient.trustManagers != null) {
					trustManager = (X509TrustManager) ServiceApiClient.trustManagers[0];
				}

				// Connect and write time out after 30 seconds, and reads after 90 seconds.
				OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder()
						.cache(ServiceApiClient.cache)
						.connectTimeout(30L, TimeUnit.SECONDS)
						.writeTimeout(30L, TimeUnit.SECONDS)
						.readTimeout(90L, TimeUnit.SECONDS);

				if (trustManager != null) {
					clientBuilder.sslSocketFactory(ServiceApiClient.socketFactory,
							trustManager);
				} else {
					clientBuilder.sslSocketFactory(ServiceApiClient.socketFactory);
				}

				// Pinning is applied only when the PIN_SSL flag is true; a pinner that already
				// exists is reused, not rebuilt.
				boolean pinSSL = (boolean) getBuildConfigValue("PIN_SSL");

				if (pinSSL) {
					String productMode = context
							.getString(R.string.product_mode);

					if (certificatePinner == null) {
						buildCertificatePinner(productMode);
					}

					if (certificatePinner != null) {
						clientBuilder.certificatePinner(certificatePinner);
					}
				}

				// Each setup run replaces the static client; a caller that kept an earlier
				// getClient result still holds the old instance.
				ServiceApiClient.client = clientBuilder.build();

				ServiceApiClient.initialized = true;
			} catch (Exception ex) {
				// Any exception, such as a missing flag or an unreadable trust store, leaves
				// initialized false and is reported to Bugsnag; client keeps whatever value it had
				// before.
				StringBuilder errorBuilder = new StringBuilder();
				errorBuilder.append("Error ");
				errorBuilder.append(ex);

				ServiceApiClient.initialized = false;

				Bugsnag.notify(ex);
			}
		}

		return ServiceApiClient.initialized;
	}

	/**
	 * Whether pins are for production is decided by isProductionMode on the stored static Context,
	 * and the non-production host set by the productMode argument. Each pin is the "sha256/"
	 * prefix plus a base64 key hash, which is OkHttp's pin format. A matching host passes when its
	 * chain contains a key that matches any one of its pins. UAT and SIT add nothing, which leaves
	 * an empty pinner that checks no host.
	 */
	private static void buildCertificatePinner(String productMode) {
		okhttp3.CertificatePinner.Builder pinnerBuilder = new okhttp3.CertificatePinner.Builder();
		if (isProductionMode(context)) {
			pinnerBuilder.add("*.payments.example", "sh" + "a256"
					+ "/RPktZe9kNak/X0VR2Q1hAAd9GNilj7AIwzRe8gOwxn0=");
			pinnerBuilder.add("*.payments.example", "sh" + "a256"
					+ "/1MV8BCqHWdfzt7yNIWoVqh+rdwxjb33kxAHlER4sjLU=");
		} else {
			if (productMode.equals("DEV")) {
				pinnerBuilder.add("wallet.pcdev.vendor.example", "sh" + "a256"
						+ "/Te0nGUIgRvN+qde07Wng9PSt4DvjsmfW6uxb3BuAjC4=");
				pinnerBuilder.add("api.pcdev.vendor.example", "sh" + "a256"
						+ "/Te0nGUIgRvN+qde07Wng9PSt4DvjsmfW6uxb3BuAjC4=");
			} else if (productMode.equals("QA")) {
				pinnerBuilder.add("www.pcqa.vendor.example", "sh" + "a256"
						+ "/Te0nGUIgRvN+qde07Wng9PSt4DvjsmfW6uxb3BuAjC4=");
				pinnerBuilder.add("api.pcqa.vendor.example", "sh" + "a256"
						+ "/Te0nGUIgRvN+qde07Wng9PSt4DvjsmfW6uxb3BuAjC4=");
			} else if (productMode.equals("Staging")
					|| productMode.equals("StagingBeta")) {
				pinnerBuilder.add("*.pc.vendor.example", "sh" + "a256"
						+ "/hT63nuZQm8s2zzRy+Ecd7G0LgEHPY5D430/SyttPF68=");
			} else if (productMode.equals("UAT") || productMode.equals("SIT")) {

			}
		}

		certificatePinner = pinnerBuilder.build();
	}

	/**
	 * Returns null until initialize has succeeded once.
	 */
	public static OkHttpClient getClient() {
		return client;
	}

	/**
	 * Builds a separate client that shares the cache, socket factory and pinner with the main one,
	 * and adds NoCacheInterceptor and the optional hostname verifier. It neither stores the client
	 * nor sets initialized. Before initialize has built socketFactory, the builder rejects the
	 * null factory, and the method reports the error and returns null.
	 */
	public static OkHttpClient createClient(Context context) {
		try {
			X509TrustManager trustManager = null;

			if (trustManagers != null) {
				trustManager = (X509TrustManager) trustManagers[0];
			}

			OkHttpClient.Builder clientBuilder = new OkHttpClient.Builder().cache(cache).connectTimeout(30, TimeUnit.SECONDS)
					.writeTimeout(30, TimeUnit.SECONDS).readTimeout(90, TimeUnit.SECONDS);

			if (trustManager != null) {
				clientBuilder.sslSocketFactory(socketFactory, trustManager);
			} else {
				clientBuilder.sslSocketFactory(socketFactory);
			}

			if(hostnameVerifier != null)
				clientBuilder.hostnameVerifier(hostnameVerifier);

			// The mode string here comes from the passed Context, while the production check
			// inside buildCertificatePinner uses the stored static one.
			if (certificatePinner == null) {
				String productMode = context
						.getString(R.string.product_mode);
				buildCertificatePinner(productMode);
			}

			if (certificatePinner != null) {
				clientBuilder.certificatePinner(certificatePinner);
			}

			clientBuilder.addInterceptor(new NoCacheInterceptor(context));

			return clientBuilder.build();
		} catch (Exception ex) {
			StringBuilder errorBuilder = new StringBuilder();
			errorBuilder.append("Error ");
			errorBuilder.append(ex);

			Bugsnag.notify(ex);

			return null;
		}
	}

	/**
	 * Evicts every entry in the shared client's cache, which is the same cache createClient
	 * clients use; client must already be built.
	 */
	public static void clearCache() {
		try {
			ServiceApiClient.client.cache().evictAll();
		} catch (IOException ex) {
			ex.printStackTrace();
		}
	}

	public static JsonParser getJsonParser() {
		return jsonParser;
	}

	public static Gson getGson() {
		return gson;
	}

	/**
	 * The insert offset index/4 - 1 counts the spaces already added. For "1234567890": index 4
	 * inserts at 4, giving "1234 567890"; index 8 inserts at 9, giving "1234 5678 90". A null
	 * input gives the localized n/a label.
	 */
	public static String spaceEveryFourDigits(String input) {
		String result;
		if (input == null)
			result = context.getString(R.string.label_na);
		else {
			StringBuilder strB = new StringBuilder();

			strB.append(input);

			int index = 4;
			while (index < input.length()) {
				strB.insert(index + (index / 4 - 1), " ");
				index += 4;
			}

			result = strB.toString();
		}
		return result;
	}

	/**
	 * Keeps the first and last four characters and writes X's in groups of four between them. For
	 * 16 digits, maskNum is 8 and the builder becomes " XXXX XXXX ", so "1234567890123456" gives
	 * "1234 XXXX XXXX 3456". Inputs under 12 characters come back unchanged.
	 */
	public static String maskCardNumber(String in) {
		if (in == null)
			return null;
		if (in.length() < 12)
			return in;
		int maskNum = (in.length()) - 8;

		StringBuilder sb = new StringBuilder();
		int pos = 0;
		for (int i = 0; i < ((maskNum)); i++) {
			sb.append('X');
			if (i % 4 == 0) {
				sb.insert(i + pos, ' ');
				pos++;
			}
		}
		sb.append(' ');
		String maskedNum = in.substring(0, 4) + sb.toString()
				+ in.substring(in.length() - 4);

		return maskedNum;
	}

	/**
	 * The input must be at least 11 characters long, or substring throws. For "911234567890", the
	 * prefix is "91" and the rest is "1234567890", giving "91 123X XXXX X0".
	 */
	public static String maskPhoneNumber(String p) {
		if (p == null)
			return context.getString(R.string.label_na);
		String tlp1 = p.substring(0, 2);
		String tlp2 = p.substring(2);
		String result = tlp1 + " " + tlp2.substring(0, 3) + "X XXXX "
				+ "X" + tlp2.substring(9);
		return result;
	}

	/**
	 * The input needs at least 10 characters. "911234567890" gives "91 1234 5678 90"; null gives
	 * the literal "N/A", not the localized label.
	 */
	public static String formatGroupedNumber(String p) {
		String result;
		if (p == null)
			result = "N/A";
		else {
			String tlp1 = p.substring(0, 2);
			String tlp2 = p.substring(2);
			result = tlp1 + " " + tlp2.substring(0, 4) + " "
					+ tlp2.substring(4, 8) + " " + tlp2.substring(8);
		}
		return result;
	}

	public static Map<String, String> parseProperties(String propertyList) {
		return parseKeyValuePairs(propertyList, "\r\n", "#");
	}

	/**
	 * listDelim is treated as a regex by split. Each row is split at the first valueDelim, and
	 * rows without one, or blank rows, are skipped. A repeated key keeps its first position but
	 * takes the later value. "a#1\r\nb#2#3\r\nc" gives {a=1, b=2#3}. When no pair is found, the
	 * result is null, not an empty map.
	 */
	public static Map<String, String> parseKeyValuePairs(String s,
			String listDelim, String valueDelim) {
		Map<String, String> result;
		if (s == null)
			result = null;
		else {
			String[] rows = s.split(listDelim);
			Map<String, String> pairs = new LinkedHashMap<String, String>();
			for (int i = 0; i < rows.length; i++) {
				String item = rows[i];
				if (item.trim().length() == 0)
					continue;
				int idx = item.indexOf(valueDelim);
				if (idx != -1) {
					String key = item.substring(0, idx).trim();
					String val = item.substring(idx + 1).trim();
					pairs.put(key, val);
				}
			}
			if (pairs.isEmpty())
				result = null;
			else {
				result = pairs;
			}
		}
		return result;
	}

	/**
	 * Sends the data form-encoded.
	 */
	public static String postRequest(String url, byte[] postData,
			boolean refresh) throws Exception {
		return postRequestWithType(url, postData, refresh, false);
	}

	public static String postRequestWithType(String url, byte[] postData,
			boolean refresh, boolean asJson) throws Exception {
		// The body is decoded only to find the operation name between "p=" and the next '&';
		// "p=login&x=1" gives "login". The bytes are sent unchanged. The n/a label is read on
		// every call, so the stored Context must already be set.
		String params = new String(postData, "utf-8");
		int p = params.indexOf("p=");
		int e = params.indexOf("&", p);
		String op = context.getString(R.string.label_na);
		if (p != -1 && e != -1) {
			op = params.substring(p + 2, e);
		}

		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("op: ").append(op);
		stringBuilder.append(" @ ").append(url);

		if (asJson) {
			return postRequestWithMediaType(url, postData, refresh,
					jsonMediaType);
		} else {
			return postRequestWithMediaType(url, postData, refresh,
					formMediaType);
		}
	}

	private static String postRequestWithMediaType(String url,
			byte[] postData, boolean refresh, MediaType mediaType)
			throws Exception {
		// Passes the static client as it stands at call time, which may still be null before
		// setup.
		return executePost(client, url, postData, refresh, mediaType);
	}

	/**
	 * Returns the whole body as a string for status 200 or 302, and null for any other status.
	 * Malformed URLs and network errors propagate to the caller.
	 */
	public static String executePost(OkHttpClient client, String url,
			byte[] postData, boolean refresh, MediaType mediaType)
			throws Exception {
		String result;

		long startTime = System.currentTimeMillis();

		try {
			URL endPoint = new URL(url);

			RequestBody body = RequestBody.create(mediaType, postData);

			Request.Builder requestBuilder = new Request.Builder();

			requestBuilder.url(endPoint);

			// Without refresh, the no-cache header makes any stored response be revalidated with
			// the server instead of served directly.
			if (!refresh) {
				requestBuilder.header("Cache-Control", "no-cache");
			}

			requestBuilder.method("POST", body);

			Request request = requestBuilder.build();

			// Initialization runs lazily here. A client the caller took before it was set up is
			// null, so the client initialize makes is used instead.
			if (!initialized) {
				new Exception("called " + "here");
				initialize(context);
				if (client == null) {
					client = ServiceApiClient.client;
				}
			}

			Response response = client.newCall(request).execute();

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("Protocol: ");
			stringBuilder.append(response.protocol());

			if (response.code() != 200 && response.code() != 302) {
				// Closing the unread response frees its connection; for 200 and 302,
				// body().string() reads the body fully and closes it.
				response.close();
				stringBuilder = new StringBuilder();

				stringBuilder.append("Bad res code: ");
				stringBuilder.append(response.code());

				stringBuilder = new StringBuilder();

				stringBuilder.append("Url was: ");
				stringBuilder.append(url.toString());

				stringBuilder = new StringBuilder();

				stringBuilder.append("HTTP response: ");
				stringBuilder.append(response.message());

				result = null;
			} else {
				result = response.body().string();
			}
		} finally {
			long endTime = System.currentTimeMillis();

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("time dif: ");
			stringBuilder.append(endTime - startTime);
		}

		return result;
	}

	public static String getRequest(String url, boolean refresh)
			throws Exception {
		return executeGet(url, refresh);
	}

	/**
	 * Works like executePost, but sends a GET through the static client. After lazy setup it uses
	 * client directly, so a setup that has never succeeded leaves nothing to send through.
	 */
	public static String executeGet(String url, boolean refresh)
			throws Exception {
		String result;

		long startTime = System.currentTimeMillis();

		try {
			URL endPoint = new URL(url);

			Request.Builder requestBuilder = new Request.Builder();

			requestBuilder.url(endPoint);

			if (!refresh) {
				requestBuilder.header("Cache-Control", "no-cache");
			}

			Request request = requestBuilder.build();

			if (!initialized) {
				new Exception("called " + "here");
				initialize(context);
			}

			Response response = client.newCall(request).execute();

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("Protocol: ");
			stringBuilder.append(response.protocol());

			if (response.code() != 200 && response.code() != 302) {
				response.close();
				stringBuilder = new StringBuilder();

				stringBuilder.append("Bad res code: ");
				stringBuilder.append(response.code());

				stringBuilder = new StringBuilder();

				stringBuilder.append("Url was: ");
				stringBuilder.append(url.toString());

				stringBuilder = new StringBuilder();

				stringBuilder.append("HTTP response: ");
				stringBuilder.append(response.message());

				result = null;
			} else {
				result = response.body().string();
			}
		} finally {
			long endTime = System.currentTimeMillis();

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("time dif: ");
			stringBuilder.append(endTime - startTime);
		}

		return result;
	}

	/**
	 * The first blocking read tells end-of-stream apart from a slow stream; available() only
	 * estimates how much can be read next. Each further chunk is read by a nested call until one
	 * returns null, so the stack depth grows with the number of chunks. A stream that is empty
	 * from the start gives null, not an empty array. With 10 bytes where available() reports 9,
	 * one chunk of 10 is read, and the nested call returns null.
	 */
	public static byte[] readAllBytes(InputStream in) throws IOException {
		if (in == null) {
			throw new IOException("InputStream can't be null!");
		}

		int firstByte = in.read();

		if (firstByte != -1) {
			byte[] data;

			int byteCount = in.available();

			// If we have available data, read it all and add firstByte to
			// data
			if (byteCount > 0) {
				// One extra byte for firstByte added to data
				data = new byte[byteCount + 1];
				data[0] = (byte) firstByte;

				int bytesRead = in.read(data, 1, byteCount);
				if (bytesRead < byteCount) {
					// We read less than expected, create a
					// properly sized array
					// copy what we got.
					byte[] copy = new byte[bytesRead + 1];
					System.arraycopy(data, 0, copy, 0, bytesRead + 1);
					data = copy;
				}
			} else {
				// No more bytes are known to be available; keep just the
				// first byte.
				data = new byte[1];
				data[0] = (byte) firstByte;
			}

			StringBuilder stringBuilder = new StringBuilder();

			stringBuilder.append("data len: ");
			stringBuilder.append(data.length);

			while (true) {
				byte[] nextData = readAllBytes(in);
				if (nextData == null) {
					break;
				}

				byte[] copy = new byte[data.length + nextData.length];
				System.arraycopy(data, 0, copy, 0, data.length);
				System.arraycopy(nextData, 0, copy, data.length,
						nextData.length);
				data = copy;
			}

			return data;
		}

		return null;
	}

	/**
	 * Only the six listed non-production names count as non-production; any other value, and null,
	 * counts as production.
	 */
	public static boolean isProductionMode(Context context) {
		String productMode = context.getString(R.string.product_mode);

		return !(productMode != null
				&& (productMode.equals("DEV") || productMode.equals("QA")
						|| productMode.equals("Staging")
						|| productMode.equals("StagingBeta")
						|| productMode.equals("UAT") || productMode
						.equals("SIT")));
	}

	/**
	 * Keeps the first and last characters of the part before '@' and stars the rest, so local part
	 * "alice" becomes "a***e" with the domain kept. A one-character local part makes substring
	 * throw, and the catch leaves the unmasked address that was assigned just before.
	 */
	public static String maskEmail(String email) {
		String maskedEmail = "";

		if (email == null || email.trim().length() == 0) {
			maskedEmail = "N/A";
		} else {
			try {
				int ix = email.indexOf("@");
				if (ix != -1) {
					String domain = email.substring(ix);
					String username = email
							.substring(0, email.indexOf("@"));
					maskedEmail = username + domain;

					char startChar = username.charAt(0);
					char endChar = username.charAt(username.length() - 1);

					String maskedPart = username.substring(1,
							username.length() - 1);

					String maskedChars = "";
					for (int i = 0; i < maskedPart.length(); i++) {
						maskedChars = maskedChars + "*";
					}

					maskedEmail = startChar + maskedChars + endChar + domain;
				}
			} catch (Exception ex) {
				StringBuilder stringBuilder = new StringBuilder();

				stringBuilder.append("Error: ");
				stringBuilder.append(ex);
			}
		}

		return maskedEmail;
	}

	/*
	 * Keeps characters where the template has 'Z' or 'z' and replaces the
	 * others with 'x'; the result is as long as the template.
	 */
	public static String maskByTemplate(String value, String template) {
		// A value shorter than the template comes back unmasked; characters beyond the template's
		// length are dropped. Value "123456" with template "ZZxxZ" gives "12xx5". A null or blank
		// value gives the localized n/a label.
		String maskedValue = "";
		if (value == null || value.trim().length() == 0) {
			maskedValue = context.getString(R.string.label_na);
		} else {
			if (template.length() <= value.length()) {
				for (int i = 0; i < template.length(); i++) {
					char c = value.charAt(i);
					char m = template.charAt(i);

					if (m == 'Z' || m == 'z') {
					} else {
						c = 'x';
					}

					maskedValue = maskedValue + c;
				}
			} else {
				maskedValue = value;
			}
		}
		return maskedValue;
	}

	/**
	 * Reads a public static field of the main module's BuildConfig by reflection; if the class or
	 * field is missing or can't be read, it returns null.
	 */
	public static Object getBuildConfigValue(String fieldName) {
		Object value = null;

		try {
			Class<?> clazz = Class
					.forName("com.meltelix.wibmo.main.BuildConfig");
			Field field = clazz.getField(fieldName);
			value = field.get(null);
		} catch (ClassNotFoundException ex) {
			StringBuilder stringBuilder1 = new StringBuilder();

			stringBuilder1.append("Error: ");
			stringBuilder1.append(ex);
		} catch (NoSuchFieldException ex) {
			StringBuilder stringBuilder2 = new StringBuilder();

			stringBuilder2.append("Error: ");
			stringBuilder2.append(ex);
		} catch (IllegalAccessException ex) {
			StringBuilder stringBuilder1 = new StringBuilder();

			stringBuilder1.append("Error: ");
			stringBuilder1.append(ex);
		}

		return value;
	}

	/**
	 * Commas are removed first, so "1,234.50" parses as 1234.5. Null or blank input gives 0.
	 * Exactly "NA" throws IllegalStateException, and other non-numeric text throws
	 * NumberFormatException.
	 */
	public static double parseAmount(String amount) {
		double dAmount = 0;
		if (amount != null) {
			amount = amount.replaceAll(",", "");
			if (amount.trim().length() != 0) {
				if (amount.equals("NA"))
					throw new IllegalStateException("System is "
							+ "currently not available. Please try after "
							+ "sometime.");
				else {
					dAmount = Double.parseDouble(amount);
				}
			}
		}
		return dAmount;
	}

	/**
	 * The cast truncates toward zero. A balance of 100.00 against 40.50 gives 59.5 - 0.99 = 58.51,
	 * which becomes 58. A balance equal to the target gives -0.99, which becomes 0.
	 */
	public static long differenceFromCurrent(double targetAmount) {
		double amount = parseAmount(UserSession.getAvailableBalance());
		double difference = (amount - targetAmount) - 0.99;
		return (long) difference;
	}

	/**
	 * Safely get android version name from manifest of this app.
	 */
	public static String getAppVersionName(Context context) {
		String appVersionName;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			appVersionName = packageInfo.versionName;
		} catch (Exception ex) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Error: ");
			stringBuilder.append(ex);
			Process p = null;
			BufferedReader in = null;
			String ret = null;
			try {
				// The fallback lists installed packages with the shell command, keeps the text
				// after the first ':', compares it case-insensitively with this package, and asks
				// the package manager again. If no match is found, or the lookup fails, the result
				// is "0.0.0".
				p = Runtime.getRuntime().exec("pm list packages");
				in = new BufferedReader(new InputStreamReader(
						p.getInputStream()));
				while ((ret = in.readLine()) != null) {
					ret = ret.substring(ret.indexOf(':') + 1);
					if (ret.equalsIgnoreCase(context.getPackageName())) {
						appVersionName = context
								.getPackageManager()
								.getPackageInfo(ret, 0).versionName;
						return appVersionName;
					}
				}
				p.waitFor();
			} catch (Exception e) {
				stringBuilder = new StringBuilder();
				stringBuilder.append("Error: ");
				stringBuilder.append(e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					stringBuilder = new StringBuilder();
					stringBuilder.append("Error: ");
					stringBuilder.append(e);
				}
			}
			appVersionName = "0.0.0";
		}
		return appVersionName;
	}

	/**
	 * Safely get android version code from manifest of this app.
	 */
	public static int getAppVersionCode(Context context) {
		int appVersionCode = 0;
		try {
			PackageInfo packageInfo = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0);
			appVersionCode = packageInfo.versionCode;
		} catch (Exception ex) {
			StringBuilder stringBuilder = new StringBuilder();
			stringBuilder.append("Error: ");
			stringBuilder.append(ex);

			Process p = null;
			BufferedReader in = null;
			String ret = null;
			try {
				// Same fallback as getAppVersionName; if it finds nothing, the version code stays
				// 0.
				p = Runtime.getRuntime().exec("pm list packages");
				in = new BufferedReader(new InputStreamReader(
						p.getInputStream()));
				while ((ret = in.readLine()) != null) {
					ret = ret.substring(ret.indexOf(':') + 1);
					if (ret.equalsIgnoreCase(context.getPackageName())) {
						appVersionCode = context.getPackageManager()
								.getPackageInfo(ret, 0).versionCode;
						return appVersionCode;
					}
				}
				p.waitFor();
			} catch (Exception e) {
				stringBuilder = new StringBuilder();
				stringBuilder.append("Error: ");
				stringBuilder.append(e);
			} finally {
				try {
					if (in != null) {
						in.close();
					}
				} catch (IOException e) {
					stringBuilder = new StringBuilder();
					stringBuilder.append("Error: ");
					stringBuilder.append(e);
				}
			}
		}
		return appVersionCode;
	}

	/**
	 * Integer division truncates toward zero: 1999 gives 19, and -150 gives -1.
	 */
	public static int centsToUnits(long cents) {
		return (int) (cents / 100);
	}

	public static long unitsToCents(int units) {
		// The multiplication is done in long, so units above 21,474,836 do not wrap.
		return units * 100L;
	}

	/**
	 * Two decimals are always shown and thousands are grouped: 1234.5 gives "1,234.50", and 0.5
	 * gives "0.50". The separator symbols follow the device's default locale.
	 */
	private static DecimalFormat amountFormat = new DecimalFormat("###,##0.00");

	public static String formatAmount(double amount) {
		return amountFormat.format(amount);
	}
}
