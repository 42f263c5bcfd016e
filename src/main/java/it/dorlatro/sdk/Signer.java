package it.dorlatro.sdk;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Iterator;
import java.util.Map;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.regex.Pattern;

/**
 * The Signer class contains methods to hash and sign messages.
 *
 */
public class Signer {
	/**
	 * Convert an hash algorithm like 'md5' to the form used in the
	 * java.security.MessageDigest.getInstance method.
	 * 
	 * @param algorithm
	 * @return The java-compatible name of the algorithm
	 */
	static String toDigestAlgorithm(String algorithm) {
		// Example: "md5" becomes "MD5" and "sha256" becomes "SHA-256". "SHA-256" starts with
		// uppercase "S", so it is returned unchanged.
		if (algorithm.startsWith("m")) {
			return Pattern.compile("md").matcher(algorithm).replaceFirst("MD");
		} else if (algorithm.startsWith("s")) {
			return Pattern.compile("sha").matcher(algorithm).replaceFirst("SHA-");
		}
		return algorithm;
	}

	/**
	 * Get digest of a string. Will return a hex string
	 * 
	 * @param algorithm Message digest algorithm
	 * @param data The string to hash
	 * @return A string containing the digest result
	 */
	static String digestHex(String algorithm, String data) {
		if (data == null) {
			// return empty string if no data is provided
			return "";
		}

		// Get the correct algorithm id and MessageDigest instance
		algorithm = Signer.toDigestAlgorithm(algorithm);

		MessageDigest md;
		try {
			md = MessageDigest.getInstance(algorithm);
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
			// Null here means an unknown algorithm, unlike the empty string returned for null
			// data.
			return null;
		}

		StringBuilder sb = new StringBuilder();
		String s;
		// Bytes use the platform default charset.
		md.update(data.getBytes());
		byte[] mb = md.digest();

		for (byte b: mb) {
			s = Integer.toHexString(b & 0xFF);
			// Pads single-digit bytes, so 0x0A gives "0a" and SHA-256 always yields 64 characters.
			if (s.length() == 1) {
				sb.append(0);
			}
			sb.append(s);
		}

		return sb.toString();
	}

	/**
	 * Append digest to the provided collection of parameters.
	 * <p>
	 * The digest will be appended as the 'digest' key
	 * 
	 * @param params A collection of parameters
	 * @return params The modified collection of parameters
	 */
	static SortedMap sign(SortedMap params) {
		// Build the data to be hashed
		String data = buildSignBase(params);
		// Get the hash using SHA-256
		String digest = digestHex("SHA-256", data);

		// Append digest to parameters and return them
		if (params == null) {
			// A null map still comes back holding only the digest.
			params = new TreeMap();
		}
		// Added after hashing, so a digest already in the map is hashed in and then replaced.
		params.put("digest", digest);
		return params;
	}

	/**
	 * Build the string that will be signed.
	 * NB: The string will be built after sorting alphabetically all the keys
	 *     The string will also include the app_id and app_key values
	 * 
	 * @param params The collection of parameters to include in the sign basis
	 * @return signBase The built string
	 */
	static String buildSignBase(SortedMap params) {
		// The string that will contain the sign base
		StringBuilder signBaseB = new StringBuilder();
		// Use a sorted map to guarantee elements are sorted
		SortedMap orderedParams = new TreeMap();

		if (params != null) {
			// Copied so the caller's map does not get app_id and app_key.
			orderedParams.putAll(params);
		}

		// Append the two additional parameters
		orderedParams.put("app_id", String.valueOf(DeviceInfo.appId));
		// Put after putAll, so these replace any caller-supplied app_id or app_key.
		orderedParams.put("app_key", DeviceInfo.trackingId);

		// Build the string. Append each value with a ':' as separator
		Iterator<Map.Entry<String,String>> it = orderedParams.entrySet().iterator();
		while (it.hasNext()) {
			Map.Entry<String,String> pair = it.next();

			// A null value still adds its separator. Example: {a:"x", b:null}, app_id "3", app_key
			// "k" gives "x:3:k::", trimmed to "x:3:k:".
			if (pair.getValue() != null) {
				signBaseB.append(pair.getValue());
			}
			signBaseB.append(":");
		}

		// Trim last ':' and return the fully built base string
		String signBase = signBaseB.toString();
		// app_id and app_key are always present, so there is at least one ':' to trim.
		return signBase.substring(0, signBase.length() - 1);
	}
}
