/*
 * Reverses the XOR masking that EPUB packages apply to embedded resources such as fonts.
 * loadEncryptionMap reads the package's encryption XML into a map from resource URI to algorithm
 * URI. decryptResource consults that map and, for the IDPF algorithm, calls decryptData.
 * decryptData derives a SHA-1 key from the package identifier and streams the bytes through
 * decryptStream. Because XOR is its own inverse, the same pass also applies the masking.
 */
package ch.miretec.ilp.book.ep;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.codec.digest.DigestUtils;

public class EPUBHelper {
	// -------------------------------------------------
	// ATTRIBUTES
    // -------------------------------------------------
	private static ILogger logger = ILPLogManager.getLogger(EPUBHelper.class.getName());
	
	/**
	 * Standalone entry point that runs the IDPF pass over one fixed local file, using a key from a
	 * fixed identifier, and prints only "Finished" or "Error".
	 */
	public static void main(String[] args){
		try{
			File inputFile = new File("C:/Users/user/Desktop/FF/FoundryGridnikMedium.TTF");
			
			byte[] key = getKeyFromUniquePackageIdentity("urn:uuid:4eeee7fd-ace4-42bd-95f2-8c9b232f28ee");
			File outFile = new File("C:/Users/user/Desktop/FF/FoundryGridnikMedium-EN.TTF");
			FileOutputStream output = new FileOutputStream(outFile);
			decryptStream(new FileInputStream(inputFile), output, key, ObfuscationAlgorithm.IDPF);
			
			System.out.println("Finished");
		}
		catch(Exception e){
			System.out.println("Error");
		}

	}
	
	public static void decryptStream(InputStream inputStream, OutputStream outputStream, byte[] key, ObfuscationAlgorithm algorithm){
		try {
			// The first chunk read holds up to 4096 bytes, which is larger than either masked
			// prefix length.
			byte[] buffer = new byte[4096];
			// Number of leading bytes that are obfuscated
			int length = (algorithm == ObfuscationAlgorithm.IDPF) ? 1040 : (algorithm == ObfuscationAlgorithm.Adobe) ? 1024 : 0;
			int bytesRead = -1;
			boolean deobfuscated = false; // flag set to true after first block is de-obfuscated
			
			while ((bytesRead = inputStream.read(buffer)) > 0) {
				
			    // Only the first chunk is XORed, and only when a key is given. Indexing with key[i
			    // % key.length] repeats the key, so with a 20-byte SHA-1 key, byte 25 is XORed
			    // with key[5].
			    if (!deobfuscated && key != null) {
			        for (int i = 0; i < length; i++) {
			            buffer[i] = (byte)(buffer[i] ^ key[i % key.length]);
			        }
			        
			        deobfuscated = true;
			    }
			    
			    // Every chunk after the first is copied unchanged.
			    outputStream.write(buffer, 0, bytesRead);
			}
		 
			// The output stream is closed here, so callers must not write to it afterwards. The
			// input stream is left open.
			outputStream.close();
		} catch (IOException e) {
			// Read or write failures are only logged, so a caller such as decryptData still
			// receives whatever was written before the error.
			logger.error("Could not decrypt/encrypt file, reason: " + e);
		}
	}
	
	public static NSMutableData decryptData(NSMutableData inputData, ObfuscationAlgorithm algorithm, String packageUid){
		ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
		byte[] key = getKeyFromUniquePackageIdentity(packageUid);
		
		decryptStream(inputData.getInputStream(), outputStream, key, algorithm);
		
		return NSMutableData.dataFromStream(outputStream);
	}
	
	public static byte[] getKeyFromUniquePackageIdentity(String packageUid){
		String uniquePackageIdentityCleaned = StringHelper.removeAllWhitespaceAndNewlines(packageUid);

		// DigestUtils.sha hashes the UTF-8 bytes of the string with SHA-1, giving a 20-byte key.
		byte[] key = DigestUtils.sha(uniquePackageIdentityCleaned);
		return key;
	}

	public static Map<String,String> loadEncryptionMap(NSMutableData encryptionFile){
		Map<String, String> namespaceUriMap = new HashMap<String, String>();
		namespaceUriMap.put("_def_ns", ILPEPubReader.NAMESPACE_EPUB_OPENDOCUMENT);
		namespaceUriMap.put("enc", ILPEPubReader.NAMESPACE_XML_ENCRYPTION);
		
		Map<String, String> encMap = new HashMap<String, String>();
		
		try {
			// Decodes the XML bytes with the platform default charset.
			GDataXMLDocument doc = GDataXMLDocument.initWithString(new String(encryptionFile.getData()));
			if(doc != null){
				List<GDataXMLElement> encryptedResourceElements = doc.nodesForXPath_namespaces("//enc:EncryptedData", namespaceUriMap);
			
				for (GDataXMLElement nextEncryptedResourceElement : encryptedResourceElements) {
					List<GDataXMLElement> encryptionMethodElemList = nextEncryptedResourceElement.nodesForXPath("enc:EncryptionMethod", namespaceUriMap);
					List<GDataXMLElement> dataElemList = nextEncryptedResourceElement.nodesForXPath("enc:CipherData/enc:CipherReference", namespaceUriMap);
					
					// An entry without an encryption method or a cipher reference is skipped. Only
					// the first of each is used, a missing attribute becomes an empty string, and
					// a repeated URI keeps the last algorithm read.
					if(encryptionMethodElemList.size() > 0 && dataElemList.size() > 0){
						encMap.put(dataElemList.get(0).attributeForName_defaultValue("URI", ""), encryptionMethodElemList.get(0).attributeForName_defaultValue("Algorithm", ""));
					}
				}
			}
			
		} catch (Exception e) {
			// A parse error is logged and the entries gathered so far are returned, so callers
			// always get a map, possibly empty.
			logger.error("Could not read encryptionFile: ", e);
		}
		return encMap;
	}
	
	
	public static NSMutableData decryptResource(NSMutableData resourceData, String resourceName, Map<String,String> encMap, String packageUid){
		if(encMap != null){
			String algorithm = encMap.get(resourceName);
			   
			// Only the IDPF algorithm URI triggers decryption. Any other algorithm, an unknown
			// resource name or a null map returns the same data object unchanged. The resource
			// name must match the URI text in the encryption file exactly.
			if("http://www.idpf.org/2008/embedding".equals(algorithm)){
				return decryptData(resourceData, ObfuscationAlgorithm.IDPF, packageUid);
			}
		}
		
		// Default: return unchanged data
		return resourceData;
	}
	
	public enum ObfuscationAlgorithm {
		  IDPF, Adobe
	}

}
