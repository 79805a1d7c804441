/*
 * Encrypts and decrypts data with DES in CBC mode with PKCS5 padding, using a key made from a pass
 * phrase and an 8-character IV, either the default one or a supplied one. The constructor builds
 * one encrypting and one decrypting Cipher, and every other method reuses them, which is why most
 * methods are synchronized on the instance. The stream methods do the actual work. The two-File
 * overloads open the files around them, the single-File overloads write to a temporary file and
 * then replace the original, and decryptZip unpacks an archive, decrypts each file in place and
 * packs it again. The string helpers convert through UTF-8, and the String results are also
 * base64-encoded with the registry's resource helper.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.SystemConfigurationException;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.DESKeySpec;
import javax.crypto.spec.IvParameterSpec;

import org.apache.commons.io.FileUtils;

public class DESEncrypter {

  /**
   * Default IV for the one-argument constructor; its 8 characters give the 8 bytes a DES IV needs.
   */
  private static final String defaultIv = "9eod8alc";

  private static ILogger logger = ILPLogManager.getLogger("DESEncrypter");

  /**
   * Both ciphers use the same key and IV. doFinal returns a Cipher to its initialised state, so
   * each one can be reused for the next message.
   */
  private Cipher ecipher;

  private Cipher dcipher;

  public DESEncrypter(String passPhrase) throws Exception {
    this(passPhrase, defaultIv);
  }

  /**
   * The IV length is checked in characters, while the IV bytes come from the platform default
   * charset.
   */
  public DESEncrypter(String passPhrase, String ivString) throws Exception {
    if (ivString.length() != 8) {
      throw new IllegalArgumentException("Length of ivString must be exactly 8 chars");
    }
    byte[] iv = ivString.getBytes();
    IvParameterSpec ivps = new IvParameterSpec(iv);

    ecipher = Cipher.getInstance("DES/CBC/PKCS5Padding");
    dcipher = Cipher.getInstance("DES/CBC/PKCS5Padding");

    SecretKey key = generateSecretKey(passPhrase);

    ecipher.init(Cipher.ENCRYPT_MODE, key, ivps);
    dcipher.init(Cipher.DECRYPT_MODE, key, ivps);

  }

  protected SecretKey generateSecretKey(String passPhrase) {
    try {
      // DESKeySpec uses only the first 8 bytes of the phrase and rejects shorter input, so
      // "abcdefgh" and "abcdefgh123" give the same key; any failure here is logged and rethrown as
      // SystemConfigurationException.
      byte[] key = (passPhrase).getBytes();
      DESKeySpec dks = new DESKeySpec(key);
      SecretKeyFactory skf = SecretKeyFactory.getInstance("DES");
      SecretKey desKey = skf.generateSecret(dks);
      return desKey;
    } catch (Exception e) {
      logger.error("Could not generate key: " + e.getMessage());
      throw new SystemConfigurationException("Could not generate key: " + e.getMessage());
    }
  }

  /**
   * Closing the wrapping stream writes the final padded block and also closes out; without that
   * close the last block would be lost. With 8-byte blocks, 1000 input bytes give 1008 output
   * bytes, because a whole padding block is added when the length is a multiple of 8. The input
   * stream is left open.
   */
  public synchronized void encrypt(InputStream in, OutputStream out) throws Exception {

    out = new CipherOutputStream(out, ecipher);
    byte[] buf = new byte[1024];
    int numRead = 0;
    while ((numRead = in.read(buf)) >= 0) {
      out.write(buf, 0, numRead);
    }
    out.close();
  }

  /**
   * The finally block closes both files even if encryption throws. Closing fos again after the
   * stream method has closed it has no further effect.
   */
  public synchronized void encrypt(File in, File out) throws Exception {
    InputStream fis = null;
    OutputStream fos = null;
    try {
      fis = new FileInputStream(in);
      fos = new FileOutputStream(out);
      encrypt(fis, fos);
    } finally {
      if (fis != null) {
        fis.close();
      }
      if (fos != null) {
        fos.close();
      }
    }

  }

  /**
   * Closes out but not in. The last plaintext bytes appear only once the underlying input reaches
   * its end.
   */
  public synchronized void decrypt(InputStream in, OutputStream out) throws Exception {
    in = new CipherInputStream(in, dcipher);
    // Read bytes, decrypt, and write them out.
    byte[] buf = new byte[1024];
    int numRead = 0;
    while ((numRead = in.read(buf)) >= 0) {
      out.write(buf, 0, numRead);
    }
    out.close();
  }

  public synchronized void decrypt(File in, File out) throws Exception {
    InputStream fis = null;
    OutputStream fos = null;
    try {
      fis = new FileInputStream(in);
      fos = new FileOutputStream(out);
      decrypt(fis, fos);
    } finally {
      if (fis != null) {
        fis.close();
      }
      if (fos != null) {
        fos.close();
      }
    }

  }

  /**
   * The ciphertext goes to a temporary file, which is then moved over f with REPLACE_EXISTING, so
   * f changes only after encryption has finished.
   */
  public synchronized void encrypt(File f) throws Exception {
    File temp = File.createTempFile(SystemHelper.createUUID(), ".tmp");
    InputStream fis = null;
    OutputStream fos = null;
    try {
      fis = new FileInputStream(f);
      fos = new FileOutputStream(temp);
      encrypt(fis, fos);
      // The input is closed before the move so that f is no longer held open when it is replaced.
      fis.close();
      fis = null;

      Files.move(temp.toPath(), f.toPath(), StandardCopyOption.REPLACE_EXISTING);
    } finally {
      if (fis != null) {
        fis.close();
      }
      if (fos != null) {
        fos.close();
      }
      // A temporary file left behind here means the move did not happen; after a successful move
      // it no longer exists.
      if (temp.exists() && f.exists()) {
        temp.delete();
      }
    }
  }

  /**
   * Uses the same temporary-file steps as encrypt(File), but f is deleted first because
   * FileUtils.moveFile will not overwrite an existing target.
   */
  public synchronized void decrypt(File f) throws Exception {
    File temp = File.createTempFile(SystemHelper.createUUID(), ".tmp");
    InputStream fis = null;
    OutputStream fos = null;
    try {
      fis = new FileInputStream(f);
      fos = new FileOutputStream(temp);
      decrypt(fis, fos);
      fis.close();
      fis = null;

      f.delete();
      FileUtils.moveFile(temp, f);
    } finally {
      if (fis != null) {
        fis.close();
      }
      if (fos != null) {
        fos.close();
      }
      if (temp.exists()) {
        temp.delete();
      }
    }
  }
  
  
  /**
   * Unzips into a new temporary directory, decrypts every file there in place, and zips the
   * directory into outputZip. Any failure is logged and rethrown as SystemConfigurationException,
   * and the finally block removes the temporary directory.
   */
  public void decryptZip(File zipFile,File outputZip){
    File outFolder = null;
    try {
      logger.debug("Start decrypting zip/epub. File: "+zipFile.getAbsolutePath());
      outFolder = Files.createTempDirectory(SystemHelper.createUUID()).toFile();
      UnZip.unzip(zipFile, outFolder);      
      loopOrDecrypFile(outFolder.listFiles());            
      Zip z=new Zip();
      z.zipFolder(outFolder,outputZip);  
      outFolder.deleteOnExit();
      logger.debug("Finished decrypting zip/epub.");
      
    } catch (Exception e) {     
        logger.error("Could not decrypt zip", e);     
        throw new SystemConfigurationException("Could not decrypt zip: " + e.getMessage());
    } finally {
      FileUtils.deleteQuietly(outFolder);
    }
    
  }
  
  /**
   * Walks the directory tree depth first and decrypts each regular file in place through
   * decrypt(File).
   */
  private void loopOrDecrypFile(File[] files) throws Exception{
    for(File file:files){
      if(file.isDirectory()){
        loopOrDecrypFile(file.listFiles());
      }else{
        decrypt(file);
      }
    }
  }

  /**
   * A 3-byte string, for example, becomes one 8-byte ciphertext block before base64 encoding; any
   * failure is rethrown as SystemConfigurationException.
   */
  public synchronized String encryptString(String str) {

    // Encode the string into bytes using utf-8
    try {
      byte[] utf8 = str.getBytes("UTF-8");

      // Encrypt
      byte[] enc = ecipher.doFinal(utf8);

      // Encode bytes to base64 to get a string
      return ILPBaseRegistry.instance().getResourceHelper().base64EncodeAsString(enc);
    } catch (Exception e) {
      throw new SystemConfigurationException("Could not encode: " + e.getMessage());
    }
  }
  
  /**
   * Same as encryptString, but returns the raw ciphertext, which is the input
   * decryptString(byte[]) and decryptBytes expect.
   */
  public synchronized byte[] encryptStringAsBytes(String str) {

    // Encode the string into bytes using utf-8
    try {
      byte[] utf8 = str.getBytes("UTF-8");
      // Encrypt
      return ecipher.doFinal(utf8);
    } catch (Exception e) {
      throw new SystemConfigurationException("Could not encode: " + e.getMessage());
    }
  }

  /**
   * Inverse of encryptString. It needs the same pass phrase and IV; otherwise doFinal fails and
   * the error is rethrown.
   */
  public synchronized String decryptString(String code) {
    try {
      // Decode base64 to get bytes
      byte[] dec = ILPBaseRegistry.instance().getResourceHelper().base64Decode(code);

      // Decrypt
      byte[] utf8 = dcipher.doFinal(dec);

      // Decode using utf-8
      return new String(utf8, "UTF-8");
    } catch (Exception e) {
      throw new SystemConfigurationException("Could not decode: " + e.getMessage());
    }
  }
  
  public synchronized String decryptString(byte[] codeBytes) {
    try {
      // Decrypt
      byte[] utf8 = dcipher.doFinal(codeBytes);

      // Decode using utf-8
      return new String(utf8, "UTF-8");
    } catch (Exception e) {
      throw new SystemConfigurationException("Could not decode: " + e.getMessage());
    }
  }
  
  public synchronized byte[] decryptBytes(byte[] codeBytes) {
    try {
      // Decrypt
      byte[] decryptedBytes = dcipher.doFinal(codeBytes);
      return decryptedBytes;
    } catch (Exception e) {
      throw new SystemConfigurationException("Could not decode: " + e.getMessage());
    }
  }

  /**
   * These wrappers are not synchronized and use this instance's ciphers, so the cipher state is
   * shared with every other method until the returned stream is closed.
   */
  public OutputStream wrapOutputStreamEncrypt(OutputStream out) {
    return new CipherOutputStream(out, ecipher);
  }

  public OutputStream wrapOutputStreamDecrypt(OutputStream out) {
    return new CipherOutputStream(out, dcipher);
  }

  public InputStream wrapInputStreamDecrypt(InputStream in) {
    return new CipherInputStream(in, dcipher);
  }
  
  public InputStream wrapInputStreamEncrypt(InputStream in) {
    return new CipherInputStream(in, ecipher);
  }

}
