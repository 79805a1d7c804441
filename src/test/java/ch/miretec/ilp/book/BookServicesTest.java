package ch.miretec.ilp.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.miretec.ilp.base.op.AbstractBackgroundOperationManager;
import ch.miretec.ilp.book.au.ILPAuthorizationManager;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.pa.ILPMandantConfigParser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.search.ILPExtendedSearchManager;
import ch.miretec.ilp.book.search.ILPSearchItem;
import ch.miretec.ilp.book.search.ILPSearchItemAggregator;

/** Issue 5: the book services on input the test makes: catalog configs, an EPUB, the in-book search and the access check. */
@RunWith(RobolectricTestRunner.class)
public class BookServicesTest {

	private final ILPCourseManager courses = ILPCourseManager.instance();

	@Before
	public void start() throws Exception {
		BookFixture.start();
	}

	/** The encrypted environment, environment, mandant and course configs become the course, its issue and its e-book's definition. */
	@Test
	public void configsAreParsedIntoTheCatalog() throws Exception {
		BookFixture.parseConfigs(true);
		ILPCourseProduct product = courses.fetchCourseProductByCourseIdReference(BookFixture.COURSE_ID, BookFixture.COURSE_REF);
		assertEquals("Biologie", product.getEProduct().getTitle());
		assertTrue(product.isAvailableForFree());
		assertEquals("M1", product.getEProduct().getMandantConfig().getMandant().getMandantIdentifier());
		ILPIssueDef issue = courses.fetchIssueWithId_courseId_courseReference("BIO1", BookFixture.COURSE_ID, BookFixture.COURSE_REF);
		assertEquals("Band 1", issue.getTitle());
		ILPTopicDefinition definition = courses.fetchTopicDefinitionByFileReference("F_EPUB");
		assertEquals("FORMAT_EPUB2", definition.getTopicTypeDefinition().getFormat());
		assertEquals(issue.getPk(), definition.getTopicProduct().getIssueProduct().getIssue().getPk());
	}

	/** The EPUB's table of contents becomes topics in spine order, each with its chapter as resource, and the definition counts as loaded. */
	@Test
	public void epubIsImportedIntoTopicsAndResources() throws Exception {
		List<ILPTopic> topics = courses.fetchAllTopicsOfIssue(BookFixture.installBook(true));
		assertEquals(2, topics.size());
		assertEquals("Zellen", topics.get(0).getTitle());
		assertEquals("Pflanzen", topics.get(1).getTitle());
		assertEquals("c2.xhtml", topics.get(1).getResource().getHref());
		assertTrue(topics.get(1).getResource().getDataString().contains("<p>Blätter machen " + BookFixture.WORD));
		assertTrue(courses.fetchTopicDefinitionByFileReference("F_EPUB").getContentLoaded());
	}

	/** The in-book search, set up as the course search view sets it up, finds the word in the one topic holding it. */
	@Test
	public void searchFindsAWordOfTheBook() throws Exception {
		ILPIssueDef issue = BookFixture.installBook(true);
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
		search.searchWithText_issue(BookFixture.WORD.toLowerCase(), issue);
		assertTrue(finished.await(20, TimeUnit.SECONDS));
		assertEquals(1, search.getResults().size());
		assertEquals("Pflanzen", search.getResults().get(0).getTopic().getTitle());
	}

	/** Without a licence a topic is refused while its course is not free, and allowed once the catalog makes the course free. */
	@Test
	public void accessWithoutLicenceOnlyToAFreeCourse() throws Exception {
		ILPIssueDef issue = BookFixture.installBook(false);
		ILPAuthorizationManager authorization = ILPBookRegistry.instance().authorizationManager();
		assertFalse(authorization.canAccessTopic(courses.fetchAllTopicsOfIssue(issue).get(0)));
		BookFixture.parse(new ILPMandantConfigParser(), String.format(BookFixture.MANDANT_CONFIG, true));
		assertTrue(authorization.canAccessTopic(courses.fetchAllTopicsOfIssue(issue).get(0)));
	}
}
