/*
 * Loads a Map from a bundle resource or a stream. The bytes are read as one big integer, shifted
 * right by three bits and then Java-deserialized. Any failure prints a line to standard output and
 * yields null.
 */
package ch.miretec.ilp.base.he;

import java.io.InputStream;
import java.math.BigInteger;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;

public class PropertyHelper {
	
	@SuppressWarnings("unchecked")
	public Map<Object, Object> loadFromFilename(String filename, ResourceHelper resourceHelper) {
		Map<Object, Object> result = null;
		
		try (InputStream inputStream = resourceHelper.streamForBundleResource(filename)) {
			result = loadFromStream(inputStream);
			
		} catch (Exception e) {
			System.out.println("Could not read file content, reason: " + e);
		}
		
		return result;

	}
	
	
	@SuppressWarnings("unchecked")
	public Map<Object, Object> loadFromStream(InputStream inputStream) {
		Map<Object, Object> result = null;
		
		try {
			byte[] fromFile = IOUtils.toByteArray(inputStream);
			
			byte[] shiftedBack = removeBitshift(fromFile);

			result = bytesToMap(shiftedBack);
			
		} catch (Exception e) {
			System.out.println("Could not read file content, reason: " + e);
		}
		
		return result;

	}

	private byte[] removeBitshift(byte[] fromFile) {
		byte[] result;
		// The bytes are read as a signed big-endian number, shiftRight(3) floor-divides it by 8,
		// and toByteArray drops redundant sign bytes. For example, 0x00 0x50 is 80, becomes 10,
		// and yields the single byte 0x0A.
		BigInteger bi = new BigInteger(fromFile);
		bi = bi.shiftRight(3);
		result = bi.toByteArray();
		return result;
	}
	
	
	@SuppressWarnings("unchecked")
	private Map<Object, Object> bytesToMap(byte[] bytes) {
		return SerializationUtils.deserialize(bytes);
	}
}
