/*
 * Reads encrypted XML sharing files and turns them into stored groups, users, sharing
 * transactions, notes, topics, answers, scenario specifications and permission products. Each
 * loader picks a decrypter by file kind: the global sharing decrypter for invitations and invitee
 * files, the cloud decrypter for group information files, and the group's own decrypter for
 * transaction files. The note, topic, answer and permission imports hold the connection source's
 * lock and run inside one database transaction. Each of them first resolves or creates the sharing
 * transaction from the root element, then walks its courses and issues, and links every imported
 * item to an ILPSharing record. The user and group lookups reuse existing rows before creating new
 * ones, so importing the same file twice updates records rather than duplicating them.
 */
package ch.miretec.ilp.book.sh;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.cl.ILPSharingRemotePathHelper;
import ch.miretec.ilp.book.cl.ILPSharingService;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.co.ILPInitializer;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.mo.SharingModel;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.book.syn.ex.ILPPermissionSharingMisconfigurationException;
import ch.miretec.ilp.book.syn.im.ILPAbstractModelImporter;
import ch.miretec.ilp.book.syn.im.ILPAnswerImporter;
import ch.miretec.ilp.book.syn.im.ILPNoteImporter;
import ch.miretec.ilp.book.syn.im.ILPPermissionProductImporter;
import ch.miretec.ilp.book.syn.im.ILPPermissionSharingPermissionException;
import ch.miretec.ilp.book.syn.im.ILPScenarioImporter;
import ch.miretec.ilp.book.syn.im.ILPUserTopicImporter;

import com.j256.ormlite.misc.TransactionManager;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.sql.SQLException;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.zip.GZIPInputStream;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Builds on the inherited document loader and model-import helpers; a single logger is shared by
 * every method and by the anonymous callables below.
 */
public class ILPSharingFileReader extends ILPAbstractModelImporter
{
	public ILPSharingFileReader()
	{
	}

	/**
	 * Entry point for invitee files. It hands the downloaded files straight to the worker below
	 * and returns the users it resolves, in file order.
	 */
	List<ILPUser> inviteesForGroup(List<File> downloadedFiles)
	{
		return inviteesForGroup_requestedAfter(downloadedFiles);
	}

	/**
	 * Decrypts each file with the global sharing decrypter. A file that does not load is skipped,
	 * and so is a member that resolves to null. An empty input list gives an empty result. Each
	 * user comes from userFromXMLElement, so an invitee already in the database is reused, and may
	 * be corrected, instead of being created again.
	 */
	private List<ILPUser> inviteesForGroup_requestedAfter(List<File> requestedFiles)
	{
		List<ILPUser> invitees = new ArrayList<ILPUser>();

		for (File file : requestedFiles)
		{
			// The decrypter is fetched anew for every file instead of once before the loop.
			DESEncrypter desEncrypter = ILPBookSettingsHelper.instance().globalSharingDESEncrypter();
			GDataXMLDocument doc = super.loadDocumentFromPath(file.getAbsolutePath(), desEncrypter);

			if (doc == null)
			{
				continue;
			}

			GDataXMLElement rootElement = doc.getRootElement();
			List<GDataXMLElement> members = rootElement.elementsForName("member");
			// Only the first member element of a file describes the invitee; any further member
			// elements in the same file are not read.
			GDataXMLElement memberElement = members.get(0);

			ILPUser user = userFromXMLElement(memberElement);

			if (user != null)
			{
				invitees.add(user);
			}
		}

		return invitees;
	}

	/**
	 * Decrypts a group information file with the cloud decrypter and returns null if it cannot be
	 * loaded. The admin and the courses are read as children of the group element. The group is
	 * marked joined, its admin and granted courses are set, and the current user is added as a
	 * member unless it is the admin. The group is then saved with createOrUpdate. Persistence
	 * errors are only logged, so the returned group may not be stored.
	 */
	ILPGroup groupFromGroupInformationFile(String groupInvitationURL)
	{
		DESEncrypter desEncrypter = ILPBookSettingsHelper.instance().cloudDESEncrypter();

		GDataXMLDocument doc = super.loadDocumentFromPath(groupInvitationURL, desEncrypter);

		if (doc == null)
		{
			return null;
		}

		GDataXMLElement rootElement = doc.getRootElement();
		GDataXMLElement groupElement = rootElement.elementForName_defaultElement("group", null);
		GDataXMLElement adminElement = groupElement.elementForName_defaultElement("admin", null);
		GDataXMLElement coursesElement = groupElement.elementForName_defaultElement("courses", null);

		ILPUser admin = userFromXMLElement(adminElement);
		// groupFromXMLElement has already applied the adminState and memberState attributes. The
		// next statement overrides the member state regardless of the attribute.
		ILPGroup group = groupFromXMLElement(groupElement);

		/*
		 * Set group member state to joined
		 */
		group.setGroupMemberState(ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED);

		// A missing or unknown adminState attribute becomes UNKNOWN in groupFromXMLElement, and it
		// is promoted to OPEN here. Any explicit state from the file is kept.
		if (group.getGroupAdminState() == ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_UNKNOWN)
		{
			group.setGroupAdminState(ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_OPEN);
		}

		// Resolving the courses may reconfigure the app for a mandant when a course is not found
		// locally. Courses that still cannot be found are left out of the list.
		List<ILPCourseDef> requiredCourses = getCoursesFromElement(coursesElement);

		/*
		 * Set group and admin reference
		 */
		group.setAdmin(admin);
		ILPUser currentUser = ILPBookRegistry.instance().getCurrentUser();
		// The admin is not added as a member of their own group. A failure to add the current user
		// is logged and the import continues.
		if (!admin.equals(currentUser))
		{
			try
			{
				group.addUserObject(currentUser);
			}
			catch (Exception exception)
			{
				logger.error("Could not add user to group, reason: " + exception);
			}
		}

		// Replaces the granted courses with those resolved from this file, so courses that are
		// unknown locally are not granted.
		group.setGrantedCourses(requiredCourses);

		try
		{
			ILPPersistenceManager.instance().getGroupDao().createOrUpdate(group);
		}
		catch (SQLException exception)
		{
			logger.error("Could not create or update group " + group + ", reason: " + exception);
		}

		logger.info("Successfully imported group: " + group);

		return group;
	}

