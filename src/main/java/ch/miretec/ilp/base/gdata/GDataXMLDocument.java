/*
 * Builds a JDOM Document from a file, a URL, a string or an existing root element, and wraps the
 * root in a GDataXMLElement that the XPath helpers query. It can also write the document back to a
 * file. Reading and writing files use matching stream layers: DES encryption sits next to the file
 * bytes and gzip sits inside it, so a file written with given zipContent and desEncrypter settings
 * reads back with the same settings. Parse failures become GDataXMLException, with line and column
 * added from a SAXParseException cause. HTML strings can fall back to HTML2XMLParser, and JTidy
 * can turn HTML into XML text.
 */
package ch.miretec.ilp.base.gdata;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.InstallationConfig;
import ch.miretec.ilp.base.fo.NSMutableData;
import ch.miretec.ilp.base.he.ConnectionHelper;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.HTML2XMLParser;
import ch.miretec.ilp.base.he.ProxyConfigurator;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.io.StringWriter;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.jdom2.DocType;
import org.jdom2.Document;
import org.jdom2.Element;
import org.jdom2.JDOMException;
import org.jdom2.filter.ElementFilter;
import org.jdom2.input.SAXBuilder;
import org.jdom2.output.DOMOutputter;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.w3c.tidy.Tidy;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;

/**
 * Wrapper for XMLDockument. This might be unnecessary, since XMLDocuments are
 * just a string. Use as wrapper class for all xml related stuff. Do NOT use the
 * XML classes itself.
 */
public class GDataXMLDocument {
	private static ILogger logger = ILPLogManager.getLogger(GDataXMLDocument.class);

	private Document document;

	/**
	 * A cached wrapper of the document's root. setDocument does not refresh it, and setRootElement
	 * does not change the document.
	 */
	private GDataXMLElement rootElement;

	/**
	 * When true, file reads add a gzip layer and outputTo writes gzip. The URL constructor never
	 * sets it.
	 */
	private boolean zipContent;

	private DESEncrypter desEncrypter;

	/**
	 * @param file
	 * @throws GDataXMLException
	 */
	public GDataXMLDocument(File file) throws GDataXMLException {
		this(file, null);
	}

	/**
	 * @param file
	 * @param xmlReader
	 * @throws GDataXMLException
	 */
	public GDataXMLDocument(File file, EntityResolver xmlReader) throws GDataXMLException {
		this(file, xmlReader, false, null);
	}

