package ch.miretec.ilp.base.gdata;

import java.io.File;
import java.io.StringReader;
import java.net.URI;

import org.apache.commons.lang3.text.translate.EntityArrays;
import org.xml.sax.EntityResolver;
import org.xml.sax.InputSource;

/**
 * Resolves external entities without the network: a system id naming an existing local file is
 * read as usual; any other (the XHTML DTDs of e-book pages, for example) is answered with a local
 * DTD that declares the HTML 4 named character entities (&amp;nbsp;, &amp;auml;, &amp;mdash;, ...).
 */
public class LocalEntityResolver implements EntityResolver {

	private static final LocalEntityResolver instance = new LocalEntityResolver();

	private static String htmlEntitiesDTD;

	public static LocalEntityResolver getInstance() {
		return instance;
	}

	@Override
	public InputSource resolveEntity(String publicId, String systemId) {
		if (isLocalFile(systemId)) {
			return null;
		}
		InputSource source = new InputSource(new StringReader(getHtmlEntitiesDTD()));
		source.setPublicId(publicId);
		source.setSystemId(systemId);
		return source;
	}

	private static boolean isLocalFile(String systemId) {
		try {
			return systemId != null && systemId.startsWith("file:") && new File(new URI(systemId)).isFile();
		} catch (Exception e) {
			return false;
		}
	}

	private static synchronized String getHtmlEntitiesDTD() {
		if (htmlEntitiesDTD == null) {
			StringBuilder dtd = new StringBuilder(8000);
			for (String[][] entities : new String[][][] { EntityArrays.ISO8859_1_ESCAPE(), EntityArrays.HTML40_EXTENDED_ESCAPE() }) {
				for (String[] entity : entities) {
					// entity[0] is the character, entity[1] its reference, e.g. "&nbsp;"
					String name = entity[1].substring(1, entity[1].length() - 1);
					dtd.append("<!ENTITY ").append(name).append(" \"&#").append(entity[0].codePointAt(0)).append(";\">\n");
				}
			}
			htmlEntitiesDTD = dtd.toString();
		}
		return htmlEntitiesDTD;
	}
}
