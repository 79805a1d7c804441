/*
 * Builds the settings map, serializes it with commons-lang3, stores the bytes as a BigInteger
 * shifted left by three bits, and writes them to the file named by the first argument. Before
 * writing, it reads the bytes back through PropertyHelper.loadFromStream and stops if the map that
 * comes back differs, so a file is written only in a form that the reader turns into the same map.
 */
package ch.miretec.ilp.base.he;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigInteger;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.SerializationUtils;

/**
 * Writes the settings file (.sqm) that PropertyHelper reads: the serialized map, stored as
 * new BigInteger(bytes).shiftLeft(3).toByteArray(). Run with the target file as argument, e.g.
 * src/main/assets/beook-and-release.sqm. The services point at the stand-in server on this machine.
 */
public class SqmSettingsGenerator {

	static final String BASE_URL = "http://127.0.0.1:18080";

	/**
	 * Returns a new map on each call, so the caller may change it freely; every value is a string,
	 * including the two flags at the end.
	 */
	static HashMap<Object, Object> settings() {
		HashMap<Object, Object> map = new HashMap<>();
		map.put("CLUSTER_BASE_URL", BASE_URL);
		map.put("AUA_BASE_URL", "https://127.0.0.1:18081");
		map.put("AUA_CLIENT_ID", "ilp-android-client");
		map.put("AUA_CLIENT_SECRET", "ilp-android-client-secret");
		map.put("GLOBAL_CATALOG_ENCRYPTION_KEY", "catalogKey-local");
		map.put("GLOBAL_SHARING_ENCRYPTION_KEY", "sharingKey-local");
		map.put("GLOBAL_SHARING_ENCRYPTION_IV", "shareIV8");
		map.put("GLOBAL_CLOUD_ENCTRYPTION_IV", "cloudIV8");
		map.put("ASSET_ENCRYPTION_KEY", "assetKey-local");
		map.put("ASSET_ENCRYPTION_IV", "assetIV8");
		map.put("INSTALLATION_PROPERTIES_ENCRYPTION_KEY", "installKey-local");
		map.put("ATMA_BASIC_AUTH_KEY", "atma-client");
		map.put("ATMA_BASIC_AUTH_SECRET", "atma-client-secret");
		map.put("VELEDES_ETESTING_CLIENT_SECRET", "etesting-client-secret");
		map.put("MMTS_ETESTING_API_KEY", "etesting-api-key");
		map.put("OTRS_CREDENTIALS", "otrs-client-secret");
		map.put("SKIP_TOKEN_VERIFICATION", "false");
		map.put("SKIP_LICENSE_VERIFICATION", "false");
		return map;
	}

	public static void main(String[] args) throws Exception {
		HashMap<Object, Object> map = settings();
		// BigInteger reads the stream as a signed big-endian number. A serialization stream begins
		// with 0xAC 0xED, so the number is negative. Multiplying by eight keeps the sign, so the
		// output begins 0xFD 0x67 and is one byte longer than the stream.
		byte[] bytes = new BigInteger(SerializationUtils.serialize(map)).shiftLeft(3).toByteArray();
		Map<Object, Object> back = new PropertyHelper().loadFromStream(new ByteArrayInputStream(bytes));
		if (!map.equals(back)) {
			throw new IllegalStateException("PropertyHelper does not read back the written settings");
		}
		Files.write(new File(args[0]).toPath(), bytes);
		System.out.println("Wrote " + map.size() + " settings to " + args[0]);
	}
}