	/**
	 * Turns each course element under sharedItems/courses into a CourseElementInTransaction that
	 * holds its issue elements and two flags. First it merges the granted courses of all groups
	 * into one list without duplicates. Example: group A grants {C1} and group B grants {C1, C2},
	 * and the file lists C1 and C3. With both booleans false, C1 passes and C3 gets missingAccept.
	 * With addNotGrantedCoursesToGroup true and C3 present locally, C3 is granted to A and B and
	 * is not flagged.
	 */
	private List<CourseElementInTransaction> allIssueElementsInTransactionElement_withGroups(GDataXMLElement transactionElement, List<ILPGroup> groups, boolean forceImport, boolean addNotGrantedCoursesToGroup)
	{
		List<CourseElementInTransaction> courseElements = new ArrayList<ILPSharingFileReader.CourseElementInTransaction>();

		List<ILPCourseDef> grantedCourses = new ArrayList<ILPCourseDef>();

		for (ILPGroup group : groups)
		{
			for (ILPCourseDef course : group.getGrantedCourses())
			{
				// Duplicates are detected with ILPCourseDef.equals, so a course granted by several
				// groups appears once.
				if (!grantedCourses.contains(course))
				{
					grantedCourses.add(course);
				}
			}
		}

		GDataXMLElement sharedItemsElement = transactionElement.elementForName_defaultElement("sharedItems", null);
		GDataXMLElement coursesElement = sharedItemsElement.elementForName_defaultElement("courses", null);
		List<GDataXMLElement> courseElement = coursesElement.elementsForName("course");

		for (GDataXMLElement courseElementInTransaction : courseElement)
		{
			String courseId = courseElementInTransaction.attributeForName_defaultValue("courseId", null);
			String reference = courseElementInTransaction.attributeForName_defaultValue("courseReference", null);
			// mandantId is only used in the log message below; the constructor used here does not
			// store it, so it stays null on the result.
			String mandantId = courseElementInTransaction.attributeForName_defaultValue("mandantId", null);

			List<GDataXMLElement> issueElements = new ArrayList<GDataXMLElement>();
			GDataXMLElement issuesElement = courseElementInTransaction.elementForName_defaultElement("issues", null);
			List<GDataXMLElement> issues = issuesElement.elementsForName("issue");
			for (GDataXMLElement issueInTransaction : issues)
			{
				issueElements.add(issueInTransaction);
			}

			CourseElementInTransaction courseElementInTransactionObj = new CourseElementInTransaction(courseId, reference, issueElements);

			ILPCourseDef course = null;
			try
			{
				// A failed fetch is only logged and leaves course null. The flag checks below
				// still run on that null value.
				course = ILPCourseManager.instance().fetchCourseWithId_reference(courseId, reference);
			}
			catch (PersistenceException exception)
			{
				logger.warn("Could not fetch course with id " + courseId + " and reference " + reference + ", reason: " + exception);
			}

			// missingCourses is set when the helper reports that the course, as fetched (possibly
			// null), has no topics or exercises loaded. updateTransactionState later turns this
			// into the MISSING_COURSE state.
			if (!ILPBookHelper.hasCourseTopicsOrExercisesLoaded(course))
			{
				logger.warn("Course with id: " + courseId + ", and reference: " + reference + ", in mandant " + mandantId + " is not granted, reason: Missing course");
				courseElementInTransactionObj.missingCourses = true;
			}

			// The shared list is extended first, so a later course element for the same course in
			// this transaction is not granted a second time.
			if (addNotGrantedCoursesToGroup && (course != null) && !grantedCourses.contains(course))
			{
				logger.info("Course " + course + " is not yet granted, add to granted courses");
				grantedCourses.add(course);

				for (ILPGroup group : groups)
				{
					try
					{
						// Each group's own list is extended, set back and saved separately. A
						// failure for one group is logged, and the remaining groups are still
						// updated.
						List<ILPCourseDef> groupGrantedCourses = group.getGrantedCourses();
						groupGrantedCourses.add(course);
						group.setGrantedCourses(groupGrantedCourses);

						ILPPersistenceManager.instance().getGroupDao().update(group);
						logger.info("Add course " + course + " to granted courses of group " + group);
					}
					catch (Exception exception)
					{
						logger.error("Could not update granted courses of group " + group + " with course " + course);
					}
				}
			}

			// A course that is still not granted is flagged unless forceImport is set. The import
			// loops then skip its issues, and updateTransactionState may mark the transaction as
			// missing accept.
			if (!grantedCourses.contains(course) && (!forceImport))
			{
				courseElementInTransactionObj.missingAccept = true;
			}

			courseElements.add(courseElementInTransactionObj);
		}

		return courseElements;
	}

	/**
	 * Holds one course reference from a transaction or invitation file, its issue elements, and
	 * two flags read by the import loops. It is a non-static inner class, so every instance is
	 * tied to an enclosing reader.
	 */
	public class CourseElementInTransaction
	{
		/**
		 * Set when the course is not loaded locally; updateTransactionState maps it to
		 * MISSING_COURSE.
		 */
		protected boolean missingCourses = false;
		/**
		 * Set when no group grants the course and the import was not forced; the import loops skip
		 * the course's issues when it is true.
		 */
		protected boolean missingAccept = false;

		private String courseId;
		private String courseRef;
		/**
		 * Starts as an empty list, so getIssueElements returns an empty list rather than null when
		 * null issues are passed or the three-argument constructor is used.
		 */
		private List<GDataXMLElement> issues = new ArrayList<GDataXMLElement>();
		private String mandantId;

		/**
		 * mandantId stays null with this constructor, which matters for equality because equals
		 * compares it.
		 */
		public CourseElementInTransaction(String courseId, String courseRef, List<GDataXMLElement> issues)
		{
			this.courseId = courseId;
			this.courseRef = courseRef;
			if (issues != null)
			{
				this.issues = issues;
			}
		}

		/**
		 * Used for invitation files that list required courses without issues, so the issue list
		 * stays the empty default.
		 */
		public CourseElementInTransaction(String courseId, String courseRef, String mandantId)
		{
			this.courseId = courseId;
			this.courseRef = courseRef;
			this.mandantId = mandantId;
		}

		public String getCourseId()
		{
			return this.courseId;
		}

		public String getCourseRef()
		{
			return this.courseRef;
		}

		/**
		 * Returns the internal list itself, so changes a caller makes to it change this object.
		 */
		public List<GDataXMLElement> getIssueElements()
		{
			return this.issues;
		}

		public String getMandantId()
		{
			return this.mandantId;
		}

	    /**
	     * Combines only courseId, courseRef and mandantId, matching equals; issues and flags are
	     * ignored. A null field adds 0, so with all three null the result is ((31·1)·31)·31 =
	     * 29791.
	     */
	    @Override
		public int hashCode()
		{
			final int prime = 31;
			int result = 1;
			result = (prime * result) + ((this.courseId == null) ? 0 : this.courseId.hashCode());
			result = (prime * result) + ((this.courseRef == null) ? 0 : this.courseRef.hashCode());
			result = (prime * result) + ((this.mandantId == null) ? 0 : this.mandantId.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj)
		{
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			// Compares exact runtime classes, so an instance of a subclass is never equal to an
			// instance of this class.
			if (this.getClass() != obj.getClass())
				return false;
			CourseElementInTransaction other = (CourseElementInTransaction) obj;
			if (this.courseId == null)
			{
				if (other.courseId != null)
					return false;
			}
			else if (!this.courseId.equals(other.courseId))
				return false;
			if (this.courseRef == null)
			{
				if (other.courseRef != null)
					return false;
			}
			else if (!this.courseRef.equals(other.courseRef))
				return false;
			if (this.mandantId == null)
			{
				if (other.mandantId != null)
					return false;
			}
			else if (!this.mandantId.equals(other.mandantId))
				return false;
			return true;
		}
	}

	/**
	 * The transaction element is simply the document root; its name is not checked.
	 */
	private GDataXMLElement transactionElementFromTransactionFile(GDataXMLDocument document)
	{
		GDataXMLElement transactionElement = document.getRootElement();

		return transactionElement;
	}

