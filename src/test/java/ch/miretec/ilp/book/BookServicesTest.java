package ch.miretec.ilp.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseTypeDefinition;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.pa.ILPAbstractExerciseDefinitionStrategy;
import ch.miretec.ilp.book.pa.ILPBasicDefinitionDumper;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.search.ILPExtendedSearchManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;
import ch.miretec.ilp.book.syn.ILPDummyProgressIndicator;

/** The book services on the stand-in's sample: catalog configs, the EPUB, the in-book search and the access check. */
@RunWith(RobolectricTestRunner.class)
public class BookServicesTest {

	@Rule
	public final SampleApp app = new SampleApp();

	private final ILPCourseManager courses = ILPCourseManager.instance();

	@Before
	public void start() throws Exception {
		app.startApp();
	}

	/** The stand-in's environment, environment, mandant and course configs become the course, its issue and its e-book's definition. */
	@Test
	public void configsAreParsedIntoTheCatalog() throws Exception {
		ILPIssueDef issue = app.importSample();
		ILPCourseProduct product = courses.fetchCourseProductByCourseIdReference(SampleApp.COURSE_ID, SampleApp.COURSE_REF);
		assertEquals("Sample Course", product.getEProduct().getTitle());
		assertTrue(product.isAvailableForFree());
		assertEquals("SAMPLE", product.getEProduct().getMandantConfig().getMandant().getMandantIdentifier());
		assertEquals("Sample Course, Part 1", issue.getTitle());
		ILPTopicDefinition definition = courses.fetchTopicDefinitionByFileReference(SampleApp.EPUB);
		assertEquals("FORMAT_EPUB2", definition.getTopicTypeDefinition().getFormat());
		assertEquals(issue.getPk(), definition.getTopicProduct().getIssueProduct().getIssue().getPk());
	}

	/** A new publisher of the environment config keeps its properties. */
	@Test
	public void newMandantKeepsItsProperties() throws Exception {
		Path environment = app.server.getStore().toPath().resolve("atma/basic/F_ENVCONFIG_SAMPLE/environmentConfig.xml");
		Files.writeString(environment, Files.readString(environment).replace("environmentConfigVersion=\"1\"", "environmentConfigVersion=\"2\"")
				.replace("</mandants>", "<mandant identifier=\"OTHER\" name=\"Other Publisher\" incognito=\"false\"><properties><property key=\"SHOP\" value=\"open\"/></properties></mandant></mandants>"));
		app.importSample();
		assertEquals("open", courses.fetchMandantByIdentifier("OTHER").propertyStringById_defaultValue("SHOP", null));
	}

	/** A course product of the mandant config without a course series still enters the catalog, course-based. */
	@Test
	public void productWithoutSeriesIsListed() throws Exception {
		Path mandant = app.server.getStore().toPath().resolve("atma/basic/F_MANDANTCONFIG_SAMPLE/mandantConfig.xml");
		String config = Files.readString(mandant);
		String product = config.substring(config.indexOf("<courseProduct "), config.indexOf("</courseProducts>"));
		Files.writeString(mandant, config.replace("mandantConfigVersion=\"1\"", "mandantConfigVersion=\"2\"").replace("</courseProducts>",
				product.replace("\"SAMPLE\"", "\"PLAIN\"").replace("P_COURSE_SAMPLE", "P_COURSE_PLAIN").replaceAll("<courseSeries[^>]*/>", "") + "</courseProducts>"));
		app.importSample();
		assertTrue(courses.fetchCourseProductByCourseIdReference("PLAIN", SampleApp.COURSE_REF).getCourseSeries().isCourseBased());
	}

	/** An exercise definition of the plain CSV format reads its rows into exercises. */
	@Test
	public void csvExercisesAreImported() throws Exception {
		app.importSample();
		ILPExerciseDefinition definition = courses.fetchExerciseDefinitionByFileReference(SampleApp.EXERCISES);
		ILPExerciseTypeDefinition type = definition.getExerciseTypeDefinition();
		type.setFormat("FORMAT_CSV");
		ILPPersistenceManager.instance().getExerciseTypeDefinitionDao().update(type);
		File csv = File.createTempFile("exercises", ".csv");
		Files.writeString(csv.toPath(), "SAMPLE,sample-course-1,SAMPLE01,,,X1,7,3,Melting ice,,<p>Watch the ice melt.</p>\n");
		ILPAbstractExerciseDefinitionStrategy.createStrategyFrom(definition).process(csv.toURI().toURL(), new ILPDummyProgressIndicator());
		assertEquals(2, courses.fetchAllExercisesOfExerciseDefinition(definition).size());
	}

	/** The definition dumper goes through the topics of the issue, by title. */
	@Test
	public void dumperGoesThroughTheTopicsOfTheIssue() throws Exception {
		ILPIssueDef issue = app.importSample();
		List<String> dumped = new ArrayList<>();
		new ILPBasicDefinitionDumper() {
			@Override
			public void dumpTopic(ILPTopic topic) {
				super.dumpTopic(topic);
				dumped.add(topic.getTitle());
			}
		}.dumpTopicsOfIssue(issue);
		assertEquals(3, dumped.size());
		assertEquals("1 Rain and snow", dumped.get(0));
	}