	/**
	 * @param file
	 * @param xmlReader
	 * @param zipFormat
	 * @param desEncrypter
	 * @throws GDataXMLException
	 */
	public GDataXMLDocument(File file, EntityResolver xmlReader, boolean zipFormat, DESEncrypter desEncrypter)
			throws GDataXMLException {
		// These must be set before the stream is built, because isZipContent and getDesEncrypter
		// are read below.
		this.setZipContent(zipFormat);
		this.setDesEncrypter(desEncrypter);
		SAXBuilder builder = new SAXBuilder();
		if (xmlReader != null) {
			builder.setEntityResolver(xmlReader);
		}
		InputStream inputStream = null;
		try {
			// Layers go from the outside in: gzip, then decryption, then the file. So the file
			// holds encrypted gzip data, which is the layout outputTo writes.
			inputStream = new FileInputStream(file);
			if (getDesEncrypter() != null) {
				inputStream = getDesEncrypter().wrapInputStreamDecrypt(inputStream);
			}
			if (isZipContent()) {
				inputStream = new GZIPInputStream(inputStream);
			}
			// Decodes the bytes as UTF-8 before the parser sees them, so an encoding named in the
			// XML declaration is not used for decoding.
			InputStreamReader inputStreamReader = new InputStreamReader(inputStream, "UTF-8");
			setDocument(builder.build(new InputSource(inputStreamReader)));
			if (getDocument() != null) {
				rootElement = new GDataXMLElement(getDocument().getRootElement());
			}
		} catch (JDOMException e) {
			String message = formatJDOMException(e);
			throw new GDataXMLException("Invalid xml structure in file: " + file + ". Details: " + message, e);
		} catch (IOException e) {
			throw new GDataXMLException("Error reading file: " + file, e);
		} finally {
			// Closes the outermost stream, which is the last one assigned above.
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.warn("Could not close inputStream of: " + file);
				}
			}
		}

	}

	/**
	 * @param e
	 * @return
	 */
	private String formatJDOMException(JDOMException e) {
		String message = e.getLocalizedMessage();
		if (e.getCause() instanceof SAXParseException) {
			SAXParseException cause = (SAXParseException) e.getCause();
			message += ". Line " + cause.getLineNumber() + " Column " + cause.getColumnNumber() + " System ID: "
					+ cause.getSystemId();
		}
		return message;
	}

	/**
	 * XML from URL
	 * 
	 * @param url
	 * @param desEncrypter
	 * @throws GDataXMLException
	 */
	public GDataXMLDocument(URL url, DESEncrypter desEncrypter) throws GDataXMLException {
		// zipContent is not set in this constructor, so it stays false and the gzip branch below
		// is never taken here.
		this.desEncrypter = desEncrypter;
		SAXBuilder builder = new SAXBuilder();
		InputStream inputStream = null;
		try {
			URLConnection connection = url.openConnection();
			new ProxyConfigurator().setProxy(connection);
			ConnectionHelper.installHostnameVerifier(connection);

			// The "skipSSLValidation" installation setting defaults to false. Only when it is true
			// is the all-trust manager installed on the connection.
			if (InstallationConfig.instance().getBoolean("skipSSLValidation", false)) {
				ConnectionHelper.installAllTrustManager(connection);
			}

			inputStream = connection.getInputStream();
			if (getDesEncrypter() != null) {
				inputStream = getDesEncrypter().wrapInputStreamDecrypt(inputStream);
			}
			// Building from a byte stream lets the parser take the encoding from the content,
			// unlike the file constructor's fixed UTF-8 reader.
			setDocument(builder.build(isZipContent() ? new GZIPInputStream(inputStream) : inputStream));
			if (getDocument() != null) {
				rootElement = new GDataXMLElement(getDocument().getRootElement());
			}
		} catch (JDOMException e) {
			String message = formatJDOMException(e);
			throw new GDataXMLException(
					"Invalid xml structure in URL: " + StringHelper.removeURLParams(url) + ". Details: " + message, e);
		} catch (IOException e) {
			// Keeps only the message, with URL parameters removed. No cause is attached.
			throw new GDataXMLException(StringHelper.removeURLParams(e.getLocalizedMessage()));
		} finally {
			if (inputStream != null) {
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.warn("Could not close inputStream of: " + StringHelper.removeURLParams(url));
				}
			}
		}
	}

	/**
	 * XML string
	 * 
	 * @param xmlString
	 * @throws GDataXMLException
	 */
	public GDataXMLDocument(String xmlString) throws GDataXMLException {
		this(xmlString, null);
	}

	/**
	 * XML string
	 * 
	 * @param xmlString
	 * @param xmlReader
	 * @throws GDataXMLException
	 */
	public GDataXMLDocument(String xmlString, EntityResolver xmlReader) throws GDataXMLException {
		SAXBuilder builder = new SAXBuilder();
		builder.setEntityResolver(xmlReader);

		try {
			// The string is parsed as is, with no decryption or gzip layer.
			setDocument(builder.build(new StringReader(xmlString)));
			if (getDocument() != null) {
				rootElement = new GDataXMLElement(getDocument().getRootElement());
			}
		} catch (JDOMException e) {
			String message = formatJDOMException(e);
			throw new GDataXMLException("Invalid xml structure in xmlData. Details: " + message, e);
		} catch (IOException e) {
			throw new GDataXMLException("Error reading xmlData", e);
		}

	}

	/**
	 * Document with the given root element
	 * 
	 * @param rootElement
	 */
	public GDataXMLDocument(GDataXMLElement rootElement) {
		// JDOM's Document constructor rejects an element that already has a parent, so the element
		// must be detached first.
		setDocument(new Document(rootElement.getElement()));
		this.rootElement = rootElement;
	}

	/**
	 * @param file
	 * @return
	 */
	public static GDataXMLDocument initWithFile(File file) throws GDataXMLException {
		return new GDataXMLDocument(file);
	}

	/**
	 * @param file
	 * @param xmlReader
	 * @return
	 */
	public static GDataXMLDocument initWithFile(File file, EntityResolver xmlReader) throws GDataXMLException {
		return new GDataXMLDocument(file, xmlReader);
	}

	public static GDataXMLDocument initWithFile(File file, boolean isZipFormat, DESEncrypter desEncrypter)
			throws GDataXMLException {
		// Always uses the LocalEntityResolver singleton, unlike the overload that takes a
		// resolver.
		LocalEntityResolver xmlReader = LocalEntityResolver.getInstance();
		return new GDataXMLDocument(file, xmlReader, isZipFormat, desEncrypter);
	}

	/**
	 * @param file
	 * @return
	 */
	public static GDataXMLDocument initWithFile(File file, EntityResolver xmlReader, boolean isZipFormat,
			DESEncrypter cipher) throws GDataXMLException {
		return new GDataXMLDocument(file, xmlReader, isZipFormat, cipher);
	}

	/**
	 * @param url
	 * @return
	 */
	public static GDataXMLDocument initWithURL(URL url, DESEncrypter desEncrypter) throws GDataXMLException {
		return new GDataXMLDocument(url, desEncrypter);
	}

	/**
	 * @param xmlString
	 * @return
	 */
	public static GDataXMLDocument initWithString(String xmlString) throws GDataXMLException {
		return new GDataXMLDocument(xmlString);
	}

	/**
	 * @param xmlString
	 * @param xmlReader
	 * @return
	 */
	public static GDataXMLDocument initWithString(String xmlString, EntityResolver xmlReader) throws GDataXMLException {
		return new GDataXMLDocument(xmlString, xmlReader);
	}

	/**
	 * Tries to parse HTML as xml and fallback to jsoup on error.
	 */
	public static GDataXMLDocument initWithHtmlString(String xmlString, EntityResolver xmlReader)
			throws GDataXMLException, IOException {
		// Tries strict XML first. Only a GDataXMLException leads to the HTML2XMLParser conversion,
		// and an IOException from that conversion propagates.
		try {
			return new GDataXMLDocument(xmlString, xmlReader);
		} catch (GDataXMLException e) {
			logger.warn(
					"Could not parse HTML string as XML. Probably not valid XML. Calling jsoup and trying again. Reason: "
							+ e.getMessage());
			logger.info("jsoup parsing...");
			GDataXMLDocument xmLDocument = HTML2XMLParser.convertHtmlToXml(xmlString, false);
			logger.info("jsoup parsing finished.");
			return xmLDocument;
		}
	}

	/**
	 * 
	 * Makes the HTML valid xml so it can be parsed with a xml parser.
	 * 
	 * @param xmlString
	 * @return
	 * @throws IOException
	 */
	public static String parseStringWithTidy(String xmlString) throws IOException {
		return parseStringWithTidy(xmlString, false);
	}

	/**
	 * Makes the HTML valid xml so it can be parsed with a xml parser.
	 * 
	 * @param xmlString
	 * @param printBodyOnly
	 * @return
	 * @throws IOException
	 */
	public static String parseStringWithTidy(String xmlString, boolean printBodyOnly) throws IOException {
		Reader reader = new StringReader(xmlString);
		StringWriter writer = new StringWriter();

		Tidy tidy = new Tidy();
		// Tidy writes XML and forces output even when it finds errors. It uses UTF-8 in and out, a
		// wrap length of 0 so lines are not broken, and quiet mode. With printBodyOnly it writes
		// only the body content.
		tidy.setXmlOut(true);
		tidy.setForceOutput(true);
		tidy.setInputEncoding("UTF-8");
		tidy.setOutputEncoding("UTF-8");
		tidy.setWraplen(0);
		tidy.setQuiet(true);
		tidy.setPrintBodyOnly(printBodyOnly);

		logger.info("tidy parsing...");
		tidy.parse(reader, writer);
		logger.info("tidy parsing finished.");

		reader.close();
		return writer.getBuffer().toString();
	}

	public static GDataXMLDocument initWithRootElement(GDataXMLElement elem) {
		return new GDataXMLDocument(elem);
	}

	public GDataXMLElement getRootElement() {
		return rootElement;
	}

	public void setRootElement(GDataXMLElement root) {
		this.rootElement = root;
	}

	/**
	 * 
	 * @return Something was removed or not
	 */
	public boolean removeDoctype() {
		// Reads the document field directly. It returns false when there is no DOCTYPE to detach.
		DocType docType = document.getDocType();
		if (docType != null) {
			docType.detach();
			return true;
		} else {
			return false;
		}
	}

	public boolean outputTo(File file, boolean pretty) {
		return outputTo(file, pretty, false);
	}

	/**
	 * Writes the xml document the the given file.
	 * 
	 * @param file
	 * @return boolean: if could successfully be written or not
	 */
	@SuppressWarnings("resource")
	public boolean outputTo(File file, boolean pretty, boolean expandEmptyElements) {

		Format format = null;

		try {
			// Creates any missing parent directories. If that fails, nothing is written and false
			// is returned.
			FileUtils.forceMkdir(file.getParentFile());
		} catch (IOException e1) {
			logger.error(
					"Directory for " + StringHelper.removeURLParams(file.getAbsoluteFile().toString())
							+ " could not be created",
					e1);
			return false;
		}

		if (pretty) {
			format = Format.getPrettyFormat();
		} else {
			format = Format.getRawFormat();
		}

		// With true, an empty element is written as <a></a> instead of <a/>.
		format.setExpandEmptyElements(expandEmptyElements);
		XMLOutputter out = new XMLOutputter(format);
		OutputStream fileWriter = null;

		try {
			fileWriter = new FileOutputStream(file);
			// This wraps in the reverse of the read order: gzip compresses first and its output is
			// encrypted. That gives the layout the file constructor expects.
			if (getDesEncrypter() != null) {
				fileWriter = getDesEncrypter().wrapOutputStreamEncrypt(fileWriter);
			}
			if (isZipContent()) {
				fileWriter = new GZIPOutputStream(fileWriter);
			}
			out.output(getDocument(), fileWriter);
		} catch (FileNotFoundException ex) {
			logger.error("File " + StringHelper.removeURLParams(file.getAbsoluteFile().toString())
					+ " not found to write xml document", ex);
			return false;
		} catch (IOException e) {
			logger.error("Could not write to " + StringHelper.removeURLParams(file.getAbsoluteFile().toString())
					+ " to output xml document", e);
			return false;
		} finally {
			// Closing the outermost stream finishes the gzip trailer when zipping. A failing close
			// is only logged, and the method still returns true.
			if (fileWriter != null) {
				try {
					fileWriter.close();
				} catch (IOException e) {
					logger.warn("Could not close file: " + file, e);
				}
			}
		}
		return true;
	}

	/**
	 * @param name
	 * @param defaultValue
	 * @return
	 */
	public GDataXMLElement elementForName_defaultElement(String name, GDataXMLElement defaultValue) {
		// getContent with a filter checks only the document's direct children, so only the root
		// element can match. For example, "config" matches only when the root is named config.
		ElementFilter elementFilter = new ElementFilter(name);
		List<Element> elements = getDocument().getContent(elementFilter);
		if (!elements.isEmpty()) {
			return new GDataXMLElement(elements.get(0));
		}
		return defaultValue;
	}

	/**
	 * @param xmlData
	 * @param options
	 * @return
	 */
	public static GDataXMLDocument initWithData_options_entityResolver(NSMutableData xmlData, int options,
			EntityResolver xmlReader) throws GDataXMLException {
		// Trimming removes whitespace before the XML declaration, which a parser would otherwise
		// reject. The options argument is not read.
		return new GDataXMLDocument(xmlData.toString().trim(), xmlReader);
	}

	/**
	 * Delegates to the root element, and returns a new empty list when there is no root.
	 */
	public List<GDataXMLElement> nodesForXPath_namespaces(String path, Map<String, String> namespaces) {
		if (rootElement != null) {
			return rootElement.nodesForXPath(path, namespaces);
		} else {
			return new ArrayList<GDataXMLElement>();
		}
	}

	public List<GDataXMLElement> nodesForXPath(String path) {
		if (rootElement != null) {
			return rootElement.nodesForXPath(path);
		} else {
			return new ArrayList<GDataXMLElement>();
		}
	}

	public Document getDocument() {
		return document;
	}

	public void setDocument(Document document) {
		this.document = document;
	}

	/**
	 * @return the document as a W3C DOM document
	 * @throws JDOMException
	 */
	public org.w3c.dom.Document asDocument() throws JDOMException {
		// Converts the JDOM document into a W3C DOM Document with JDOM's DOMOutputter.
		DOMOutputter domOutputter = new DOMOutputter();
		return domOutputter.output(getDocument());
	}

	public boolean isZipContent() {
		return zipContent;
	}

	public void setZipContent(boolean zipContent) {
		this.zipContent = zipContent;
	}

	public DESEncrypter getDesEncrypter() {
		return desEncrypter;
	}

	public void setDesEncrypter(DESEncrypter desEncrypter) {
		this.desEncrypter = desEncrypter;
	}
}
