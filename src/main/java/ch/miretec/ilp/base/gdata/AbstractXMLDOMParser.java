/*
 * Loads an XML file, DES-decrypts it when a decrypter is set, and hands the parsed document to a
 * subclass through handleDocument. readAndParse resolves the file against baseDir, fills the
 * shared xmlData buffer and calls processData. processData parses that buffer with the
 * LocalEntityResolver singleton, so it relies on xmlData being set and works only inside
 * readAndParse, which clears the buffer in its finally block. handleError and
 * handleError_messageCode record a failure in errorFlag and can show a warning by message code.
 */
package ch.miretec.ilp.base.gdata;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.fo.NSError;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.File;
import java.util.Locale;

/**
 * Important: think of using the Wrapper when parsing XML content
 */
public abstract class AbstractXMLDOMParser {
	private static ILogger logger = ILPLogManager.getLogger(AbstractXMLDOMParser.class);
	/**
	 * Set to true by handleError_messageCode; only setErrorFlag clears it again.
	 */
	private boolean errorFlag;
	protected File file;
	protected String baseDir;
	/**
	 * Holds the file content, already decrypted, only while readAndParse runs; processData reads
	 * it from here.
	 */
	protected NSMutableData xmlData;
	private DESEncrypter desEncrypter;

	public AbstractXMLDOMParser() {
	}

	public AbstractXMLDOMParser(DESEncrypter desEncrypter) {
		this.desEncrypter = desEncrypter;
	}

	/**
	 * Reads the file (relative to baseDir if set), decrypts it if needed and
	 * parses it.
	 * 
	 * @param file
	 *            The file to import
	 * @throws DataException
	 */
	public void readAndParse(File file) throws DataException {
		try {
			// The check uses baseDir's absolute path, so only a file whose path already starts
			// with that absolute path is used as given. For example, with baseDir "data", the file
			// "a.xml" becomes "data" + separator + "a.xml".
			if (baseDir != null && !file.getPath().startsWith(new File(baseDir).getAbsolutePath())) {
				this.file = new File(baseDir + File.separator + file);
			} else {
				this.file = file;
			}

			if (!this.file.exists()) {
				throw new DataException("File does not exist: " + this.file.getAbsolutePath());
			}

			xmlData = NSMutableData.dataWithContentsOfFile(this.file);
			if (xmlData == null) {
				throw new DataException("No data got from: " + this.file.getAbsolutePath());
			}
			// Decryption replaces the buffer before the content check below, so the check sees
			// plain text.
			if (desEncrypter != null) {
				xmlData = new NSMutableData(desEncrypter.decryptString(xmlData.getData()));
			}

			String dataString = xmlData.toString();
			// Content that is exactly the text "Unauthorized" counts as a failed fetch, not as
			// XML.
			if (dataString != null && !"Unauthorized".equals(dataString)) {
				processData();
			} else {
				logger.error(String.format("Could not fetch file %s due to unauthorized return code or file not found",
						this.file.getAbsolutePath()));
				throw new DataException("Unauthorized or missing content: " + this.file.getAbsolutePath());
			}
		} catch (Exception e) {
			// Every exception from the try block is logged and rethrown as "Parse error" with the
			// original as its cause. This includes the DataExceptions thrown above.
			logger.warn("Could not read and parse file: " + this.file.getName() + ", reason: ", e);
			throw new DataException("Parse error", e);
		} finally {
			// Clears the buffer after both success and failure, so no file content is kept between
			// calls.
			xmlData = null;
		}
	}

	/**
	 * Parse failures are rethrown as DataException. The parse trims the buffer text first (see
	 * initWithData_options_entityResolver).
	 */
	public void processData() throws DataException {
		try {
			LocalEntityResolver entityResolver = LocalEntityResolver.getInstance();
			GDataXMLDocument doc = GDataXMLDocument.initWithData_options_entityResolver(xmlData, 0, entityResolver);
			handleDocument(doc);
		} catch (GDataXMLException e) {
			Helper.logActionText_withException("Could not handleDocument when finished loading url connection", e);
			throw new DataException("Could not handleDocument when finished loading url connection", e);
		}
	}

	public abstract void handleDocument(GDataXMLDocument doc) throws DataException;

	public void handleError(NSError error) {
		handleError_messageCode(error, "message.parseError");
	}

	/**
	 * The debug log reads the file field, which readAndParse sets. A null messageCode still sets
	 * the flag and logs, but shows no warning.
	 */
	public void handleError_messageCode(NSError error, String messageCode) {
		if (ILPBaseRegistry.instance().isDebugMode()) {
			logger.debug(String.format(Locale.ENGLISH, "Parse error on URL: %s",
					StringHelper.removeURLParams(file.getAbsolutePath())));
		}
		setErrorFlag(true);
		Helper.logActionText_withError(messageCode, error);

		if (messageCode != null) {
			ILPBaseRegistry.instance().getViewHelper().displayWarningCode(messageCode);
		}
	}

	public boolean isErrorFlag() {
		return errorFlag;
	}

	public void setErrorFlag(boolean errorFlag) {
		this.errorFlag = errorFlag;
	}

	public void setDesEncrypter(DESEncrypter desEncrypter) {
		this.desEncrypter = desEncrypter;
	}
}
