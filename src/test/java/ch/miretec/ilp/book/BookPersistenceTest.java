package ch.miretec.ilp.book;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.joda.time.DateTime;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import ch.miretec.ilp.SampleApp;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPClassification.ClassificationType;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.view.ILPTabBarManager;

/** Courses, their tab order and notes stored in the database the app creates, and fetched again. */
@RunWith(RobolectricTestRunner.class)
public class BookPersistenceTest {

	@Rule
	public final SampleApp app = new SampleApp();

	private final ILPCourseManager courses = ILPCourseManager.instance();

	@Before
	public void start() throws Exception {
		app.startApp();
	}

	/** An imported course counts as loaded (its content states rebuilt as the installation ends); the tab bar's order selects it, a tab naming a missing course is skipped. */
	@Test
	public void importedCourseIsFetchedAsLoadedAndByTabOrder() throws Exception {
		app.importSample();
		List<ILPCourseDef> loaded = courses.fetchAllCoursesLoaded();
		assertEquals(1, loaded.size());
		assertEquals(SampleApp.COURSE_REF, loaded.get(0).getReference());

		ExtendedHashMap<String, String> tabs = new ExtendedHashMap<>();
		tabs.put("1", "XYZ$#$missing");
		tabs.put("2", SampleApp.COURSE_ID + "$#$" + SampleApp.COURSE_REF);
		ILPTabBarManager.storeTabBarOrderFromParameters(tabs);
		List<ILPCourseDef> tabbed = courses.fetchCoursesSelectedOrderedByTab();
		assertEquals(1, tabbed.size());
		assertEquals(Integer.valueOf(2), tabbed.get(0).getTabOrder());
	}

	/** A marker stored on a topic is found again by its key and type, and not on another topic. */
	@Test
	public void noteCreatedForTopicIsFoundAgain() throws Exception {
		List<ILPTopic> topics = courses.fetchAllTopicsOfIssue(app.importSample());
		ILPNote note = courses.createNoteForTopic_accessPath_type_key_contentType(topics.get(0), "r1", ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT, "k1", null, null);
		note.setText("clouds");
		ILPPersistenceManager.instance().getNoteDao().update(note);

		assertEquals("clouds", courses.fetchNoteFromTopic_key(topics.get(0), "k1").getText());
		assertEquals(1, courses.fetchAllNotesFromTopic_type(topics.get(0), ILPNote.NoteType.NOTE_TYPE_HIGHLIGHT).size());
		assertNull(courses.fetchNoteFromTopic_key(topics.get(1), "k1"));
	}

	/** A page's data of 1 MB or more (kept in a file) replaced by a smaller page is read back as the smaller page. */
	@Test
	public void pageDataReplacedBySmallerDataIsReadBack() throws Exception {
		ILPResource page = courses.fetchAllTopicsOfIssue(app.importSample()).get(0).getResource();
		page.setData(new byte[1024 * 1024]);
		page.setDataString("<p>Rain</p>");
		ILPPersistenceManager.instance().getResourceDao().update(page);
		ILPPersistenceManager.instance().getResourceDao().refresh(page);

		assertEquals("<p>Rain</p>".length(), page.getData().length);
		assertEquals("<p>Rain</p>", page.getDataString());
	}

	/** Two html pages of an issue with one identifier, the run that sorts last: one of them is deleted as a duplicate. */
	@Test
	public void duplicateOfTheLastPageIsCleanedUp() throws Exception {
		ILPIssueDef issue = app.importSample();
		for (int i = 0; i < 2; i++) {
			ILPResource page = new ILPResource();
			page.setIdentifier("chapter");
			page.setMediaType("text/html");
			page.setIssue(issue);
			ILPPersistenceManager.instance().getResourceDao().create(page);
		}
		courses.cleanDuplicateResources(issue);
		assertEquals(1, ILPPersistenceManager.instance().getResourceDao().queryForEq("ZIDENTIFIER", "chapter").size());
	}

	/** An identity provider linked to the second of two order systems: each side finds the other through the link, and only that one. */
	@Test
	public void orderSystemLinkedToIdentityProviderIsFoundFromBothSides() throws Exception {
		ILPIdentityProvider provider = new ILPIdentityProvider();
		provider.setIdentityProviderIdentifier("IDP-1");
		ILPPersistenceManager.instance().getIdentityProviderDao().create(provider);
		ILPOrderSystem other = new ILPOrderSystem(), shop = new ILPOrderSystem();
		other.setOrderSystemIdentifier("OS-1");
		shop.setOrderSystemIdentifier("OS-2");
		ILPPersistenceManager.instance().getOrderSystemDao().create(other);
		ILPPersistenceManager.instance().getOrderSystemDao().create(shop);
		provider.addOrderSystemObject(shop);

		assertEquals(1, provider.getOrderSystems().size());
		assertEquals("OS-2", provider.getOrderSystems().get(0).getOrderSystemIdentifier());
		assertEquals(1, shop.getIdentityProviders().size());
		assertEquals("IDP-1", shop.getIdentityProviders().get(0).getIdentityProviderIdentifier());
	}

