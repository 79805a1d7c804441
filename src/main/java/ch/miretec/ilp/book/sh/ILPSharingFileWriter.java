package ch.miretec.ilp.book.sh;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLNode;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.DESEncrypter;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.cl.ILPSharingService;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPAnswer;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPGroup;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPScenarioSpecification;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPUser;
import ch.miretec.ilp.book.syn.ex.ILPAnswerExporter;
import ch.miretec.ilp.book.syn.ex.ILPNoteExporter;
import ch.miretec.ilp.book.syn.ex.ILPPermissionProductExporter;
import ch.miretec.ilp.book.syn.ex.ILPPermissionSharingMisconfigurationException;
import ch.miretec.ilp.book.syn.ex.ILPScenarioExporter;
import ch.miretec.ilp.book.syn.ex.ILPUserTopicExporter;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Holds only static helpers and a static logger, so there is no per-instance state and calls can
 * be made in any order; each method builds and writes its own document.
 */
public class ILPSharingFileWriter {

	/**
	 * Shared by all methods to report null inputs, failed writes and failed exports, since most
	 * methods signal failure only through a null or false return.
	 */
	private static ILogger logger = ILPLogManager.getLogger (ILPSharingFileWriter.class);

	/**
	 * The group element here carries only name and inviteCode, unlike groupElementForGroup, so the
	 * invitation holds no groupId, dates, states or group key. It is written to the "invites"
	 * subfolder and returns the written file, or null when writing fails.
	 */
	static File writeInvitationForGroup (ILPGroup group) {
		GDataXMLElement rootElement = rootElementWithName ("groupInvitation");
		GDataXMLElement adminElement = adminElementForAdmin (group.getAdmin ());
		GDataXMLElement coursesElement = coursesElementForCourses (group.getGrantedCourses ());
		GDataXMLElement groupElement = GDataXMLNode.elementWithName ("group");

		groupElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("name", group.getName ()));
		groupElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("inviteCode",
				group.getInviteCode ()));
		groupElement.addChild (adminElement);
		groupElement.addChild (coursesElement);
		rootElement.addChild (groupElement);

		// The file is named by the invite code, e.g. code "AB12" gives "AB12.xml"; a null invite
		// code throws a NullPointerException on concat.
		String fileName = group.getInviteCode ().concat (".xml");
		GDataXMLDocument doc = new GDataXMLDocument (rootElement);
		doc.setZipContent (true);
		// Encrypted with the global sharing encrypter, not the group's key, which the invitation
		// does not contain.
		doc.setDesEncrypter (ILPBookSettingsHelper.instance ().globalSharingDESEncrypter ());
		File outputFile = writeXMLDocument_toOutboxSubfolder_withFileName (doc, "invites", fileName);
		return outputFile;
	}

	/**
	 * Adds the group's encryption key to the full group element, so the key itself travels inside
	 * a document encrypted only with the global sharing encrypter.
	 */
	static File writeInvitationGrantForGroup (ILPGroup group) {
		GDataXMLElement rootElement = rootElementWithName ("invitationGrant");
		GDataXMLElement groupElement = groupElementForGroup (group);
		groupElement.addAttribute (new GDataXMLAttribute("groupKey", group.getGroupEncryptionKey()));
		groupElement.addChild (adminElementForAdmin (group.getAdmin ()));
		rootElement.addChild (groupElement);
		
		// For group ID "g42" this gives "groups/g42", so the file lands at
		// "<outbox>/groups/g42/invitation_grant.xml".
		String subFolder = String.format ("%s/%s", "groups",
				group.getGroupID ());

		GDataXMLDocument doc = new GDataXMLDocument (rootElement);
		doc.setZipContent (true);
		doc.setDesEncrypter (ILPBookSettingsHelper.instance ().globalSharingDESEncrypter ());
		File outputFile =  writeXMLDocument_toOutboxSubfolder_withFileName (doc, subFolder, "invitation_grant.xml");
		return outputFile;
	}

	/**
	 * Same layout and encryption as the invitation grant, but the root is named "iuserRejection"
	 * and the file user_rejection.xml, in the same group folder.
	 */
	static File writeUserRejectionForGroup (ILPGroup group) {
		GDataXMLElement rootElement = rootElementWithName ("iuserRejection");
		GDataXMLElement groupElement = groupElementForGroup (group);
		groupElement.addAttribute (new GDataXMLAttribute("groupKey", group.getGroupEncryptionKey()));
		groupElement.addChild (adminElementForAdmin (group.getAdmin ()));
		rootElement.addChild (groupElement);
		
		String subFolder = String.format ("%s/%s", "groups",
				group.getGroupID ());

		GDataXMLDocument doc = new GDataXMLDocument (rootElement);
		doc.setZipContent (true);
		doc.setDesEncrypter (ILPBookSettingsHelper.instance ().globalSharingDESEncrypter ());
		File outputFile =  writeXMLDocument_toOutboxSubfolder_withFileName (doc, subFolder, "user_rejection.xml");
		return outputFile;
	}

	/**
	 * Unlike the grant, the group key is read from the settings helper by group ID rather than
	 * from the group object, and the document is encrypted with the cloud encrypter. The file goes
	 * to "groups/meta/<groupId>.xml", one file per group.
	 */
	static File writeGroupInformation (ILPGroup group) {
		ILPUser admin = group.getAdmin ();
		GDataXMLElement rootElement = rootElementWithName ("groupInformation");
		GDataXMLElement groupElement = groupElementForGroup (group);
		// groupElementForGroup already sets a groupId attribute; this adds it again with the same
		// value.
		groupElement.addAttribute (new GDataXMLAttribute ("groupKey", ILPBookSettingsHelper.instance ().getGroupEncryptionKey_forGroup (group.getGroupID ())));
		groupElement.addAttribute (new GDataXMLAttribute ("groupId", group.getGroupID ()));
		GDataXMLElement coursesElement = coursesElementForCourses (group.getGrantedCourses ());
		groupElement.addChild (adminElementForAdmin (admin));
		groupElement.addChild (coursesElement);
		rootElement.addChild (groupElement);
   
		GDataXMLDocument doc = new GDataXMLDocument (rootElement);
		doc.setZipContent (true);
		doc.setDesEncrypter (ILPBookSettingsHelper.instance ().cloudDESEncrypter ());
		File outputFile = writeXMLDocument_toOutboxSubfolder_withFileName (doc, String.format ("%s/%s",
				"groups", "meta"), group.getGroupID () + ".xml");
		return outputFile;
	}

	/**
	 * Holds only a member element for the current user from the registry, with no group element;
	 * the request is found by the invite code in its folder path.
	 */
	static File writeGroupJoinRequestForGroup (ILPGroup group) {
		GDataXMLElement rootElement = rootElementWithName ("joinGroupRequest");
		rootElement.addChild (memberElementForMember (ILPBookRegistry.instance ().getCurrentUser ()));
		
		// The trailing slash yields "…/<inviteCode>//join_request.xml" after formatting;
		// java.io.File normalizes the doubled separator.
		String subFolder = String.format ("%s/%s/%s/", "groups",
				"join_requests", group.getInviteCode ());

		GDataXMLDocument doc = new GDataXMLDocument (rootElement);
		doc.setZipContent (true);
		doc.setDesEncrypter (ILPBookSettingsHelper.instance ().globalSharingDESEncrypter ());
		File outputFile =  writeXMLDocument_toOutboxSubfolder_withFileName (doc, subFolder, "join_request.xml");
		return outputFile;
	}

	/**
	 * Writes one file per member, named by the user's cloud ID under "groups/<groupId>/members/",
	 * e.g. cloud ID "u7" gives ".../members/u7.xml". Unlike the invitation documents, it is
	 * encrypted with the group's own key.
	 */
	static File writeMemberInformationForGroup (ILPUser user, ILPGroup group) {
		GDataXMLElement rootElement = rootElementWithName ("groupMember");
		rootElement.addChild (memberElementForMember (user));
		
		String subFolder = String.format ("%s/%s/%s/", "groups", group.getGroupID (),
				"members");

		GDataXMLDocument doc = new GDataXMLDocument (rootElement);
		doc.setZipContent (true);
		doc.setDesEncrypter (group.createDESEncrypterForGroup ());
		File outputFile =  writeXMLDocument_toOutboxSubfolder_withFileName (doc, subFolder, user.getCloudID () + ".xml");
		return outputFile;
	}

	/**
	 * Returns null after a warning when group is null; the callers in this class call addAttribute
	 * on the result right away. The state getters are turned into text by concatenating them with
	 * "", whatever type they return.
	 */
	private static GDataXMLElement groupElementForGroup (ILPGroup group) {
		if (group == null) {
			logger.warn ("Cannot create group element with empty group");
			return null;
		}
		GDataXMLElement groupElement = GDataXMLNode.elementWithName ("group");
		groupElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("name",
				group.getName ()));
		groupElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("groupId",
				group.getGroupID ()));
		groupElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("inviteCode",
				group.getInviteCode ()));
		groupElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("creationDate",
				ConverterUtil.formatISOTimestamp (group.getCreationDate ())));
		groupElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("adminState",
				group.getGroupAdminState ()+""));
		groupElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("memberState",
				group.getGroupMemberState ()+""));
		return groupElement;
	}

	/**
	 * Returns null for a null admin; the user attributes themselves are added by
	 * addAttributsToElement_withUser.
	 */
	private static GDataXMLElement adminElementForAdmin (ILPUser admin) {
		if (admin == null) {
			logger.warn ("Cannot create admin element with empty admin");
			return null;
		}
		GDataXMLElement adminElement = GDataXMLNode.elementWithName ("admin");
		return addAttributsToElement_withUser (adminElement, admin);
	}

	/**
	 * Same as the admin element, but the tag is "member"; the local variable name is reused from
	 * the admin helper.
	 */
	private static GDataXMLElement memberElementForMember (ILPUser member) {
		if (member == null) {
			logger.warn ("Cannot create member element with empty member");
			return null;
		}
		GDataXMLElement adminElement = GDataXMLNode.elementWithName ("member");
		return addAttributsToElement_withUser (adminElement, member);
	}

	/**
	 * Mutates and returns the given element. First and last name are blanked when null, the
	 * literal "null" or "unknown", e.g. firstname "unknown" and lastname "Muster" give
	 * firstname="" and lastname="Muster"; all other user fields are copied as returned.
	 */
	private static GDataXMLElement addAttributsToElement_withUser (GDataXMLElement element, ILPUser user) {
		String firstname = user.getFirstname ();
		String lastname = user.getLastname ();
		
		if (firstname == null || "null".equals (firstname) || "unknown".equals (firstname)) { firstname = ""; }
		if (lastname == null || "null".equals (lastname) || "unknown".equals (lastname)) { lastname = ""; }

		element.addAttribute (GDataXMLNode.attributeWithName_stringValue ("firstname",
				firstname ));
		element.addAttribute (GDataXMLNode.attributeWithName_stringValue ("lastname",
				lastname));
		element.addAttribute (GDataXMLNode.attributeWithName_stringValue ("gender",
				user.getGender ()));
		element.addAttribute (GDataXMLNode.attributeWithName_stringValue ("cloudID",
				user.getCloudID ()));
		element.addAttribute (GDataXMLNode.attributeWithName_stringValue ("subject",
				user.getSubject ()));
		element.addAttribute (GDataXMLNode.attributeWithName_stringValue ("creationDate",
				ConverterUtil.formatISOTimestamp (user.getCreationDate ())));
		// The email attribute takes getEmailOrSubject rather than a plain email getter.
		element.addAttribute (GDataXMLNode.attributeWithName_stringValue ("email",
				user.getEmailOrSubject ()));
		element.addAttribute (GDataXMLNode.attributeWithName_stringValue ("avatar",
				user.getAvatar ()));
		return  element;
	}

	/**
	 * Every root element gets version "1.1" and the current time, so two documents built from the
	 * same data differ in their creationDate.
	 */
	private static GDataXMLElement rootElementWithName (String name) {
		GDataXMLElement rootElement = GDataXMLNode.elementWithName (name);
		rootElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("version",
				"1.1"));
		rootElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("creationDate",
				ConverterUtil.formatISOTimestamp (new Date ())));
		return rootElement;
	}

	/**
	 * The path is "<localOutboxPath>/<subfolder>/<fileName>". Missing parent directories are
	 * created first, because outputTo needs an existing directory. Returns null when outputTo
	 * reports failure, and the public writers pass this null straight to their callers.
	 */
	private static File writeXMLDocument_toOutboxSubfolder_withFileName (GDataXMLDocument doc, String outboxSubfolder, String fileName) {
		String outputFilePath = String.format ("%s/%s/%s", ILPSharingService.instance ().localOutboxPath (),
				outboxSubfolder, fileName);

		File file = new File (outputFilePath);
		logger.info (String.format ("Saving %s to %s...", outboxSubfolder, file.getAbsolutePath ()));
		File fileDir = file.getParentFile ();
		// The result of mkdirs is not checked; a directory that cannot be created shows up only as
		// a failed outputTo below.
		if (!fileDir.exists ()) {
			fileDir.mkdirs ();
		}

		if (!doc.outputTo (file, true)) {
			logger.error (String.format (Locale.ENGLISH, "Could not write xml file " + fileName));
			return null;
		}
		return file;
	}

	/**
	 * Groups topics by course and then by issue, builds courses > course > issues > issue >
	 * topics, and writes userTopics.xml into the group/transaction outbox folder. Any exception
	 * along the way is logged and reported as false. Grouping relies on equals and hashCode of
	 * ILPCourseDef and ILPIssueDef, and HashMap iteration makes the order of courses and issues in
	 * the XML unpredictable.
	 */
	static boolean exportSharedTopics_forGroup_inTransaction (final List<ILPTopic> exportedTopics, final ILPGroup group,
			final ILPSharingTransaction transaction) {
		// We create an xml element from the topic items
		ILPUserTopicExporter exporter = new ILPUserTopicExporter ();
		try {
			String fileDirectory = ILPSharingService.instance ().sharingOutboxPathForGroupId_withTransactionId (group.getGroupID (), transaction.getTransactionID ());
			File outputFile = new File (fileDirectory, "userTopics.xml");

			FileHelper.assureDirectoryExistsForFilePath (outputFile);
			Map<ILPCourseDef, Map<ILPIssueDef, List<ILPTopic>>> topicMap = new HashMap<ILPCourseDef, Map<ILPIssueDef, List<ILPTopic>>> ();

            // Example: t1 and t2 in issue I1 of course C. For t1 no map exists for C, so {I1:[t1]}
            // is created and stored; for t2 the map and list exist, so t2 is appended, giving
            // {C:{I1:[t1,t2]}}. The puts in this loop store the same maps again when they already
            // exist.
            for (ILPTopic topic : exportedTopics) {
            	// A topic with a null issue throws here; the catch below turns that into a false
            	// result for the whole export.
            	Map<ILPIssueDef, List<ILPTopic>> issueTopics = topicMap.get (topic.getIssue ().getCourse ());
            	if (issueTopics != null) {
            		List<ILPTopic> topics = issueTopics.get (topic.getIssue ());
            		if (topics != null) {
            			topics.add (topic);
            		} else {
            			topics = new ArrayList<ILPTopic> (Arrays.asList (topic));
            		}
            		issueTopics.put (topic.getIssue (), topics);
                } else {
                	List<ILPTopic>  topics = new ArrayList<ILPTopic> (Arrays.asList (topic));
                	issueTopics = new HashMap<ILPIssueDef, List<ILPTopic>> ();
					issueTopics.put (topic.getIssue (), topics);
                }
            	topicMap.put (topic.getIssue ().getCourse (), issueTopics);
			}
			
            GDataXMLElement coursesElement = GDataXMLNode.elementWithName ("courses");
            for (ILPCourseDef course : topicMap.keySet ()) {
				GDataXMLElement issuesElement = GDataXMLNode.elementWithName ("issues");
				for (ILPIssueDef issue : topicMap.get (course).keySet ()) {
					List<ILPTopic> topics = topicMap.get (course).get (issue);
					// Every list built above starts with one item, so every issue collected here
					// passes this check.
					if (topics != null && topics.size () >= 1) {
						GDataXMLElement issueElement = GDataXMLNode.elementWithName ("issue");
                        issueElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("issueId", issue.getIssueId ()));
                        issueElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("reference", issue.getReference ()));
						// The exporter receives the group and transaction and builds the XML for
						// this issue's topics.
						GDataXMLElement topicElements = exporter.topicsElementForTopics_forGroup_withTransaction (topics, group, transaction);
						issueElement.addChild (topicElements);
						
						issuesElement.addChild (issueElement);
					}
				}
				// Course attributes are added after its issues are collected; a course element is
				// written for every course key.
				GDataXMLElement courseElement = addAttributsToElement_withCourse (GDataXMLNode.elementWithName ("course"), course);
				courseElement.addChild (issuesElement);
				coursesElement.addChild (courseElement);
			}
			// Returns writeIntoSharedDocument's result, so a failed write also gives false.
			return writeIntoSharedDocument (outputFile, group, transaction, coursesElement, "user topics");
		} catch (Exception e) {
			logger.error ("Could not export shared topic, reason: ", e);
		}
		return false;
	}

	/**
	 * Same grouping and XML layout as the topic export, writing notes.xml with the note exporter;
	 * any exception is logged and gives false.
	 */
	static boolean exportSharedNotes_forGroup_inTransaction (final List<ILPNote> exportedNotes, final ILPGroup group,
			final ILPSharingTransaction transaction) {
		// We create an xml element from the notes items
		ILPNoteExporter exporter = new ILPNoteExporter ();
		try {
			String fileDirectory = ILPSharingService.instance ().sharingOutboxPathForGroupId_withTransactionId (group.getGroupID (), transaction.getTransactionID ());
			File outputFile = new File (fileDirectory, "notes.xml");

			FileHelper.assureDirectoryExistsForFilePath (outputFile);
			Map<ILPCourseDef, Map<ILPIssueDef, List<ILPNote>>> noteMap = new HashMap<ILPCourseDef, Map<ILPIssueDef, List<ILPNote>>> ();

			// A new issue map is stored in noteMap only when first created; later notes change
			// that map in place, so it needs no re-put.
			for (ILPNote note : exportedNotes) {
				Map<ILPIssueDef, List<ILPNote>> issueNotes = noteMap.get (note.getIssue ().getCourse ());
				if (issueNotes != null ) {
					List<ILPNote> notes = issueNotes.get (note.getIssue ());
					if (notes != null) {
						notes.add (note);
					} else {
						notes = new ArrayList<ILPNote> (Arrays.asList (note));
					}
					issueNotes.put (note.getIssue (), notes);
				} else  {
					List<ILPNote> notes = new ArrayList<ILPNote> (Arrays.asList (note));
					
	                issueNotes = new HashMap<ILPIssueDef, List<ILPNote>> ();
	                issueNotes.put (note.getIssue (), notes);
	                noteMap.put (note.getIssue ().getCourse (), issueNotes);
				}    
            }
            
            GDataXMLElement coursesElement = GDataXMLNode.elementWithName ("courses");
            for (ILPCourseDef course : noteMap.keySet ()) {
				GDataXMLElement issuesElement = GDataXMLNode.elementWithName ("issues");
				for (ILPIssueDef issue : noteMap.get (course).keySet ()) {
					List<ILPNote> notes = noteMap.get (course).get (issue);
					if (notes != null && notes.size () >= 1) {
						GDataXMLElement issueElement = GDataXMLNode.elementWithName ("issue");
                        issueElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("issueId", issue.getIssueId ()));
                        issueElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("reference", issue.getReference ()));
						GDataXMLElement noteElements = exporter.notesElementForNotes_forGroup_withTransactionp (notes, group, transaction);
						issueElement.addChild (noteElements);
                    
						issuesElement.addChild (issueElement);
					}
				}
				GDataXMLElement courseElement = addAttributsToElement_withCourse (GDataXMLNode.elementWithName ("course"), course);
				courseElement.addChild (issuesElement);
				coursesElement.addChild (courseElement);
			}
			return writeIntoSharedDocument (outputFile, group, transaction, coursesElement, "notes");
		} catch (Exception e) {
			logger.error ("Could not export shared notes, reason: ", e);
		}
		return false;
	}

	/**
	 * Same layout as the notes export, writing answers.xml, but each answer's issue is reached
	 * through its question and exercise. A null anywhere in that chain throws and makes the whole
	 * export return false.
	 */
	static boolean exportSharedAnswers_forGroup_inTransaction (final List<ILPAnswer> exportedAnswers, final ILPGroup group,
			final ILPSharingTransaction transaction) {
		// We create an xml element from the answer items
		ILPAnswerExporter exporter = new ILPAnswerExporter ();
		try {
			String fileDirectory = ILPSharingService.instance ().sharingOutboxPathForGroupId_withTransactionId (group.getGroupID (), transaction.getTransactionID ());
			File outputFile = new File (fileDirectory, "answers.xml");

			FileHelper.assureDirectoryExistsForFilePath (outputFile);
			Map<ILPCourseDef, Map<ILPIssueDef, List<ILPAnswer>>> answerMap = new HashMap<ILPCourseDef, Map<ILPIssueDef, List<ILPAnswer>>> ();

			for (ILPAnswer answer : exportedAnswers) {
				// Resolving the issue once per answer keeps the course lookup and the issue key
				// consistent for the branches below.
				ILPIssueDef issue = answer.getQuestion ().getExercise ().getIssue ();
				Map<ILPIssueDef, List<ILPAnswer>> issueAnswers = answerMap.get (issue.getCourse ());
				if (issueAnswers != null ) {
					List<ILPAnswer> answers = issueAnswers.get (issue);
					if (answers != null) {
						answers.add (answer);
					} else {
						answers = new ArrayList<ILPAnswer> (Arrays.asList (answer));
					}
					issueAnswers.put (issue, answers);
				} else  {
					List<ILPAnswer> answers = new ArrayList<ILPAnswer> (Arrays.asList (answer));
					
	                issueAnswers = new HashMap<ILPIssueDef, List<ILPAnswer>> ();
	                issueAnswers.put (issue, answers);
	                answerMap.put (issue.getCourse (), issueAnswers);
				}    
            }
            
            GDataXMLElement coursesElement = GDataXMLNode.elementWithName ("courses");
            for (ILPCourseDef course : answerMap.keySet ()) {
				GDataXMLElement issuesElement = GDataXMLNode.elementWithName ("issues");
				for (ILPIssueDef issue : answerMap.get (course).keySet ()) {
					List<ILPAnswer> answers = answerMap.get (course).get (issue);
					if (answers != null && answers.size () >= 1) {
						GDataXMLElement issueElement = GDataXMLNode.elementWithName ("issue");
                        issueElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("issueId", issue.getIssueId ()));
                        issueElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("reference", issue.getReference ()));
						GDataXMLElement noteElements = exporter.answersElementForAnswers_forGroup_withTransaction (answers, group, transaction);
						issueElement.addChild (noteElements);
                    
						issuesElement.addChild (issueElement);
					}
				}
				GDataXMLElement courseElement = addAttributsToElement_withCourse (GDataXMLNode.elementWithName ("course"), course);
				courseElement.addChild (issuesElement);
				coursesElement.addChild (courseElement);
			}
			return writeIntoSharedDocument (outputFile, group, transaction, coursesElement, "answers");
		} catch (Exception e) {
			logger.error ("Could not export shared answers, reason: ", e);
		}
		return false;
	}

	/**
	 * Copies the media file behind each shared link encrypted into the transaction's outbox
	 * folder, skipping OneNote and website links. One failing link sets the result to false but
	 * does not stop the remaining links. A missing source file only logs a warning in the copy
	 * method, so it does not make the result false.
	 */
	static boolean exportSharedMediaFromLinks_forGroup_inTransaction (final List<ILPLink> sharedLinks, final ILPGroup group,
			final ILPSharingTransaction transaction) {
		boolean isOK = true;
		for (ILPLink sharedLink: sharedLinks) {
			String linkURIString = sharedLink.getUrl();
			try {
				// A link whose type is null throws here and is counted as a failure of that link.
				if (!sharedLink.getLinkType ().equals (ILPLink.LinkType.LINK_TYPE_ONENOTE) && !sharedLink.getLinkType ().equals (ILPLink.LinkType.LINK_TYPE_WEBSITE)) {
					copyFileToSharedDataEncrypted_forGroup_inTransaction (linkURIString, group, transaction);
				}
			} catch (Exception e) {
				logger.error ("Could not export shared media " + linkURIString + ", reason: " + e);
				isOK = false;
			}
		}
		return isOK;
	}

	/** Write scenarioSpecifications to a file. */
	static boolean exportSharedScenarioSpecifications_forGroup_inTransaction (final List<ILPScenarioSpecification> sharedScenarioSpecifications, final ILPGroup group,
			final ILPSharingTransaction transaction) {
		// A scenario that fails to build is logged and left out, and the file is still written
		// with the others; an empty list writes a "scenarios" element with no children. Only
		// errors outside the per-scenario build, such as path or write failures, give false.
		try {
			List<GDataXMLElement> children = new ArrayList<GDataXMLElement> ();
			for (final ILPScenarioSpecification scenarioSpecification : sharedScenarioSpecifications) {
				ILPScenarioExporter exporter = new ILPScenarioExporter ();
				try {
					GDataXMLElement scenarioElement = GDataXMLNode.elementWithName ("scenario");;
					// The false argument is passed on to the scenario exporter for each scenario
					// element it builds.
					scenarioElement.addChild (exporter.buildScenarioSpecificationXMLDocument (scenarioSpecification, transaction, false));
					children.add (scenarioElement);
				} catch (Exception e) {
					logger.error ("Could create xml for scenarioSpecification: " + scenarioSpecification + ", reason: ", e);
				}
			}

			String fileDirectory = ILPSharingService.instance ().sharingOutboxPathForGroupId_withTransactionId (group.getGroupID (), transaction.getTransactionID ());
			File outputFile = new File (fileDirectory, "scenarios.xml");
			FileHelper.assureDirectoryExistsForFilePath (outputFile);

			GDataXMLElement rootElement = GDataXMLNode.elementWithName ("scenarios");
			rootElement.addChildren (children);

			return writeIntoSharedDocument (outputFile, group, transaction, rootElement, "scenarios");

		} catch (Exception e) {
			logger.error ("Could export shared scenarioSpecifications, reason: ", e);
			return false;
		}
	}

	/**
	 * Groups definitions by permission product, builds one element per product with
	 * ILPPermissionProductExporter, and writes permissions.xml. A product flagged as misconfigured
	 * is logged, reported to the user as "message.internalError" and skipped; any other error
	 * skips the product with only a log line. The file is written even when every product was
	 * skipped.
	 */
	@SuppressWarnings ("unchecked")
	public static boolean exportSharedPermissionDefinitions_forGroup_inTransaction (final List<ILPPermissionDefinition> sharedPermissionDefinitions, final ILPGroup group,
			final ILPSharingTransaction transaction) {
		try {
			Map<ILPPermissionProduct, List<ILPPermissionDefinition>> productDefinitionsMap = new HashMap<ILPPermissionProduct, List<ILPPermissionDefinition>> ();
			for (ILPPermissionDefinition permissionDefinition : sharedPermissionDefinitions) {
				ILPPermissionProduct permissionProduct = permissionDefinition.getPermissionProduct ();
				// A product with any number of definitions ends up as one map entry holding all of
				// them; definitions without a product share the null key.
				if (!productDefinitionsMap.containsKey (permissionProduct)) {
					productDefinitionsMap.put (permissionProduct, new ArrayList<ILPPermissionDefinition> (Arrays.asList (permissionDefinition)));
				} else {
					productDefinitionsMap.get (permissionProduct).add (permissionDefinition);
				}
			}

			List<GDataXMLElement> children = new ArrayList<GDataXMLElement> ();
			for (Map.Entry<ILPPermissionProduct, List<ILPPermissionDefinition>> pd : productDefinitionsMap.entrySet ()) {
				try {
					ILPPermissionProductExporter permissionProductExporter = new ILPPermissionProductExporter ();
					children.add (permissionProductExporter.buildPermissionProductElement(pd,transaction));
				} catch (ILPPermissionSharingMisconfigurationException e) {
					logger.warn("Could not write permissionProduct: "+pd.getKey()+", into file.",e);
					ILPBaseRegistry.instance ().getViewHelper ().displayWarning ("message.internalError");
					continue;
				}catch (Exception e) {
					logger.error ("Could not create xml node from permissionProduct: " + pd);
					continue;
				}
			}

			String fileDirectory = ILPSharingService.instance ().sharingOutboxPathForGroupId_withTransactionId (group.getGroupID (), transaction.getTransactionID ());
			File outputFile = new File (fileDirectory, "permissions.xml");
			FileHelper.assureDirectoryExistsForFilePath (outputFile);

			GDataXMLElement rootElement = GDataXMLNode.elementWithName ("permissions");
			rootElement.addChildren (children);
			
			return writeIntoSharedDocument (outputFile, group, transaction, rootElement, "permissions");

		} catch (Exception e) {
			logger.error ("Could export shared permissionDefinitions, reason: ", e);
			return false;
		}
	}

	/**
	 * Wraps the given element as transaction > sharedItems > element, adds the group ID to the
	 * transaction element, then zips the document and encrypts it with the group's key. The label
	 * is used only in the success log line.
	 */
	private static boolean writeIntoSharedDocument(final File outputFile, final ILPGroup group, final ILPSharingTransaction transaction, 
			GDataXMLElement rootElement, final String label) {
		GDataXMLElement transactionElement;
		GDataXMLElement sharedItemsElement = GDataXMLNode.elementWithName ("sharedItems");
		sharedItemsElement.addChild (rootElement);
		transactionElement = transactionElementFromTransaction (transaction);
		transactionElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("groupId", group.getGroupID ()));
		transactionElement.addChild (sharedItemsElement);
		
		GDataXMLDocument xmlDocument = GDataXMLDocument.initWithRootElement (transactionElement);
		xmlDocument.setZipContent (true);
		xmlDocument.setDesEncrypter (group.createDESEncrypterForGroup ());
        if (xmlDocument.outputTo (outputFile, true)) {
   			logger.info ("Exported shared " + label + " successfully");
   			return true;
   		} else {
   			logger.error (String.format (Locale.ENGLISH, "Could not write shared notes file to %s during export", outputFile));
   			return false;
   		}
	}

	/**
	 * Copies the transaction's title, ISO creation date and ID into attributes, and its text into
	 * a child "text" element.
	 */
	private static GDataXMLElement transactionElementFromTransaction (ILPSharingTransaction transaction) {
		GDataXMLElement transactionElement =  GDataXMLNode.elementWithName ("transaction");
		transactionElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("title", transaction.getTitle ()));
		transactionElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("creationDate", ConverterUtil.formatISOTimestamp (transaction.getCreationDate ())));
		transactionElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("transactionId", transaction.getTransactionID ()));
	
		GDataXMLElement textElement = GDataXMLNode.elementWithName ("text");
		textElement.setStringValue (transaction.getText ());
		transactionElement.addChild (textElement);
		return transactionElement;
	}

	/**
	 * Null entries are skipped with a warning, so the result can have fewer course children than
	 * the list; an empty list gives an empty "courses" element.
	 */
	private static GDataXMLElement coursesElementForCourses (List<ILPCourseDef> courses) {
		GDataXMLElement coursesElement = GDataXMLNode.elementWithName ("courses");
		for (ILPCourseDef course : courses) {
			if (course == null) {
				logger.warn ("Cannot create course element with empty course");
				continue;
			}
			GDataXMLElement courseElement = GDataXMLNode.elementWithName ("course");
			courseElement = addAttributsToElement_withCourse (courseElement, course);
			coursesElement.addChild (courseElement);
		}
		return coursesElement;
	}

	/**
	 * Adds courseId, courseReference, courseTitle and mandantId to the given element and returns
	 * that same element.
	 */
	private static GDataXMLElement addAttributsToElement_withCourse (GDataXMLElement courseElement, ILPCourseDef course) {
		courseElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("courseId", course.getCourseId()));
		courseElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("courseReference", course.getReference ()));
		courseElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("courseTitle", course.getTitle ()));
		courseElement.addAttribute (GDataXMLNode.attributeWithName_stringValue ("mandantId", course.getMandantId()));
		return courseElement;
	}

	// Search for occurrences of link elements within a GDataXMLElement and replace the local media path
	// of each (except OneNote and website links) with the relative path into the shared data of the group/transaction.

	public static void modifyLinksInElement_forGroup_inTransaction (GDataXMLElement element, ILPGroup shareGroup,
			ILPSharingTransaction sharingTransaction) {

		// Only "link" children returned by elementsForName are changed; everything else in the
		// element stays as it was.
		List<GDataXMLElement> children = element.elementsForName ("link");
		boolean didModify = false;

		for (GDataXMLElement childElement : children) {
			// Links without a url attribute get the null default and are left untouched.
			String linkURIString = childElement.attributeForName_defaultValue ("url",null);
			// Null, if there is no link (text only)
			if (linkURIString != null)  {
				// The type attribute defaults to "" when absent before it is turned into a link
				// type.
				ILPLink.LinkType linktype = ILPLink.LinkType.get (childElement.attributeForName_defaultValue ("type", ""));
				if (!linktype.equals (ILPLink.LinkType.LINK_TYPE_ONENOTE) && !linktype.equals (ILPLink.LinkType.LINK_TYPE_WEBSITE)) {
					// Builds the shared-data URL from the link's file name, matching the name
					// copyFileToSharedDataEncrypted_forGroup_inTransaction uses for the copied
					// file.
					String relativeLinkURIStringInclApplicationScheme = createSharingDataRelativePath_forGroup_inTransaction (linkURIString,
							shareGroup, sharingTransaction);
					//Exported relative link path
					GDataXMLAttribute relativeLinkURLAttr = GDataXMLNode.attributeWithName_stringValue ("url", relativeLinkURIStringInclApplicationScheme);
					childElement.addAttribute (relativeLinkURLAttr);
					// Every occurrence of the original URI in the parent's CDATA text is replaced
					// with the new URL, so references inside the text match the rewritten
					// attribute; blank text is left alone.
					String content = element.getCDATAContentString ();
					if (StringHelper.isNotBlank (content)) {
						//if necessary replace existing link ref in topic text with the new shared file path
						content = content.replace (linkURIString, relativeLinkURIStringInclApplicationScheme);
						element.setTextAsCData (content);
					}
					// replace absolute with relative path
					relativeLinkURLAttr = GDataXMLAttribute.attributeWithName_stringValue ("url", relativeLinkURIStringInclApplicationScheme);
					childElement.addAttribute (relativeLinkURLAttr);
					didModify = true;
				}
			}
		}
		// Runs only when at least one link was rewritten.
		if (didModify) {
			element.addChildren (children);
		}
	}

	/**
	 * Leaves the topic untouched when its value is null, starts with "http" (which also covers
	 * https), or already starts with the application URL scheme. Otherwise it replaces both the
	 * element text and the href attribute with the shared-data URL built from the file name.
	 */
	public static void modifyTopicInElement_forGroup_inTransaction (GDataXMLElement topicElement, ILPGroup shareGroup,
			ILPSharingTransaction sharingTransaction) {

		String topicURIString = topicElement.stringValue();
		if (topicURIString == null || topicURIString.startsWith ("http") || topicURIString.startsWith (ILPBookSettingsHelper.instance ().applicationUrlSchemeComplete ())) {
			// web urls and application scheme urls are left unchanged
			return;
		}
		String relativeTopicURIStringInclApplicationScheme = createSharingDataRelativePath_forGroup_inTransaction (topicURIString, shareGroup, sharingTransaction);

		topicElement.setStringValue (relativeTopicURIStringInclApplicationScheme);
		GDataXMLAttribute relativeTopicURLAttr = new GDataXMLAttribute("href",relativeTopicURIStringInclApplicationScheme);
		topicElement.addAttribute (relativeTopicURLAttr);
	}

	// Returns a (not absolute) path which can be resolved as URL
	private static String createSharingDataRelativePath_forGroup_inTransaction (String absoluteURIString, 
			ILPGroup shareGroup, ILPSharingTransaction sharingTransaction) {
		// Only the file name of the decoded path is kept, so two media files with the same name in
		// different folders map to the same shared path.
		String absoluteFilePathString = ILPBookTypes.decodeUserDataURLString (absoluteURIString);

		File mediaFile = new File (absoluteFilePathString);
		String mediaFileName = mediaFile.getName ();

		// Example: for media file "photo.jpg" the result is the encoded shared-data path of the
		// group/transaction plus "/photo.jpg", then passed through normalizeForFilePath.
		String relativeFilePathString = ILPSharingService.instance ().sharedDataPathForGroupId_withTransactionId (shareGroup.getGroupID (),
				sharingTransaction.getTransactionID ());
		String relativeFilePathInclApplicationSchemeString = ILPBookTypes.encodeSharedDataURLString (relativeFilePathString);
		relativeFilePathInclApplicationSchemeString = relativeFilePathInclApplicationSchemeString + "/" + mediaFileName;
		relativeFilePathInclApplicationSchemeString = StringHelper.normalizeForFilePath (relativeFilePathInclApplicationSchemeString);
		return relativeFilePathInclApplicationSchemeString;
	}

	/** Copy the media file of a link encrypted into the sharing outbox folder of a particular group/transaction. */
	public static void copyFileToSharedDataEncrypted_forGroup_inTransaction (String linkURIString,
			ILPGroup shareGroup, ILPSharingTransaction sharingTransaction) throws Exception {
		// Create a group/transaction destination dir if necessary, then copy media
		DESEncrypter desEncryption = shareGroup.createDESEncrypterForGroup ();

		// The destination is the group/transaction outbox folder, the same folder the item XML
		// files are written to.
		String absoluteDirPathString = ILPSharingService.instance ().sharingOutboxPathForGroupId_withTransactionId (shareGroup.getGroupID (),
				sharingTransaction.getTransactionID ());

		String absoluteSrcPathString = ILPBookTypes.decodeUserDataURLString (linkURIString);
		File srcFile = new File (absoluteSrcPathString);
		
        // A missing source file is only logged and the method returns normally, so callers do not
        // see it as a failure.
        if (srcFile.exists ()) {
            String destFileName = srcFile.getName ();
            File destFile = new File (absoluteDirPathString, destFileName);
            
            FileHelper.assureDirectoryExistsForFilePath (destFile);
            // The copy keeps the source file's name and is encrypted with the group's key, the
            // same key used for the transaction's XML files.
            desEncryption.encrypt (srcFile, destFile);
        } else {
            logger.warn ("Could not copy media file to transaction folder. File does not exist. ");
        }
	}
}
