/*
 * Keeps per-user, per-service passwords as secret-key entries in a password-protected KeyStore
 * that is loaded from a file or a stream. Reads check an in-memory cache first and then the
 * KeyStore. addPassword only caches and queues an entry, while store() writes the queued entries
 * into the KeyStore and saves the file on a background thread. The pendingEntries list serves as
 * the one lock shared by addPassword, removePassword and that thread, and every entry is keyed as
 * "user@service".
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableEntryException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;

import javax.crypto.SecretKey;
import javax.crypto.spec.SecretKeySpec;

public class Keychain {
	private static final ILogger logger = ILPLogManager.getLogger(Keychain.class
			.getName());
	private KeyStore store;
	private File file;
	private char[] masterPassword;
	/**
	 * Set on the first KeyStoreException in the writer thread and never reset, so each Keychain
	 * tries at most one reinit-and-retry in its lifetime.
	 */
	private boolean reinitDone = false; // avoid multiple reinits
	/**
	 * Maps "user@service" to the plain password, so getPassword sees values that are queued but
	 * not yet stored; removePassword drops keys from it.
	 */
	private ConcurrentHashMap<String, String> keystoreCache = new ConcurrentHashMap<String, String>();
	/**
	 * Entries added since the last store(); the list is also the monitor that serialises adding,
	 * removing and writing.
	 */
	private List<KeyStoreEntry> pendingEntries = Collections
			.synchronizedList(new ArrayList<KeyStoreEntry>());

	public Keychain(char[] key, File file) throws IOException {
		init(key, file);
	}
	
	public Keychain(char[] key, InputStream is) throws IOException {
		init(key, is);
	}

	/**
	 * For a missing file, openKeystoreFile creates it empty and returns null, and
	 * KeyStore.load(null, ...) then starts a new empty store.
	 */
	private void init(final char[] masterPassword, File file)
			throws FileNotFoundException, IOException {
		this.file = file;
		logger.info("Init keychain: " + file + ", size: " + file.length());
		FileInputStream fIn = openKeystoreFile(file);
		init(masterPassword, fIn);
	}
	
	/**
	 * Only KeyStoreException, CertificateException, NoSuchAlgorithmException and EOFException are
	 * logged here; other IOExceptions from load, such as a wrong master password, reach the
	 * caller. The stream is closed in every case.
	 */
	protected void init(final char[] masterPassword, InputStream is) throws IOException {
		this.masterPassword = masterPassword; 
		try {
			// JCEKS is chosen because it can hold SecretKeyEntry values; Android uses its default
			// type instead.
			store = KeyStore.getInstance((SystemHelper.isAndroidSystem()) ? KeyStore.getDefaultType() : "JCEKS");

		    store.load(is, masterPassword);
		} catch (KeyStoreException e) {
			logger.error("Cannot create KeyStore", e);
			
		} catch (CertificateException e) {
			logger.error("Cannot load KeyStore", e);
			
		} catch (NoSuchAlgorithmException e) {
			logger.error("Cannot load KeyStore", e);
			
		} catch (EOFException e) {
			logger.warn("Empty KeyStore");
		} finally {
			if(is != null) {
				try {
					is.close();
				} catch (Exception e) {
					logger.warn("Could not close input stream of keychain. ", e);
				}
			}
		}
	}

	/**
	 * Deletes the file and rebuilds an empty file and store, so every entry held before is
	 * dropped; it needs the file-based constructor.
	 */
	private void reinitKeystore() throws FileNotFoundException, IOException {
		logger.info("Reinitializing keystore: " + this.file);
		file.delete();
		// recreate
		init(this.masterPassword, file);
	}
	
	/**
	 * Returns null when the file did not exist, after creating the parent directories and an empty
	 * file.
	 */
	private FileInputStream openKeystoreFile(File file) throws IOException,
			FileNotFoundException {
		FileInputStream result = null;
		if(!file.exists()) {
			// create parent dirs
			logger.info("Creating new keychain");
			file.getParentFile().mkdirs();
			file.createNewFile();
		} else {
			result = new FileInputStream(file);
		}
		return result;
	}

	/**
	 * Returns the cached value, else the entry's key bytes decoded with the platform charset, then
	 * caches them. Returns null when there is no entry or a logged error occurs.
	 */
	public String getPassword(String user, String service) {
		String result = null;
		try {
			String key = keyForUserService(user, service);
			result = keystoreCache.get(key);
			if (result != null) {
				return result;
			}
			KeyStore.ProtectionParameter protParam = new KeyStore.PasswordProtection(
					this.masterPassword);
			KeyStore.SecretKeyEntry pkEntry = (KeyStore.SecretKeyEntry) this.store
					.getEntry(key, protParam);
			if (pkEntry == null) {
				// no entry for user
				return null;
			}
			result = new String(pkEntry.getSecretKey().getEncoded());
			if (key != null) {
				keystoreCache.put(key, result);
			}
		} catch (KeyStoreException e) {
			logger.warn("Cannot read entry in KeyStore at " + file + ": " + e.getMessage());
			
		} catch (UnrecoverableEntryException e) {
			logger.warn("Cannot recover entry in KeyStore: " + e.getLocalizedMessage());

		} catch (NoSuchAlgorithmException e) {
			logger.warn("Cannot decrypt KeyStore: " + e.getMessage());
			
		}
		return result;
	}

	/**
	 * Add password
	 * @param user
	 * @param service
	 * @param password
	 */
	public void addPassword(String user, String service, char[] password) {
		// Empty passwords are ignored, so they never reach the cache or the queue.
		if (password.length == 0) {
			logger.warn("Empty key to add for user: " + user + ". Ignoring.");
			return;
		}
		// Cache and queue change under one lock so the writer thread never sees one without the
		// other; nothing is persisted until store() runs.
		synchronized(pendingEntries) { 
    		String key = keyForUserService(user, service);
    		keystoreCache.put(key, String.valueOf(password));
    		pendingEntries.add(new KeyStoreEntry(service, user, password));
		}
	}

	public void removePassword(String user, String service) {
		String key = keyForUserService(user, service); 
		synchronized(pendingEntries) { 
			keystoreCache.remove(key);
			// The null password still matches, because KeyStoreEntry equality ignores the
			// password.
			pendingEntries.remove(new KeyStoreEntry(service, user, null));
    		try {
	    		// Deletes only from the in-memory store; the file changes on the next store().
	    		if (store.isKeyEntry(key)) {
	    			store.deleteEntry(key);
	    		}
    		} catch (KeyStoreException e) {
    			logger.warn("Cannot remove entry (User: " + user + ", service: "
    					+ service + ") in KeyStore: " + file, e);
    		}
		}
	}

	/**
	 * Example: user "u1" and service "mail" give "u1@mail".
	 */
	protected String keyForUserService(String user, String service) {
		return user + "@" + service;
	}


	/**
	 * A KeyStoreException, as on an unloaded store, triggers reinitKeystore, which swaps in an
	 * empty store and writes nothing in this call; other failures are only logged.
	 */
	private void store(OutputStream out) throws IOException {
		try {
			store.store(out, this.masterPassword);
		} catch (KeyStoreException e) {
			logger.warn("Cannot store KeyStore: " + e);
			reinitKeystore();
		} catch (CertificateException e) {
			logger.warn("Error in certificate to write KeyStore: " + e);
		} catch (NoSuchAlgorithmException e) {
			logger.warn("Cannot encrypt KeyStore: " + e);
		}
	}
	
	/**
	 * Returns at once after starting the write thread; only a missing file is reported to the
	 * caller. Calls that overlap run one after another on the pendingEntries lock.
	 */
	public void store() throws IOException {
		if (this.file == null) {
			throw new IOException("No file defined");
		}				
		new Thread(new Runnable() {
			@Override
			public void run() {
				// Holding the lock blocks addPassword and removePassword until the file is
				// written.
				synchronized(pendingEntries) { 
						
		    		logger.debug("Start storing " + pendingEntries.size() + " entries into keystore");
		    		Iterator<KeyStoreEntry> iter = pendingEntries.iterator();
		    		List<KeyStoreEntry> removeList = new ArrayList<KeyStoreEntry>();
		    		while (iter.hasNext()) {
			    		KeyStoreEntry entry = iter.next();
			    		char[] password = entry.password;
			    		String user = entry.user;
			    		String service = entry.service;
			    		String key = keyForUserService(user, service); 
			    		
			    		try {
			    			String pw = new String(password);
				            // The bytes come from the platform charset, which matches how
				            // getPassword decodes them.
				            SecretKey secretKey = new SecretKeySpec(pw.getBytes(), "JCEKS");
				            KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKey);
				            store.setEntry(key, skEntry, new KeyStore.PasswordProtection(masterPassword));
			    		} catch (KeyStoreException e) {
			    			logger.warn("Cannot create entry (User: " + user + ", service: "
			    					+ service + ") in KeyStore: " + e);
			    			// try a single reinit of the keystore and add the entry again
			    			try {
								if (!reinitDone) {
									reinitDone = true;
				    				reinitKeystore();
				    				String pw = new String(password);
						            SecretKey secretKey = new SecretKeySpec(pw.getBytes(), "JCEKS");
						            KeyStore.SecretKeyEntry skEntry = new KeyStore.SecretKeyEntry(secretKey);
						            store.setEntry(key, skEntry, new KeyStore.PasswordProtection(masterPassword));
								}
							} catch (Exception e2) {
								logger.error("Could not reinit keystore", e2);
							}
			    		} finally {
							// Every entry leaves the queue whether or not it was set, so a later
							// store() does not retry it, although the cache still returns it.
							removeList.add(entry);
			    		}
		    		}
		    		pendingEntries.removeAll(removeList);
					try {
						// now really store
						OutputStream os = new FileOutputStream(file);
						try {
							store(os);
						} finally {
							os.close();
						}
						logger.debug("Keychain stored");
					} catch (Exception e) {
						logger.error("Could not store keystore, reason: " + e);
					}
				}
			}
			
			
		}).start();
		}
	
	/**
	 * A queued password; two entries are equal when they share the owning Keychain, the service
	 * and the user.
	 */
	private class KeyStoreEntry {
		public KeyStoreEntry(String service, String user, char[] password) {
			this.service = service;
			this.user = user;
			this.password = password;
		}
		public String service;
		public String user;
		public char[] password;
		/**
		 * Including the outer instance keeps entries of different Keychain objects from ever
		 * comparing equal.
		 */
		private Keychain getOuterType() {
			return Keychain.this;
		}
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result
					+ ((service == null) ? 0 : service.hashCode());
			result = prime * result + ((user == null) ? 0 : user.hashCode());
			return result;
		}
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			KeyStoreEntry other = (KeyStoreEntry) obj;
			if (!getOuterType().equals(other.getOuterType()))
				return false;
			if (service == null) {
				if (other.service != null)
					return false;
			} else if (!service.equals(other.service))
				return false;
			if (user == null) {
				if (other.user != null)
					return false;
			} else if (!user.equals(other.user))
				return false;
			return true;
		}
		
	}

	/**
	 * Takes the master password from settings, keyed by file name. On an IOException it deletes
	 * the file and retries with an empty store, losing what was stored. If the retry also fails,
	 * it shows an internal-error warning and returns null.
	 */
	public static Keychain configureKeychain(File saveDir, String encryptedFileName) {
		Keychain result = null;
		char[] keyChainPassword = ILPBaseSettingsHelper.instance().keychainMasterPassword(encryptedFileName).toCharArray();
		File keychainFile = new File(saveDir, encryptedFileName);
		try {
			result = new Keychain(keyChainPassword, keychainFile);
		} catch (IOException e) {
			logger.warn("Could not write keychain for file: " + encryptedFileName, e);
			try {
				logger.info("Reinit of keyStore");
				keychainFile.delete();
				result = new Keychain(keyChainPassword, keychainFile);
			} catch (IOException e2) {
				logger.error("Could not reinit keychain for file: " + encryptedFileName, e2);
				ILPBaseRegistry.instance().getViewHelper().displayWarningCode("message.internalError");
			}
		}
		return result;
	}
}