	/**
	 * Builds the local transaction record from the root attributes. It looks up the group by
	 * groupId and reuses the transaction with the same ID, or creates and stores a new one. It
	 * then overwrites the title, text, ID and creation date, links the group, and makes the group
	 * admin the owner. Errors are logged, and the transaction object is returned even if saving
	 * failed.
	 */
	private ILPSharingTransaction transactionFromTransactionElement(GDataXMLElement transactionElement)
	{
		ILPCourseManager courseManager = ILPCourseManager.instance();
		String transactionTitle = transactionElement.attributeForName_defaultValue("title", "");
		// The text is taken as the XML content of the text child element, not as plain text.
		String transactionText = transactionElement.elementForName_defaultElement("text", null)
				.asContentXMLText();
		String transactionId = transactionElement.attributeForName_defaultValue("transactionId", "");
		String groupId = transactionElement.attributeForName_defaultValue("groupId", "");
		// A missing creationDate attribute defaults to the current time.
		Date creationDate = transactionElement.attributeDateForName_defaultValue("creationDate", new Date());

		ILPGroup importGroup = null;

		try
		{
			importGroup = courseManager.fetchGroupById(groupId);
			if (importGroup == null)
			{
				logger.warn("No group found with groupId: " + groupId);
			}
		}
		catch (PersistenceException exception)
		{
			logger.error("Could not fetch group with id " + groupId + ", reason: " + exception);
		}

		// Looking up by ID first means that re-importing the same transaction updates the existing
		// record instead of creating a second one.
		ILPSharingTransaction transaction = courseManager.fetchTransactionWithId(transactionId);

		if (transaction == null)
		{
			logger.info("Sharing transactions with id " + transactionId + " doesn't exist, try to create a new one");
			transaction = new ILPSharingTransaction();
			transaction.setTransactionID(transactionId);
			// The date is set here so the new row can be created; it is set again below together
			// with the other fields.
			transaction.setCreationDate(new DateTime(creationDate.getTime()));
			try
			{
				ILPPersistenceManager.instance().getSharingTransactionDao().create(transaction);
				logger.info("Created transaction " + transactionId + " successfully.");
			}
			catch (Exception exception)
			{
				logger.error("Could not create sharing transaction with id " + transactionId + ", reason: " + exception);
			}
		}

		ILPUser importUser = null;

		try
		{
			transaction.setTitle(transactionTitle);
			transaction.setText(transactionText);
			transaction.setTransactionID(transactionId);
			transaction.setCreationDate(new DateTime(creationDate.getTime()));
			if (importGroup != null)
			{
				transaction.addGroupObject(importGroup);

				importUser = importGroup.getAdmin();

				transaction.setOwner(importUser);
			}

			// Example: when the current user's cloud ID equals the group admin's, the transaction
			// becomes SENT, which later makes every imported item SENT. Otherwise, including when
			// no group was found, it becomes IMPORTED.
			if ((importUser != null) && (ILPBookRegistry.instance().getCurrentUser().getCloudID().equals(importUser.getCloudID())))
			{
				transaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT);
			}
			else
			{
				transaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_IMPORTED);
			}

			// This state is only a starting value; updateTransactionState may still change it to
			// missing accept or missing course for each course.
			ILPPersistenceManager.instance().getSharingTransactionDao().update(transaction);
		}
		catch (Exception exception)
		{
			logger.error("Could not update transaction with id " + transactionId + ", reason: " + exception);
		}