	/** The EPUB's table of contents becomes topics in spine order, each with its page as resource, and the definition counts as loaded; the exercise file becomes its exercise. */
	@Test
	public void epubAndExercisesAreImported() throws Exception {
		List<ILPTopic> topics = courses.fetchAllTopicsOfIssue(app.importSample());
		assertEquals(3, topics.size());
		assertEquals("1 Rain and snow", topics.get(0).getTitle());
		assertEquals("2 Glaciers and rivers", topics.get(1).getTitle());
		assertEquals("page2.xhtml", topics.get(1).getResource().getHref());
		assertTrue(topics.get(1).getResource().getDataString().contains("<p>A glacier is a large body of ice"));
		assertTrue(courses.fetchTopicDefinitionByFileReference(SampleApp.EPUB).getContentLoaded());
		assertEquals(1, courses.fetchAllExercisesOfExerciseDefinition(courses.fetchExerciseDefinitionByFileReference(SampleApp.EXERCISES)).size());
	}

	/** The in-book search, set up as the course search view sets it up, finds the word in the one topic holding it; a hit at the start of a topic's text shows whole in its snippet. */
	@Test
	public void searchFindsAWordOfTheBook() throws Exception {
		ILPIssueDef issue = app.importSample();
		ILPExtendedSearchManager search = new ILPExtendedSearchManager();
		search.setSearchTargetList(Arrays.asList(ILPSearchItem.SearchTarget.SearchTargetTopic));
		search.setSearchItemAggregator(new ILPSearchItemAggregator());
		CountDownLatch finished = new CountDownLatch(1);
		search.setDelegate(new AbstractBackgroundOperationManager.BackgroundOperationManager() {
			public <T> void backgroundOperationManagerDidUpdate(AbstractBackgroundOperationManager<T> sender) {
			}

			public <T> void backgroundOperationManagerDidFinish(AbstractBackgroundOperationManager<T> sender) {
				finished.countDown();
			}
		});
		search.searchWithText_issue("evaporates", issue);
		assertTrue(finished.await(20, TimeUnit.SECONDS));
		assertEquals(1, search.getResults().size());
		assertEquals("1 Rain and snow", search.getResults().get(0).getTopic().getTitle());
		search.clearResults();
		search.setSearchText("1");
		search.searchInEbook();
		assertTrue(search.getResults().get(0).getMatchingSentenceInPlainText().startsWith("1 Rain"));
	}

	/** The search in notes finds the word in the title of one note and in the text of the next. */
	@Test
	public void searchFindsAWordInTheTitleOfOneNoteAndTheTextOfAnother() throws Exception {
		ILPIssueDef issue = app.importSample();
		ILPTopic topic = courses.fetchAllTopicsOfIssue(issue).get(0);
		ILPNote titled = courses.createNoteForTopic_accessPath_type_key_contentType(topic, "/html/body/p[1]", ILPNote.NoteType.NOTE_TYPE_SIDENOTE, "1", null, ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
		titled.setTitle("Moraines");
		ILPPersistenceManager.instance().getNoteDao().update(titled);
		ILPNote written = courses.createNoteForTopic_accessPath_type_key_contentType(topic, "/html/body/p[2]", ILPNote.NoteType.NOTE_TYPE_SIDENOTE, "2", null, ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
		written.setTitle("Question");
		written.setText("Ask about moraines");
		ILPPersistenceManager.instance().getNoteDao().update(written);
		ILPExtendedSearchManager search = new ILPExtendedSearchManager();
		search.setSearchTargetList(Arrays.asList(ILPSearchItem.SearchTarget.SearchTargetNote));
		search.setSearchText("moraines");
		search.setIssue(issue);
		search.searchInEbook();
		assertEquals(2, search.getResults().size());
	}

	/** A highlight in the third colour, aqua in the old marker palette, gets its legacy colour, which the note export writes. */
	@Test
	public void aquaHighlightHasItsLegacyColour() throws Exception {
		ILPIssueDef issue = app.importSample();
		ILPNote note = courses.createNoteForTopic_accessPath_type_key_contentType(courses.fetchAllTopicsOfIssue(issue).get(0), "/html/body/p[1]", ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT, "1", null, ILPNote.ContentType.CONTENT_TYPE_PLAIN_TEXT);
		note.setAnnotationColor(ILPNote.AnnotationColor.ANNOTATION_COLOR_3);
		assertEquals("0.000,1.000,1.000,1.000", note.getColor());
	}

	/** Without a licence a topic of the free sample is allowed, and refused once the catalog makes the course not free. */
	@Test
	public void accessWithoutLicenceOnlyToAFreeCourse() throws Exception {
		ILPIssueDef issue = app.importSample();
		ILPAuthorizationManager authorization = ILPBookRegistry.instance().authorizationManager();
		assertTrue(authorization.canAccessTopic(courses.fetchAllTopicsOfIssue(issue).get(0)));
		ILPCourseProduct product = courses.fetchCourseProductByCourseIdReference(SampleApp.COURSE_ID, SampleApp.COURSE_REF);
		product.setAvailableForFree(false);
		ILPPersistenceManager.instance().getEProductDao().update(product.getEProduct());
		assertFalse(authorization.canAccessTopic(courses.fetchAllTopicsOfIssue(issue).get(0)));
	}
}
