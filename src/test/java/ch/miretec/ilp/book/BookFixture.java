package ch.miretec.ilp.book;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import static org.robolectric.Shadows.shadowOf;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

import com.sun.net.httpserver.HttpServer;

import android.app.Activity;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import ch.miretec.ilp.android.application.beook.BOSettingsHelper;
import ch.miretec.ilp.android.config.AndroidAppInitializer;
import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.gdata.AbstractXMLDOMParser;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.pa.ILPAbstractTopicDefinitionStrategy;
import ch.miretec.ilp.book.pa.ILPCourseConfigParser;
import ch.miretec.ilp.book.pa.ILPEnvironmentConfigParser;
import ch.miretec.ilp.book.pa.ILPEnvironmentParser;
import ch.miretec.ilp.book.pa.ILPMandantConfigParser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.vc.beook.BOViewControllerFactory;

/**
 * The one shared fixture of the book layer's tests: the app started as the activity starts it, a course's
 * configs parsed as ILPConfigurationManager parses them, and a small EPUB installed as ILPInstallationManager does.
 */
final class BookFixture {

	static final String COURSE_ID = "BIO", COURSE_REF = "bio-1", WORD = "Photosynthese";

	static final String ENVIRONMENT = "<environment fileReference='F_ENVIRONMENT_BEOOK' environmentConfigVersion='1' name='beook' filePath='e/env.xml'>"
		+ "<environmentConfigs><environmentConfig fileReference='F_ENVCONF' filePath='e/envconf.xml' version='1'/></environmentConfigs>"
		+ "<typeDefinitions><topicTypeDefinitions><topicTypeDefinition topicTypeDefinitionIdentifier='EPUB' format='FORMAT_EPUB2' unzip='true'"
		+ " encryptionType='NONE' appStorage='LOCAL'/></topicTypeDefinitions></typeDefinitions></environment>";
	static final String ENVIRONMENT_CONFIG = "<environmentConfig fileReference='F_ENVCONF' filePath='e/envconf.xml' environmentConfigVersion='1'>"
		+ "<mandants><mandant identifier='M1' name='Verlag' incognito='false'><mandantConfigs>"
		+ "<mandantConfig fileReference='F_MANDANT' filePath='m/mandant.xml' version='1' preload='false'/></mandantConfigs></mandant></mandants></environmentConfig>";
	static final String MANDANT_CONFIG = "<mandantConfig mandantId='M1' filePath='m/mandant.xml' fileReference='F_MANDANT' mandantConfigVersion='1'><courseProducts>"
		+ "<courseProduct courseId='BIO' courseReference='bio-1' productReference='P-BIO' availableForFree='%s' fileReference='F_COURSE' fileTimestamp='2024-01-01'>"
		+ "<title>Biologie</title><courseSeries courseId='BIO' title='Biologie' modelType='MODEL_TYPE_COURSE_BASED'/></courseProduct></courseProducts></mandantConfig>";
	static final String COURSE_CONFIG = "<courseConfig courseConfigVersion='1' filePath='c/course.xml'><courseProduct courseId='BIO' courseReference='bio-1'>"
		+ "<issueProducts><issueProduct issueId='BIO1' issueReference='bio-1-1' productReference='P-BIO1'><title>Band 1</title>"
		+ "<topicProducts><topicProduct productReference='P-BIO1-T' topicReference='T1'><topicDefinitions>"
		+ "<topicDefinition fileReference='F_EPUB' filePath='e/bio.epub' topicTypeDefinitionIdentifier='EPUB' version='1'/>"
		+ "</topicDefinitions></topicProduct></topicProducts></issueProduct></issueProducts></courseProduct></courseConfig>";