		return transaction;
	}

	/**
	 * Imports the notes of a transaction file decrypted with the group's key. The importer parses
	 * the file header before the database transaction starts. Inside the transaction, each note
	 * under issue/notes/note is created, linked to a sharing record, and saved again.
	 */
	void importNotesFromSharedNotesFile(String notesPath, final ILPGroup group, final boolean forceImportMissingAccept, final boolean addNotGrantedCoursesToGroup)
	{
		final GDataXMLDocument doc = loadDecryptedDocumnetFromPath(notesPath, group);
		final ILPNoteImporter noteImporter = new ILPNoteImporter();

		noteImporter.parseHeaderFromDocument(doc);

		try
		{
			// Locking the connection source serialises this import with other code that locks the
			// same object. callInTransaction commits when the callable returns and rolls back when
			// it throws.
			synchronized (ILPPersistenceManager.instance().getConnectionSource())
			{
				TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>()
				{
					public Void call() throws Exception
					{
						// The transaction record must be resolved first, because the course checks
						// use the groups linked to it.
						GDataXMLElement transactionElement = transactionElementFromTransactionFile(doc);
						ILPSharingTransaction transaction = transactionFromTransactionElement(transactionElement);

						try
						{
							// Because this try catches every exception, the callable returns
							// normally. Whatever was written before a failure is therefore
							// committed rather than rolled back.
							List<CourseElementInTransaction> courseElementInTransactions = ILPSharingFileReader.this.allIssueElementsInTransactionElement_withGroups(transactionElement, transaction.getGroups(), forceImportMissingAccept, addNotGrantedCoursesToGroup);

							for (CourseElementInTransaction courseElementInTransaction : courseElementInTransactions)
							{
								// The state is updated before the skip, so a course that is
								// skipped still marks the transaction.
								ILPSharingFileReader.this.updateTransactionState(transaction, courseElementInTransaction);

								if (courseElementInTransaction.missingAccept)
								{
									logger.info("missing accept - skip courseElement");
									continue;
								}

								String courseId = courseElementInTransaction.getCourseId();
								String courseRef = courseElementInTransaction.getCourseRef();

								for (GDataXMLElement issueElement : courseElementInTransaction.getIssueElements())
								{
									ILPIssueDef issue = ILPSharingFileReader.this.getIssueFromIssueElement(issueElement, courseId, courseRef);

									if (issue == null)
									{
										logger.error("Could not import shared notes due to issue not found: " + issueElement);
										continue;
									}

									// An issue element may hold several notes containers; every
									// note in each of them is imported.
									List<GDataXMLElement> notesElements = issueElement.elementsForName("notes");

									for (Iterator<GDataXMLElement> notesElementsIterator = notesElements.iterator(); notesElementsIterator.hasNext();)
									{
										GDataXMLElement notesElement = notesElementsIterator.next();

										List<GDataXMLElement> noteElements = notesElement.elementsForName("note");

										for (Iterator<GDataXMLElement> notesElementIterator = noteElements.iterator(); notesElementIterator.hasNext();)
										{
											GDataXMLElement noteElement = notesElementIterator.next();

											try
											{
												// A null note is skipped without a sharing record. A
												// failure for one note is logged, and the remaining
												// notes continue.
												ILPNote note = noteImporter.createNoteFromNoteElement(noteElement, issue, null);

												if (note == null)
												{
													continue;
												}

												// The sharing record sets the note's sharing type,
												// so the note update that follows is what persists
												// that type.
												createSharingFromSharingElement(issue, transaction, noteElement, note);
												ILPPersistenceManager.instance().getNoteDao().update(note);
												logger.info("Imported note " + note + " in issue " + issue.getTitle());
											}
											catch (Exception exception)
											{
												logger.warn("Could not import shared noteElement: " + noteElement, exception);
											}
										}
									}
								}
							}
						}
						catch (Exception exception)
						{
							logger.error("Could not import shared notes in transaction: " + transaction.getTransactionID() + ", reason: " + exception);
						}
						return null;
					}
				});
			}
		}
		catch (Exception exception)
		{
			// Catches failures of the lock or transaction setup, as well as exceptions thrown out
			// of the callable after the rollback, and logs them.
			String message = ExceptionFormatter.formatMultiLine("Could not import shared notes at path " + notesPath + ": " + exception.getMessage(), exception);
			logger.error(message);
		}
	}

	/**
	 * Checks whether the requirements of all files of a transaction are installed. Scenario files are not checked.
	 *
	 * @param transaction
	 * @param group
	 * @return True if the transaction has no files or the requirements of every downloaded transaction file are installed, false otherwise.
	 */
	public boolean areRequirementsInstalledForTransaction(ILPSharingTransaction transaction, ILPGroup group)
	{
		// The remote folder is built from the admin's cloud ID, the group ID and the transaction
		// ID.
		String remoteFolder = ILPSharingRemotePathHelper.getTransactionDirectoryForAdminId_groupId_transactionId(group.getAdmin().getCloudID(), group.getGroupID(), transaction.getTransactionID());

		List<String> transactionsPaths = ILPSharingService.instance().listFilesInFolder_recursive(remoteFolder, true);
		if (transactionsPaths.isEmpty())
		{
			return true;
		}

		Iterator<String> iterator = transactionsPaths.iterator();
		while (iterator.hasNext())
		{
			String path = iterator.next();
			// Removing paths through the iterator filters the listed paths in place without a
			// ConcurrentModificationException. Example: with notes.xml and scenarios.xml, only
			// notes.xml is downloaded and checked.
			if (path.endsWith("scenarios.xml"))
			{
				iterator.remove();
			}
		}

		List<File> downloadedFiles = ILPSharingService.instance().downloadTransactions(transactionsPaths);

		// A null or empty download result is treated as satisfied. Otherwise the first file whose
		// requirements fail makes the result false.
		if ((downloadedFiles != null) && (!downloadedFiles.isEmpty()))
		{
			for (File file : downloadedFiles)
			{
				if (!areRequirementsInstalledForTransactionFile(file, group))
				{
					return false;
				}
			}
		}

		return true;
	}

	/**
	 * Checks whether one of the issues referenced in a transaction file belongs to fully loaded content.
	 *
	 * @param file
	 * @param group
	 * @return True if the file could not be loaded or a referenced issue is fully loaded, false otherwise.
	 */
	private boolean areRequirementsInstalledForTransactionFile(File file, ILPGroup group)
	{
		GDataXMLDocument doc = loadDecryptedDocumnetFromPath(file.getAbsolutePath(), group);

		if (doc == null)
			return true;

		try
		{
			// Walks the courses and their issues in document order and returns as soon as one
			// issue's product is fully loaded. A file with no course elements gives false.
			List<GDataXMLElement> coursesElements = doc.nodesForXPath("/transaction/sharedItems/courses/course");
			if ((coursesElements == null) || (coursesElements.isEmpty()))
			{
				return false;
			}

			for (GDataXMLElement courseElement : coursesElements)
			{
				String courseId = courseElement.attributeForName_defaultValue("courseId", null);
				String courseRef = courseElement.attributeForName_defaultValue("courseReference", null);
				List<GDataXMLElement> issuesElements = courseElement.nodesForXPath("issues/issue");
				if ((issuesElements == null) || (issuesElements.isEmpty()))
				{
					// Courses without issues, and issues unknown locally (below), are skipped
					// rather than counted as failures.
					continue;
				}

				for (GDataXMLElement issue : issuesElements)
				{
					String issueId = issue.attributeForName_defaultValue("issueId", null);
					String issueRef = issue.attributeForName_defaultValue("reference", null);

					ILPIssueDef issueDef = ILPCourseManager.instance().fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueRef, courseId, courseRef);

					if (issueDef == null)
					{
						continue;
					}

					ILPBookTypes.ContentState contentState = issueDef.getIssueProduct().getEProduct().getContentStateEnum();

					if (contentState == ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED)
					{
						return true;
					}
				}
			}
		}
		catch (Exception e)
		{
			// Any exception is printed and the method falls through to false.
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Imports the topics of a transaction file in the same way as the notes import. Here there is
	 * no catch around the course loop, so an exception outside the per-topic try propagates out of
	 * the callable and rolls back the whole database transaction before the outer catch logs it.
	 */
	void importTopicsFromSharedTopicFile(String topicsPath, final ILPGroup group, final boolean forceImportMissingAccept, final boolean addNotGrantedCoursesToGroup)
	{
		final GDataXMLDocument doc = loadDecryptedDocumnetFromPath(topicsPath, group);
		final ILPUserTopicImporter topicImporter = new ILPUserTopicImporter();

		topicImporter.parseHeaderFromDocument(doc);

		try
		{
			synchronized (ILPPersistenceManager.instance().getConnectionSource())
			{
				TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>()
				{
					public Void call() throws Exception
					{
						GDataXMLElement transactionElement = transactionElementFromTransactionFile(doc);
						ILPSharingTransaction transaction = transactionFromTransactionElement(transactionElement);

						List<CourseElementInTransaction> courseElementInTransactions = ILPSharingFileReader.this.allIssueElementsInTransactionElement_withGroups(transactionElement, transaction.getGroups(), forceImportMissingAccept, addNotGrantedCoursesToGroup);

						for (CourseElementInTransaction courseElementInTransaction : courseElementInTransactions)
						{
							ILPSharingFileReader.this.updateTransactionState(transaction, courseElementInTransaction);

							if (courseElementInTransaction.missingAccept)
							{
								logger.info("missing accept - skip courseElement");
								continue;
							}

							String courseId = courseElementInTransaction.getCourseId();
							String courseRef = courseElementInTransaction.getCourseRef();

							for (GDataXMLElement issueElement : courseElementInTransaction.getIssueElements())
							{
								ILPIssueDef issue = ILPSharingFileReader.this.getIssueFromIssueElement(issueElement, courseId, courseRef);

								if (issue == null)
								{
									logger.error("Could not import shared topics due to issue not found: " + issueElement);
									continue;
								}

								List<GDataXMLElement> topicsElements = issueElement.elementsForName("topics");

								for (Iterator<GDataXMLElement> topicsElementsIterator = topicsElements.iterator(); topicsElementsIterator.hasNext();)
								{
									GDataXMLElement topicsElement = topicsElementsIterator.next();

									List<GDataXMLElement> topicElements = topicsElement.elementsForName("topic");

									for (Iterator<GDataXMLElement> topicElementIterator = topicElements.iterator(); topicElementIterator.hasNext();)
									{
										GDataXMLElement topicElement = topicElementIterator.next();

										try
										{
											// The issue is passed as both the owning issue and the
											// parent. Any failure while creating, sharing or
											// saving one topic is logged, and only that topic is
											// skipped.
											ILPTopic topic = topicImporter.createTopicFromTopicElement(topicElement, issue, issue);
											createSharingFromSharingElement(issue, transaction, topicElement, topic);
											ILPPersistenceManager.instance().getTopicDao().update(topic);
											logger.info("Imported topic " + topic.getTitle() + " in issue " + issue.getTitle());
										}
										catch (Exception exception)
										{
											logger.warn("Could not import shared topicElement: " + topicElement, exception);
										}
									}
								}
							}
						}
						return null;
					}
				});
			}
		}
		catch (Exception exception)
		{
			String message = ExceptionFormatter.formatMultiLine("Could not import shared topic at path " + topicsPath + ": " + exception.getMessage(), exception);
			logger.error(message, exception);
		}
	}

	/**
	 * Decrypts with the group's own key and returns null when the group yields no decrypter or the
	 * file cannot be loaded.
	 */
	private GDataXMLDocument loadDecryptedDocumnetFromPath(String path, ILPGroup group)
	{
		DESEncrypter desEncrypter = group.createDESEncrypterForGroup();

		if (desEncrypter == null)
		{
			return null;
		}

		GDataXMLDocument doc = super.loadDocumentFromPath(path, desEncrypter);

		if (doc == null)
		{
			return null;
		}
		return doc;
	}

	/**
	 * Imports the shared answers of a transaction file in the same order as the topic import. The
	 * answer importer creates and stores each answer, and a null answer is skipped. Like the topic
	 * import, a failure outside the per-answer try rolls back the whole database transaction.
	 */
	void importAnswersFromSharedAnswersFile(String answersPath, final ILPGroup group, final boolean forceImportMissingAccept, final boolean addNotGrantedCoursesToGroup)
	{
		final GDataXMLDocument doc = loadDecryptedDocumnetFromPath(answersPath, group);
		final ILPAnswerImporter answerImporter = new ILPAnswerImporter();

		answerImporter.parseHeaderFromDocument(doc);

		try
		{
			synchronized (ILPPersistenceManager.instance().getConnectionSource())
			{
				TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>()
				{
					public Void call() throws Exception
					{
						GDataXMLElement transactionElement = transactionElementFromTransactionFile(doc);
						ILPSharingTransaction transaction = transactionFromTransactionElement(transactionElement);

						List<CourseElementInTransaction> courseElementInTransactions = ILPSharingFileReader.this.allIssueElementsInTransactionElement_withGroups(transactionElement, transaction.getGroups(), forceImportMissingAccept, addNotGrantedCoursesToGroup);

						for (CourseElementInTransaction courseElementInTransaction : courseElementInTransactions)
						{
							ILPSharingFileReader.this.updateTransactionState(transaction, courseElementInTransaction);

							if (courseElementInTransaction.missingAccept)
							{
								logger.info("missing accept - skip courseElement");
								continue;
							}

							for (GDataXMLElement issueElement : courseElementInTransaction.getIssueElements())
							{
								// The course ID and reference are read again for each issue; they
								// are the same for every issue of this course element.
								String courseId = courseElementInTransaction.getCourseId();
								String courseRef = courseElementInTransaction.getCourseRef();
								ILPIssueDef issue = ILPSharingFileReader.this.getIssueFromIssueElement(issueElement, courseId, courseRef);

								if (issue == null)
								{
									logger.error("Could not import shared answers due to issue not found: " + issueElement);
									continue;
								}

								List<GDataXMLElement> answersElements = issueElement.elementsForName("answers");

								for (Iterator<GDataXMLElement> answersElementsIterator = answersElements.iterator(); answersElementsIterator.hasNext();)
								{
									GDataXMLElement answersElement = answersElementsIterator.next();

									List<GDataXMLElement> answerElements = answersElement.elementsForName("answer");

									for (Iterator<GDataXMLElement> answersElementIterator = answerElements.iterator(); answersElementIterator.hasNext();)
									{
										GDataXMLElement answerElement = answersElementIterator.next();

										try
										{
											ILPAnswer answer = answerImporter.createAndStoreAnswerFromAnswerElement(answerElement, issue, issue);
											if (answer != null)
											{
												// The answer type is set before the sharing record,
												// so the update below saves both the shared answer
												// type and the sent or received sharing type.
												answer.setAnswerType(ILPAnswer.AnswerType.ANSWER_TYPE_SHARED);
												createSharingFromSharingElement(issue, transaction, answerElement, answer);
												ILPPersistenceManager.instance().getAnswerDao().update(answer);

												logger.info("Imported answer " + answer + " in issue " + issue.getTitle() + " successfully");
											}
										}
										catch (Exception exception)
										{
											logger.warn("Could not import shared answerElement: " + answerElement, exception);
										}
									}
								}
							}
						}
						return null;
					}
				});
			}
		}
		catch (Exception exception)
		{
			String message = ExceptionFormatter.formatMultiLine("Could not import shared answerElement at path " + answersPath + ": " + exception.getMessage(), exception);
			logger.error(message, exception);
		}
	}

	/**
	 * Imports scenario specifications from a file that is encrypted with the group's key over
	 * GZIP-compressed UTF-8 XML. This runs without the connection lock or a database transaction.
	 * It returns false when there is no decrypter, no root element, or an SQL, I/O or XML error.
	 * It returns true otherwise, even when no scenario was imported.
	 */
	boolean importScenarioSpecification(File scenarioSpecificationFile, ILPGroup group)
	{
		DESEncrypter desEncrypter = group.createDESEncrypterForGroup();

		if (desEncrypter == null)
		{
			return false;
		}

		InputStream is = null;

		try
		{
			is = new FileInputStream(scenarioSpecificationFile);
			is = desEncrypter.wrapInputStreamDecrypt(is);
			// decompress the GZIPped contents.
			is = new GZIPInputStream(is);
			// The stream chain is file, then decryption, then decompression. That order matches
			// content that was compressed first and encrypted afterwards.
			byte[] bytes = FileHelper.readFile(is);

			GDataXMLDocument doc = new GDataXMLDocument(new String(bytes, StandardCharsets.UTF_8));

			GDataXMLElement rootElement = doc.getRootElement();

			if (rootElement == null)
			{
				return false;
			}

			GDataXMLElement transactionElement = transactionElementFromTransactionFile(doc);
			ILPSharingTransaction transaction = transactionFromTransactionElement(transactionElement);

			ILPScenarioImporter scenarioImporter = new ILPScenarioImporter();
			// Scenarios are imported on behalf of the group admin, not the current user.
			scenarioImporter.setUser(group.getAdmin());

			List<GDataXMLElement> scenarioElementIterator = rootElement.nodesForXPath("/transaction/sharedItems/scenarios/scenario");
			for (GDataXMLElement scenarioElement : scenarioElementIterator)
			{
				boolean override = false;
				boolean createRecursively = false;

				// Called with override false and createRecursively false. A null result stops the
				// loop, so the remaining scenarios in the file are not imported.
				ILPScenarioSpecification scenarioSpecification = scenarioImporter.importScenarioSpecification(scenarioElement, override, createRecursively);
				if (scenarioSpecification == null)
					break;

				// Every imported scenario is marked received here, whatever the transaction state
				// is.
				scenarioSpecification.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_RECEIVED);

				ILPResource resource = scenarioSpecification.getResource();
				if (resource == null)
				{
					resource = new ILPResource();
				}

				// Stores the string form of the first content child as the resource data. getBytes
				// has no charset argument, so it encodes with the platform default charset.
				byte[] content = scenarioElement.nodesForXPath("content").get(0).toString().getBytes();
				resource.setData(content);
				resource.setResourceLocation(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);

				// The resource is saved before it is linked, so the specification refers to a
				// stored row when it is updated.
				ILPPersistenceManager.instance().getResourceDao().createOrUpdate(resource);
				scenarioSpecification.setResource(resource);

				ILPPersistenceManager.instance().getScenarioSpecificationDao().update(scenarioSpecification);

				// A sharing record is created only when content/specification exists. It is passed
				// no issue because scenarios are not tied to one.
				List<GDataXMLElement> spezificationElement = scenarioElement.nodesForXPath("content/specification");

				if ((spezificationElement != null) && (!spezificationElement.isEmpty()))
				{
					GDataXMLElement scenarioSpezificationElement = spezificationElement.get(0);
					createSharingFromSharingElement(null, transaction, scenarioSpezificationElement, scenarioSpecification);
				}

			}
		}
		catch (SQLException sqlException)
		{
			logger.error("Could not create scenarioSpecification for path: " + scenarioSpecificationFile + ", and group: " + group, sqlException);
			return false;
		}
		catch (IOException ioException)
		{
			logger.error("Could not load shared scenarioSpecification from fileSystem: " + scenarioSpecificationFile, ioException);
			return false;
		}
		catch (GDataXMLException gdataXmlException)
		{
			logger.error("Could not create xml document from shared scenarios file: " + scenarioSpecificationFile, gdataXmlException);
			return false;
		}
		finally
		{
			// Closing the outermost stream closes the whole chain, including the file stream;
			// errors during close are ignored.
			if (is != null)
			{
				try
				{
					is.close();
				}
				catch (IOException ignore)
				{
				}
			}
		}

		return true;
	}

	/**
	 * Imports the permissionProduct children of the root element of a file decrypted with the
	 * group's key. It returns false when the file does not load or the database transaction fails.
	 * It returns true otherwise, even if single products could not be imported.
	 */
	boolean importPermissionDefinitions(File permissionDefinitionFile, final ILPGroup group)
	{
		final GDataXMLDocument doc = loadDecryptedDocumnetFromPath(permissionDefinitionFile.getAbsolutePath(), group);
		if (doc == null)
			return false;

		final ILPPermissionProductImporter permissionProductImporter = new ILPPermissionProductImporter();
		permissionProductImporter.parseHeaderFromDocument(doc);

		try
		{
			synchronized (ILPPersistenceManager.instance().getConnectionSource())
			{
				TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>()
				{
					public Void call() throws Exception
					{
						GDataXMLElement transactionElement = transactionElementFromTransactionFile(doc);
						ILPSharingTransaction transaction = transactionFromTransactionElement(transactionElement);

						List<GDataXMLElement> permissionProductElements = transactionElement.elementsForName("permissionProduct");

						if ((permissionProductElements == null) || (permissionProductElements.isEmpty()))
						{
							logger.warn("File does contain a permissionProduct: " + permissionDefinitionFile);
							return null;
						}

						for (GDataXMLElement permissionProductElement : permissionProductElements)
						{
							if (permissionProductElement == null)
							{
								continue;
							}

							try
							{
								// Each product is imported against the resolved transaction. A
								// misconfiguration shows an internal-error warning, a missing
								// license shows a notice, and any other failure is only logged. In
								// every case the loop goes on with the next product.
								permissionProductImporter.importPermissionProduct(permissionProductElement, transaction);
							}
							catch (ILPPermissionSharingMisconfigurationException exception)
							{
								logger.warn("Could not read: " + permissionProductElement + ", into database.", exception);
								ILPBaseRegistry.instance().getViewHelper().displayWarning(LocalizedString.getInstance().lookup("message.internalError"));
							}
							catch (ILPPermissionSharingPermissionException exception)
							{
								logger.warn("User does not have the necessary license to import permissionProductElement: " + permissionProductElement);

								ILPBaseRegistry.instance().getViewHelper().displayNotice(LocalizedString.getInstance().lookup("sharing.text.permission.missing.license"));
							}
							catch (Exception exception)
							{
								logger.error("Could not import permissionDefinitions notes in transaction: " + transaction.getTransactionID() + ", reason: ", exception);
							}
						}
						return null;
					}
				});
			}
		}
		catch (Exception exception)
		{
			String message = ExceptionFormatter.formatMultiLine("Could not import permissionDefinitons at path " + permissionDefinitionFile + ": " + exception.getMessage(), exception);
			logger.error(message);
			return false;
		}

		return true;
	}

	/**
	 * Maps one course's flags onto the transaction. Example: IMPORTED with missingAccept becomes
	 * MISSING_ACCEPT, while SENT with missingAccept stays SENT. missingCourses sets MISSING_COURSE
	 * even on a SENT transaction. The record is saved only when a flag is set, and states are
	 * never reset, so a later unflagged course does not undo them.
	 */
	private void updateTransactionState(ILPSharingTransaction transaction, CourseElementInTransaction courseElementInTransaction) throws SQLException
	{
		if ((transaction.getTransactionState() != ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT) && (courseElementInTransaction.missingAccept))
		{

			transaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_MISSING_ACCEPT);
		}

		if (courseElementInTransaction.missingCourses)
		{
			transaction.setTransactionState(ILPSharingTransaction.TransactionState.TRANSACTION_STATE_MISSING_COURSE);
		}

		if ((courseElementInTransaction.missingAccept) || (courseElementInTransaction.missingCourses))
		{
			ILPPersistenceManager.instance().getSharingTransactionDao().update(transaction);
		}
	}

	/**
	 * Looks up the issue by its issueId and reference attributes within the given course. A fetch
	 * failure is logged and gives null, and the import loops then skip that issue.
	 */
	private ILPIssueDef getIssueFromIssueElement(GDataXMLElement issueElement, String courseId, String courseRef)
	{
		ILPCourseManager courseManager = ILPCourseManager.instance();
		ILPIssueDef issue = null;

		String issueId = issueElement.attributeForName_defaultValue("issueId", null);
		String issueRef = issueElement.attributeForName_defaultValue("reference", null);

		try
		{
			issue = courseManager.fetchIssueWithId_issueReference_courseId_courseReference(issueId, issueRef, courseId, courseRef);
		}
		catch (PersistenceException exception)
		{
			logger.warn("Could not fetch issue with id " + issueId + ", course id " + courseId + " and reference " + courseRef);
		}

		return issue;
	}

	/**
	 * Decrypts one shared media file with the group's key into the shared data directory under
	 * groups/<groupId>/transactions/<transactionId>/, keeping the file name. Without a decrypter
	 * it does nothing, and any failure is only logged.
	 */
	void importMediaFromSharedTopicsFile(String topicsPath, final ILPGroup group)
	{
		DESEncrypter desEncrypter = group.createDESEncrypterForGroup();

		if (desEncrypter == null)
		{
			return;
		}

		try
		{
			File source = new File(topicsPath);
			File cloudDataDir = ILPBookRegistry.instance().getCloudService().getSharedDataDirectory();

			String remainingPathSegments = StringUtils.substringAfter(topicsPath, "transactionImports");
			String[] pathItems = FileHelper.splitPath(remainingPathSegments);
			String groupId = group.getGroupID();
			// The transaction ID is the fourth item that FileHelper.splitPath yields for the part
			// of the path after "transactionImports".
			String transactionId = pathItems[3];
			File dirPath = new File(cloudDataDir, String.format("groups/%s/transactions/%s/", groupId, transactionId));
			File destination = new File(dirPath, source.getName());

			// Missing parent directories are created before decryption writes the destination
			// file.
			FileHelper.assureDirectoryExistsForFilePath(destination);

			desEncrypter.decrypt(source, destination);
		}
		catch (Exception exception)
		{
			logger.error("Could not decrypt shared media file, reason: " + exception);
		}
	}

	/**
	 * Decrypts an invitee file with the group's key and resolves, or creates, the user described
	 * by its first member element. It returns null when the file does not load.
	 */
	ILPUser userFromUserInformationFile(String userInvitationURL, ILPGroup group)
	{
		DESEncrypter desEncrypter = group.createDESEncrypterForGroup();

		GDataXMLDocument doc = super.loadDocumentFromPath(userInvitationURL, desEncrypter);

		if (doc == null)
		{
			return null;
		}

		GDataXMLElement rootElement = doc.getRootElement();
		GDataXMLElement firstMemberElement = rootElement.elementForName_defaultElement("member", null);

		ILPUser user = userFromXMLElement(firstMemberElement);

		return user;
	}

	/**
	 * Decrypts an invitation grant with the global sharing decrypter. Here the admin and group
	 * elements are direct children of the root, unlike the group information file, where the admin
	 * sits under the group. The member state is set to joined on the returned object only.
	 */
	ILPGroup groupFromInviteGrant(String groupInviteURL)
	{
		DESEncrypter desEncrypter = ILPBookSettingsHelper.instance().globalSharingDESEncrypter();

		GDataXMLDocument doc = super.loadDocumentFromPath(groupInviteURL, desEncrypter);

		if (doc == null)
		{
			return null;
		}

		GDataXMLElement rootElement = doc.getRootElement();

		GDataXMLElement adminElement = rootElement.elementForName_defaultElement("admin", null);
		ILPUser admin = userFromXMLElement(adminElement);

		GDataXMLElement groupElement = rootElement.elementForName_defaultElement("group", null);

		ILPGroup group = groupFromXMLElement(groupElement);

		if (group != null)
		{
			group.setAdmin(admin);
			group.setGroupMemberState(ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_JOINED);

			return group;
		}

		logger.warn("Could not find group in invitation XML");

		return null;
	}

	/**
	 * Resolves each course element to a local course and keeps document order. Courses that cannot
	 * be found, or whose fetch fails, are left out, so the result can be shorter than the element
	 * list.
	 */
	private List<ILPCourseDef> getCoursesFromElement(GDataXMLElement coursesElement)
	{
		List<ILPCourseDef> courses = new ArrayList<ILPCourseDef>();

		List<GDataXMLElement> courseElements = coursesElement.elementsForName("course");

		for (GDataXMLElement courseElement : courseElements)
		{
			String courseId = courseElement.attributeForName_defaultValue("courseId", null);
			String courseReference = courseElement.attributeForName_defaultValue("courseReference", null);
			String mandantId = courseElement.attributeForName_defaultValue("mandantId", null);

			try
			{
				ILPCourseManager courseManager = ILPCourseManager.instance();
				ILPCourseDef course = courseManager.fetchCourseWithId_reference(courseId, courseReference);

				if (course == null)
				{
					logger.info("Course not found: " + courseId + ", " + courseReference + ". Reloading mandant: " + mandantId);
					// When a course is missing, the app is reconfigured for the course's mandant
					// from the current profile and the lookup is retried once. This may happen
					// once per missing course.
					ILPInitializer.instance().configureAppForMandant(ILPProfileManager.instance().getCurrentProfile().getMandantWithId(mandantId));
					course = courseManager.fetchCourseWithId_reference(courseId, courseReference);
				}

				if (course == null)
				{
					logger.warn(String.format("[SharingImporter] There is no course with id %s and reference %s ", courseId, courseReference));
				}
				else
				{
					courses.add(course);
				}
			}
			catch (PersistenceException exception)
			{
				logger.error("Could not fetch course with id " + courseId + " and reference " + courseReference + ", reason: " + exception);
			}
		}
		return courses;
	}

	/**
	 * Finds or creates a user from the attributes of a member or admin element. The lookup order
	 * is subject, then encrypted cloud ID (only when a subject exists), then email (only when the
	 * subject is blank). A user found by subject whose cloud ID differs gets the file's cloud ID,
	 * unless it is the current user. A new user gets a random subject when none is given.
	 */
	private ILPUser userFromXMLElement(GDataXMLElement userElement)
	{
		String userFirstname = userElement.attributeForName_defaultValue("firstname", "");
		String userLastname = userElement.attributeForName_defaultValue("lastname", "");
		String userEMail = userElement.attributeForName_defaultValue("email", "");
		String userSubject = userElement.attributeForName_defaultValue("subject", "");
		String userCloudID = userElement.attributeForName_defaultValue("cloudID", "");
		String userGender = userElement.attributeForName_defaultValue("gender", "");
		// When the avatar attribute is absent, a fixed default avatar value is used.
		String avatar = userElement.attributeForName_defaultValue("avatar", "C7C7C7");
		String userCreationDate = userElement.attributeForName_defaultValue("creationDate", null);

		ILPUser user = null;

		// If no date results, a newly created user gets the current time as creation date.
		Date date = ConverterUtil.parseTimestampFromAnyFormat(userCreationDate);

		ILPCourseManager courseManager = ILPCourseManager.instance();

		String cloudIdTruncated = StringHelper.truncateCIIDsFromString(userCloudID);
		String encryptedCloudID = null;

		if (StringUtils.isNotBlank(userSubject))
		{
			// The temporary user exists only to derive the encrypted cloud ID from subject and
			// cloud ID. It is never saved.
			ILPUser tempUser = new ILPUser();
			tempUser.setSubject(userSubject);
			tempUser.setCloudID(userCloudID);
			encryptedCloudID = tempUser.getEncryptedCloudID();
		}

		try
		{
			if (StringUtils.isNotBlank(userSubject))
			{
				user = courseManager.fetchUserBySubject(userSubject);
			}

			if ((user == null) && (encryptedCloudID != null))
			{
				user = courseManager.fetchUserByCloudId(encryptedCloudID);
			}
			else if (user == null)
			{
				user = courseManager.fetchUserByEmail(userEMail);
			}
			else
			{
				// Reached only when the user was found by subject, so the cloud ID correction
				// applies to that match alone.
				if (!userCloudID.equals(user.getCloudID()))
				{
					// The current user's own record keeps its stored cloud ID, even when the file
					// carries another one.
					if ((userSubject != null) && (userSubject.equals(ILPProfileManager.instance().getCurrentProfile().getCurrentUser().getSubject())))
					{
						logger.info(String.format(Locale.ENGLISH, "Detected wrong cloudID, but keeping the current one. Invitee file cloudID: %s, database cloudID: %s, user subject: %s", cloudIdTruncated, user.getCloudIDTruncated(), user.getSubject()));
					}
					else
					{
						logger.info(String.format(Locale.ENGLISH, "Detected wrong cloudID: correcting. Invitee file cloudID: %s, database cloudID: %s, user subject: %s", cloudIdTruncated, user.getCloudIDTruncated(), user.getSubject()));

						try
						{
							user.setCloudID(userCloudID);
							ILPPersistenceManager.instance().getUserDao().update(user);
						}
						catch (SQLException exception)
						{
							logger.error("Could not correct cloudID on user for invitee list", exception);
						}
					}
				}
			}
		}
		catch (PersistenceException exception)
		{
			logger.error("Could not fetch user by cloud id " + cloudIdTruncated + ", reason: " + exception);
		}

		if (user == null)
		{
			logger.info(String.format(Locale.ENGLISH, "Could not find user with subject: %s, or cloudId: %s, in DB, creating new.", userSubject, cloudIdTruncated));
			if (StringUtils.isEmpty(userSubject))
			{
				// A "RANDOM-" prefix plus a UUID gives users without a subject a unique one, so
				// later lookups by subject cannot match another user.
				userSubject = "RANDOM-" + UUID.randomUUID().toString();
				logger.info("Creating default subject for user: " + userEMail + " with: " + userSubject);
			}

			user = new ILPUser();
			user.setSubject(userSubject);
			user.setCloudID(userCloudID);
			user.setFirstname(userFirstname);
			user.setLastname(userLastname);
			user.setGender(userGender);
			user.setEmail(userEMail);
			user.setAvatar(avatar);
			user.setCreationDate(date != null ? new DateTime(date.getTime()) : new DateTime());

			try
			{
				ILPPersistenceManager.instance().getUserDao().create(user);
			}
			catch (SQLException exception)
			{
				logger.error("Could not create user for invitee list", exception);
			}
		}
		else
		{
			logger.info("Found user in DB, subject: " + userSubject);
			// userSubject defaults to "" and is never null here. The length check prevents an
			// empty subject from the file from overwriting the stored one.
			if ((userSubject.length() > 0) && (!userSubject.equals(user.getSubject())))
			{
				logger.info(String.format(Locale.ENGLISH, "Update subject self repair. userSubject: %s, newSubject: %s", userSubject, user.getSubject()));
				user.setSubject(userSubject);
				try
				{
					ILPPersistenceManager.instance().getUserDao().update(user);
				}
				catch (SQLException exception)
				{
					logger.error("Could not update subject on user for invitee list", exception);
				}
			}
		}

		return user;
	}

	/**
	 * Resolves a group element to a stored group. It tries the invite code first; a match there
	 * gets its group ID and key overwritten from the file and saved. Otherwise it tries the group
	 * ID, and if both fail it creates a new group from the attributes. The admin and member states
	 * are set on the object only, so callers must save it to persist them.
	 */
	public ILPGroup groupFromXMLElement(GDataXMLElement groupElement)
	{
		ILPGroup group = null;

		String name = groupElement.attributeForName_defaultValue("name", null);
		String groupId = groupElement.attributeForName_defaultValue("groupId", null);
		String inviteText = groupElement.attributeForName_defaultValue("inviteCode", null);
		String timeStampString = groupElement.attributeForName_defaultValue("creationDate", null);
		String groupKey = groupElement.attributeForName_defaultValue("groupKey", null);
		String adminStateString = groupElement.attributeForName_defaultValue("adminState", null);
		String memberStateString = groupElement.attributeForName_defaultValue("memberState", null);

		Date date = ConverterUtil.parseTimestampFromAnyFormat(timeStampString);

		ILPCourseManager courseManager = ILPCourseManager.instance();

		try
		{
			// A failed invite code lookup is logged, and the lookup by group ID below is tried
			// instead.
			group = courseManager.fetchGroupByInviteCode(inviteText);
		}
		catch (Exception exception)
		{
			logger.error("Could not fetch group by name, reason: " + exception);
		}

		if (group == null)
		{
			try
			{
				group = courseManager.fetchGroupById(groupId);
			}
			catch (PersistenceException exception)
			{
				logger.error("Could not fetch group by group id " + StringHelper.truncateCIIDsFromString(groupId) + ", reason: " + exception);
			}
		}
		else
		{
			group.setGroupID(groupId);
			group.setGroupEncryptionKey(groupKey);

			try
			{
				ILPPersistenceManager.instance().getGroupDao().update(group);
			}
			catch (SQLException exception)
			{
				logger.warn("Could not create group, reason: " + exception);
			}
		}

		if (group == null)
		{
			group = new ILPGroup();
			group.setName(name);
			group.setGroupID(groupId);
			group.setGroupEncryptionKey(groupKey);
			group.setInviteCode(inviteText);

			if (date != null)
			{
				group.setCreationDate(new DateTime(date.getTime()));
			}

			try
			{
				ILPPersistenceManager.instance().getGroupDao().create(group);
			}
			catch (SQLException exception)
			{
				logger.warn("Could not create group, reason: " + exception);
			}
		}

		// Example: adminState "2" selects the state with code 2, while a missing attribute selects
		// UNKNOWN; memberState works the same way.
		group.setGroupAdminState(ILPGroup.GroupAdminState.get(ConverterUtil.convertToInteger_defaultValue(adminStateString, ILPGroup.GroupAdminState.GROUP_ADMIN_STATE_UNKNOWN.getCode())));
		group.setGroupMemberState(ILPGroup.GroupMemberState.get(ConverterUtil.convertToInteger_defaultValue(memberStateString, ILPGroup.GroupMemberState.GROUP_MEMBER_STATE_UNKNOWN.getCode())));

		// The key is stored in settings under the group's ID, as set on the object.
		ILPBookSettingsHelper.instance().setGroupEncryptionKey_forGroup(groupKey, group.getGroupID());

		return group;
	}

	/**
	 * Reads the expirationDate attribute of the group element as an ISO timestamp. It returns null
	 * when the root element is missing or the date cannot be parsed.
	 */
	public Date expirationDateForGroupInvitationFromDoc(GDataXMLDocument doc)
	{
		GDataXMLElement rootElement = doc.getRootElement();

		if (rootElement == null)
		{
			logger.warn("Could not find root element");
			return null;
		}

		GDataXMLElement groupElement = rootElement.elementForName_defaultElement("group", null);
		String expirationDateString = groupElement.attributeForName_defaultValue("expirationDate", null);

		try
		{
			return ConverterUtil.parseDateISOTimestamp(expirationDateString);
		}
		catch (ParseException pe)
		{
			logger.error("Could not convert date " + expirationDateString + ", reason: " + pe);
			return null;
		}
	}

	/**
	 * Links an imported item to its ILPSharing record. The ID comes from the sharingId attribute,
	 * or failing that from sharingIds; when both are missing the item is skipped. A new sharing
	 * takes the transaction's creation date, and an existing one is skipped when it already holds
	 * an equal model. The sharing type is set on the model object, which the caller saves
	 * afterwards. SQL errors are only logged.
	 */
	public void createSharingFromSharingElement(ILPIssueDef issueDef, ILPSharingTransaction transaction, GDataXMLElement modelElement, SharingModel sharingModel)
	{
		String sharingId = modelElement.attributeForName_defaultValue("sharingId", null);
		if (sharingId == null)
		{
			/*
			 * fall back to the sharingIds attribute
			 */
			sharingId = modelElement.attributeForName_defaultValue("sharingIds", null);

			if (sharingId == null)
			{
				logger.error("XML-Element does not have a sharingId. Skip element: " + modelElement);
				return;
			}
		}

		ILPSharing sharing = ILPCourseManager.instance().fetchSharingWithId(sharingId);

		if (sharing == null)
		{
			sharing = new ILPSharing();
			sharing.setCreationDate(transaction.getCreationDate());
			sharing.setSharingID(sharingId);
		}
		else
		{
			if (isModelAlreadyImported(sharing, sharingModel))
			{
				logger.info("Sharing model " + sharingModel + " is already imported, skipping");
				return;
			}
			else
			{
				logger.warn("Found for newly imported sharing model, that should not be possible! sharingID = " + sharingId);

			}
		}

		sharing.setLastUpdate(new DateTime());

		/*
		 * Check if shared items are sent or received on this device
		 */
		if (transaction.getTransactionState() == ILPSharingTransaction.TransactionState.TRANSACTION_STATE_SENT)
		{
			sharingModel.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_SENT);
		}
		else
		{
			sharingModel.setSharingTypeEnum(SharingModel.SharingType.SHARING_TYPE_RECEIVED);
		}

		try
		{
			sharing.setSharedModel(sharingModel);
			sharing.setSharingTransaction(transaction);
			// The sharing is saved before the transaction is updated, so the transaction is saved
			// with this sharing already stored.
			ILPPersistenceManager.instance().getSharingDao().createOrUpdate(sharing);

			ILPPersistenceManager.instance().getSharingTransactionDao().update(transaction);

			if (issueDef != null)
			{
				logger.info("Imported sharing model " + sharingModel + " in issue " + issueDef.getTitle() + " successfully.");
			}
			else
			{
				logger.info("Imported sharing model " + sharingModel);
			}
		}
		catch (SQLException exception)
		{
			logger.warn("Could not update transaction " + transaction + " with sharing " + sharing + ", reason: " + exception);
		}
	}

	/**
	 * Compares the stored model with the new one using SharingModel.equals; a sharing without a
	 * stored model never counts as imported.
	 */
	private boolean isModelAlreadyImported(ILPSharing sharing, SharingModel sharingModel)
	{
		SharingModel sharedModel = sharing.getSharedModel();

		if (sharedModel != null)
		{
			return sharedModel.equals(sharingModel);
		}
		else
		{
			return false;
		}
	}

	/**
	 * Updates the sharing when one with the same ID exists and creates it otherwise. Any error is
	 * logged and not rethrown.
	 */
	public void storeImportedSharing(ILPSharing sharing)
	{
		try
		{
			ILPSharing sharingRetrieved = ILPCourseManager.instance().fetchSharingWithId(sharing.getSharingID());
			if (sharingRetrieved != null)
			{
				ILPPersistenceManager.instance().getSharingDao().update(sharing);
			}
			else
			{
				ILPPersistenceManager.instance().getSharingDao().create(sharing);
			}
		}
		catch (Exception exception)
		{
			logger.error("Could not store sharing object, reason: " + exception);
		}
	}

	/**
	 * Lists the courses that a group invitation requires, read from
	 * /groupInvitation/group/courses/course of a file decrypted with the global sharing decrypter.
	 * Missing attributes become "" rather than null, and the set merges entries with equal course
	 * ID, reference and mandant. A file that does not load gives an empty set.
	 */
	public Set<CourseElementInTransaction> getRequiredEbooks(File groupInvitationFile)
	{
		Set<CourseElementInTransaction> result = new HashSet<ILPSharingFileReader.CourseElementInTransaction>();
		DESEncrypter desEncrypter = ILPBookSettingsHelper.instance().globalSharingDESEncrypter();

		GDataXMLDocument doc = super.loadDocumentFromPath(groupInvitationFile.getAbsolutePath(), desEncrypter);

		if (doc == null)
		{
			return result;
		}

		List<GDataXMLElement> courseElements = doc.nodesForXPath("/groupInvitation/group/courses/course");
		for (GDataXMLElement courseElement : courseElements)
		{
			String courseID = courseElement.attributeForName_defaultValue("courseId", "");
			String courseRef = courseElement.attributeForName_defaultValue("courseReference", "");
			String mandantID = courseElement.attributeForName_defaultValue("mandantId", "");

			result.add(new CourseElementInTransaction(courseID, courseRef, mandantID));
		}

		return result;
	}

	/**
	 * Field initializers run before the constructor body, so the logger is ready before any
	 * method, or any callable created by one, uses it.
	 */
	private ILogger logger = ILPLogManager.getLogger(ILPSharingFileReader.class);
}