	/** The issue's exercises fetched for the sample exercise's group: the exercise is among them. */
	@Test
	public void exerciseIsFetchedByItsGroup() throws Exception {
		ILPIssueDef issue = app.importSample();
		ILPExercise exercise = courses.fetchExercisesFromIssue(issue).get(0);

		assertEquals(List.of(exercise.getPk()), courses.fetchAllExercisesFromIssue_classificationType_classificationName_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter(
				issue, null, "", null, exercise.getExerciseGroup(), null, null).stream().map(ILPExercise::getPk).toList());
	}

	/** The sample exercise given two aspects: the course's exercise aspects, read in a later session, come sorted by name. */
	@Test
	public void exerciseClassificationsOfCoursesAreSortedByName() throws Exception {
		ILPIssueDef issue = app.importSample();
		ILPExercise exercise = courses.fetchExercisesFromIssue(issue).get(0);
		exercise.linkWithClassificationType_name(ClassificationType.CLASSIFICATION_TYPE_ASPECT, "Snow");
		exercise.linkWithClassificationType_name(ClassificationType.CLASSIFICATION_TYPE_ASPECT, "Rain");
		ILPPersistenceManager.instance().getClassificationDao().clearObjectCache(); // a later session: read from the database

		assertEquals(List.of("Rain", "Snow"), courses.fetchClassificationsOnExercisesOfType_courses_exerciseGroup(ClassificationType.CLASSIFICATION_TYPE_ASPECT, List.of(issue.getCourse()), null)
				.stream().map(ILPClassification::localizedName).toList());
	}

	/** The sample's first page given an aspect: the course's topic aspects in the course's language give it. */
	@Test
	public void topicClassificationOfCoursesIsFoundInTheirLanguage() throws Exception {
		ILPIssueDef issue = app.importSample();
		courses.fetchAllTopicsOfIssue(issue).get(0).linkWithClassificationType_name(ClassificationType.CLASSIFICATION_TYPE_ASPECT, "Rain");

		assertEquals(List.of("Rain"), courses.fetchClassificationsOnTopicsOfType_courses_languageCode(ClassificationType.CLASSIFICATION_TYPE_ASPECT, List.of(issue.getCourse()),
				issue.getCourse().getLanguageCode()).stream().map(ILPClassification::localizedName).toList());
	}

	/** A link on a user's answer in the issue is found by its own URL, not by another. */
	@Test
	public void answerLinkIsFoundByItsOwnUrlOnly() throws Exception {
		ILPIssueDef issue = app.importSample();
		ILPLink link = courses.createLink(ILPLink.LinkType.LINK_TYPE_IMAGE_LOCAL, "Sketch");
		link.setUrl("userData://sketch.png");
		link.setAnswer(courses.fetchOrCreateAnswerWithType_question(ILPAnswer.AnswerType.ANSWER_TYPE_USER, courses.fetchExercisesFromIssue(issue).get(0).getFirstQuestion()));
		ILPPersistenceManager.instance().getLinkDao().update(link);

		assertEquals(1, courses.fetchLinksOnUserTopicsWithURL_inIssue("userData://sketch.png", issue).size());
		assertEquals(0, courses.fetchLinksOnUserTopicsWithURL_inIssue("userData://other.png", issue).size());
	}

	/** A group dropped from one sharing transaction stays linked to another transaction that shares with it. */
	@Test
	public void groupDroppedFromOneTransactionStaysWithTheOther() throws Exception {
		ILPGroup group = group("G-1");
		ILPSharingTransaction kept = transaction("T-1"), changed = transaction("T-2");
		kept.addGroupObject(group);
		changed.addGroupObject(group);

		changed.setGroupObjects(new ArrayList<>());
		assertTrue(courses.fetchGroups_fromTransaction(changed).isEmpty());
		assertEquals(1, courses.fetchGroups_fromTransaction(kept).size());
	}

	/** A user's relations deleted by the user's subject: the user is no longer in its group, and the transaction shared with the user no longer names the user. */
	@Test
	public void userDeletedWithRelationsLeavesItsGroupAndSharingTransaction() throws Exception {
		ILPGroup group = group("G-1");
		ILPUser user = user("S-1");
		group.addUserObject(user);
		transaction("T-1").addUserObject(user);

		courses.deleteUserAndRelationsWithId("S-1");
		assertTrue(group.getUsers().isEmpty());
		assertEquals(0, ILPPersistenceManager.instance().getSharingTransactionUserDao().countOf());
	}

	private ILPGroup group(String id) throws Exception {
		ILPGroup group = new ILPGroup();
		group.setName("Class 1");
		group.setGroupID(id);
		group.setCreationDate(new DateTime());
		ILPPersistenceManager.instance().getGroupDao().create(group);
		return group;
	}

	private ILPUser user(String subject) throws Exception {
		ILPUser user = new ILPUser();
		user.setSubject(subject);
		user.setCreationDate(new DateTime());
		ILPPersistenceManager.instance().getUserDao().create(user);
		return user;
	}

	private ILPSharingTransaction transaction(String id) throws Exception {
		ILPSharingTransaction transaction = new ILPSharingTransaction();
		transaction.setTransactionID(id);
		transaction.setCreationDate(new DateTime());
		ILPPersistenceManager.instance().getSharingTransactionDao().create(transaction);
		return transaction;
	}
}