	/** Starts the app as AndroidV2BaseActivity does (registry, helpers, platform factory, profile, database) on a device with internet. */
	static void start() throws Exception {
		// one process, a new files dir per test: the start opens its database there, not the previous test's
		ILPPersistenceManager persistence = ILPPersistenceManager.instance();
		if (persistence.getConnectionSource() != null)
			persistence.getConnectionSource().closeQuietly();
		persistence.setConnectionSource(null);
		ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
		NetworkCapabilities internet = ShadowNetworkCapabilities.newInstance();
		shadowOf(internet).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
		shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), internet);
		Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		AndroidAppInitializer.instance().startApplication(activity, BOSettingsHelper.instance(), BOViewControllerFactory.class);
	}

	/** Writes the XML DES-encrypted with the catalog key, as the download does, and parses it as the configuration manager does. */
	static void parse(AbstractXMLDOMParser parser, String xml) throws Exception {
		File file = File.createTempFile("config", ".xml", new File(ILPBaseRegistry.instance().getWorkingDirectory()));
		try (FileOutputStream out = new FileOutputStream(file)) {
			ILPBaseSettingsHelper.instance().createCatalogEncrypter().encrypt(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)), out);
		}
		parser.setDesEncrypter(ILPBaseSettingsHelper.instance().createCatalogEncrypter());
		parser.readAndParse(file);
	}

	/** The configs of one course in the order the configuration manager fetches them. */
	static void parseConfigs(boolean free) throws Exception {
		parse(new ILPEnvironmentParser(), ENVIRONMENT);
		parse(new ILPEnvironmentConfigParser(), ENVIRONMENT_CONFIG);
		parse(new ILPMandantConfigParser(), String.format(MANDANT_CONFIG, free));
		parse(new ILPCourseConfigParser(ILPCourseManager.instance().fetchCourseProductByCourseIdReference(COURSE_ID, COURSE_REF).getEProduct().getMandantConfig()), COURSE_CONFIG);
	}

	/** A two-chapter EPUB 2, zipped in memory. */
	private static byte[] epub() throws Exception {
		String[][] files = {
			{ "mimetype", "application/epub+zip" },
			{ "META-INF/container.xml", "<container version='1.0' xmlns='urn:oasis:names:tc:opendocument:xmlns:container'><rootfiles>"
				+ "<rootfile full-path='OEBPS/content.opf' media-type='application/oebps-package+xml'/></rootfiles></container>" },
			{ "OEBPS/content.opf", "<package version='2.0' unique-identifier='id' xmlns='http://www.idpf.org/2007/opf' xmlns:dc='http://purl.org/dc/elements/1.1/'>"
				+ "<metadata><dc:identifier id='id'>bio-1-1</dc:identifier><dc:title>Band 1</dc:title></metadata><manifest>"
				+ "<item id='ncx' href='toc.ncx' media-type='application/x-dtbncx+xml'/>"
				+ "<item id='c1' href='c1.xhtml' media-type='application/xhtml+xml'/><item id='c2' href='c2.xhtml' media-type='application/xhtml+xml'/>"
				+ "</manifest><spine toc='ncx'><itemref idref='c1'/><itemref idref='c2'/></spine></package>" },
			{ "OEBPS/toc.ncx", "<ncx version='2005-1' xmlns='http://www.daisy.org/z3986/2005/ncx/'><navMap>"
				+ "<navPoint id='n1' playOrder='1'><navLabel><text>Zellen</text></navLabel><content src='c1.xhtml'/></navPoint>"
				+ "<navPoint id='n2' playOrder='2'><navLabel><text>Pflanzen</text></navLabel><content src='c2.xhtml'/></navPoint></navMap></ncx>" },
			{ "OEBPS/c1.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>Zellen</title></head><body><p>Jede Zelle hat eine Membran.</p></body></html>" },
			{ "OEBPS/c2.xhtml", "<html xmlns='http://www.w3.org/1999/xhtml'><head><title>Pflanzen</title></head><body><p>Blätter machen " + WORD + " mit Licht.</p></body></html>" } };
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String[] f : files) {
				zip.putNextEntry(new ZipEntry(f[0]));
				zip.write(f[1].getBytes(StandardCharsets.UTF_8));
			}
		}
		return bytes.toByteArray();
	}

	/** Parses the configs of a free or non-free course and installs its EPUB from a local HTTP server through the topic definition's strategy. */
	static ILPIssueDef installBook(boolean free) throws Exception {
		parseConfigs(free);
		byte[] epub = epub();
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", exchange -> {
			exchange.sendResponseHeaders(200, epub.length);
			exchange.getResponseBody().write(epub);
			exchange.close();
		});
		server.start();
		try {
			ILPTopicDefinition definition = ILPCourseManager.instance().fetchTopicDefinitionByFileReference("F_EPUB");
			ILPAbstractTopicDefinitionStrategy.createStrategyFrom(definition).process(new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/bio.epub"), null);
		} finally {
			server.stop(0);
		}
		return ILPCourseManager.instance().fetchIssueWithId_courseId_courseReference("BIO1", COURSE_ID, COURSE_REF);
	}
}
