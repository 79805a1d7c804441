/*
 * Imports definition rows from a CSV export into topics and then, if asked, rewrites each topic's
 * text into HTML that crosslinks words matching other topic titles. The grab methods reset the
 * order counter, store the course and default issue, and delegate to the superclass reader.
 * buildObject turns the current row into a new or updated topic with a database-stored resource, a
 * tag and website links. finalizeParsing then runs crosslinkAndAddHTMLBodyOnTopics inside one
 * transaction when the crosslink flag is set. The course, default issue, topic definition and
 * order counter are instance state shared by all rows of one import.
 */
package ch.miretec.ilp.book.pa;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.base.ex.DataException;
import ch.miretec.ilp.base.fo.NSCharacterSet;
import ch.miretec.ilp.base.fo.NSScanner;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.base.pa.ParserException;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.misc.TransactionManager;

import java.io.IOException;
import java.net.URL;
import java.sql.SQLException;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;

/**
 * Subclasses can override the three extract methods to take the tag, title and issue from a cell.
 */
public class ILPBasicDefinitionGrabber extends AbstractPersistentCSVReader {
	
	//	------------	Static Fields	------------
	
	private static ILogger	logger = ILPLogManager.getLogger(ILPBasicDefinitionGrabber.class);
	
	public static String	LIST_SEPARATOR = ";";
	/**
	 * Text wrapped in this marker is never crosslinked, and the marker itself is removed from the
	 * plain text and from the generated HTML.
	 */
	public static String 	kDoNotLinkMarker = "___";
	
	/**
	 * Passed to the superclass grab methods as the expected row count.
	 */
	static final int		kEstimatedObjectsToParse = 1800;
	static final int		kMaxObjectsToParse = 10000;
	/**
	 * Minimum column count a row needs; with fewer, buildObject logs an error and returns null.
	 */
	static final int		kColumns = 3;
	
	/**
	 * Column indices read by buildObject through parsedValue.
	 */
	static final int		kTitleCol = 0;
	static final int		kDefinitionCol = 1;
	static final int		kLinksCol = 2;
	static final int		kLinkTitlesCol = 3;
	
	
	//	------------	Fields	------------
	
	int order = 0;
	
	/**
	 * Limits the title searches made while crosslinking, and selects the topics to finalize when
	 * no default issue is set.
	 */
	private ILPCourseDef currentCourse;
	/**
	 * Returned by extractIssue, so it becomes the issue of new topics; it also limits title
	 * searches and selects the topics to finalize.
	 */
	private ILPIssueDef defaultIssue;
	/**
	 * Attached only to topics that buildObject creates; topics it updates keep their existing
	 * definition.
	 */
	private ILPTopicDefinition topicDefinition;
	
	/**
	 * Read by finalizeParsing to decide whether the crosslink pass runs.
	 */
	private boolean crosslinkAndAddHTMLBody;
	
	//	------------	Constructors	------------
	
	public ILPBasicDefinitionGrabber() throws IOException {
		super();
	}
	
	
	//	------------	Override these in subclasses to get infos out of filenames or tags or...
	
	/**
	 * Allows to extract a tag from a cell. Tags are used to organize ILPTopics within
	 * an ILPIssueDef. If subclasses don't need to extract tags, just return null
	 * and a tag containing the name of this ILPIssueDef will be created.
	 * @param string
	 * @return
	 */
	public String extractClassificationName(String string) {
		// With null, buildObject uses the issue title as the tag and links no classification.
		return null;
	}
	
	/**
	 * Allows to extract a title from a cell. Sometimes it is needed to split down titles
	 * to get some object reference as title. Just override if this has to happen,
	 * otherwise the unmodified title will be stored as title.
	 * @param string
	 * @return
	 */
	public String extractTopicTitle(String string) {
		return string;
	}
	
	/**
	 * Allows to extract an ILPIssueDef. Return null if really no specific
	 * one should be fetched/created. Otherwise the defaultIssue will be used if set.
	 * @return
	 */
	public ILPIssueDef extractIssue() {

		// If no default issue is set, null is passed on as the issue for title lookups and for new
		// topics.
		if(getDefaultIssue() != null) {
			return getDefaultIssue();
		}
		
		return null;
	}
	
	//	------------	AbstractParser	------------
	
	@Override
	public ILPTopic buildObject() throws DataException {
			
		// Any exception below is logged with the current line number and rethrown wrapped in a
		// DataException.
		try {
			ILPCourseManager cm = ILPCourseManager.instance();
			int numberOfColumns = this.getCsvReader().getColumnCount();
			if (numberOfColumns >= kColumns) {
				String nothingParsed;
				String topicString = parsedValue(kTitleCol);
				String resourceString = StringHelper.trim(parsedValue(kDefinitionCol));
				String title = extractTopicTitle(topicString);
				
				ILPIssueDef issue = extractIssue();
				// The title is matched within the issue; with several candidates only the first is
				// updated.
				List<ILPTopic> topicCandidates = cm.fetchTopicsMatchingTitle_issue(title, issue);

				ILPTopic t = null;
				if(topicCandidates.size()>=1) {
					// update
					t = topicCandidates.get(0);
				}
				else {
					// A new topic gets an empty access path, the static HTML type and a
					// database-stored XHTML resource; both sides of the topic-resource relation
					// are set before anything is stored.
					t = new ILPTopic();
					// create topic
					t.setIssue(issue);
					
					t.setTitle(title);
					t.setAccessPath("");
					t.setType(ILPTopic.TopicType.TOPIC_TYPE_STATIC_HTML.getCode());
	
					//	create resource				
					ILPResource resource = new ILPResource(ILPResource.ResourceLocation.RESOURCE_LOCATION_DATABASE);
					resource.setMediaType("application/xhtml+xml");
					resource.setIssue(issue);				
					t.setResource(resource);
	
					t.setTopicDefinition(topicDefinition);
					resource.setTopic(t);
					
					// The topic is stored before its resource, which refers to it.
					ILPPersistenceManager.instance().getTopicDao().create(t);
					ILPPersistenceManager.instance().getResourceDao().create(resource);
				}
				
				ILPResource resource = t.getResource();
				// The definition text replaces the resource text on every import, including for
				// existing topics.
				resource.setDataString(resourceString);
				// Post-increment: after a grab method resets the counter to 1, the first row gets
				// order 1, the second 2, and so on.
				t.setOrder(order++);
				t.setLevel(1);
				// The plain text is the title, a colon, then the definition with HTML removed and
				// markers stripped; for example, title Atom with text A ___small___ particle gives
				// Atom: A small particle.
				resource.setPlainDataString(
					String.format(Locale.ENGLISH, "%s: %s",
						title,
						HTMLUtils.stringByConvertingHTMLToPlainText(resourceString).replace(kDoNotLinkMarker, "")));
				
				//	link topic with classification and override tag
				String tag = extractClassificationName(topicString);
				// A blank tag falls back to the issue title, so the topic must then have an issue,
				// or the call throws and the row fails as a DataException.
				if (StringUtils.isNotBlank(tag)) {
					t.linkWithClassificationType_name(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_ASPECT, tag);
					t.setTag(tag);
				} else {
					t.setTag(t.getIssue().getTitle());
				}
				
				//	Links
				
				String linksString = this.parsedValue(kLinksCol);
				String linkNamesString = this.parsedValue(kLinkTitlesCol);
				String[] links = null;
				String[] linkNames = null;

				// An empty links cell leaves the array null, so the topic's existing links stay
				// untouched.
				if(linksString.length() > 0) {
					links = linksString.split("\n");
				}
				if(linkNamesString.length() > 0) {
					linkNames = linkNamesString.split("\n");
				}
				ILPLink link;
				
				if(links != null) {
					
					//	remove Links
					if(t.getLinks() != null) {
						// Only website-type links are removed, and the topic is updated after each
						// removal; the iterator is closed in finally, even on failure.
						CloseableIterator<ILPLink> li = t.getLinks().closeableIterator();
						try {
						while (li.hasNext()) {
							link = li.next();
							if(link.getTypeCode() == ILPLink.LinkType.LINK_TYPE_WEBSITE.getCode()) {
								t.removeLinksObject(link);
								ILPPersistenceManager.instance().getTopicDao().update(t);
							}
						}
						} finally {
						if(li!=null) {
							li.close();						
						}
						}
					}
					for(int i=0;i<links.length;i++) {
						link = new ILPLink();
						link.setName(linkNames!=null && linkNames.length>i ? linkNames[i] : "");
						link.setType(ILPLink.LinkType.LINK_TYPE_WEBSITE.getCode());
						nothingParsed = links[i];
						if(nothingParsed != null && !nothingParsed.startsWith("http")) {
							nothingParsed = "http://" + nothingParsed;
						}
						link.setUrl(nothingParsed);
						link.setTopic(t);
						
						ILPPersistenceManager.instance().getLinkDao().create(link);
					}
				}
				
				// The final updates store order, level, tag and text for both new and existing
				// topics.
				ILPPersistenceManager.instance().getTopicDao().update(t);				
				ILPPersistenceManager.instance().getResourceDao().update(resource);				
				return t;
			}
			// Reached only when the row has too few columns; the method then returns null.
			logger.error("File has to few columns for ILPBasicDefinitionGrabber");
		} catch (Exception e) {
			logger.error("Could not build object of line " + this.getLineNumber() + ": " + e);
			throw new DataException(e);
		}

		return null;
	}
	
	@Override
	public void finalizeParsing() {
		
		// The superclass finishes its own parsing before the crosslink pass starts.
		super.finalizeParsing();
		
		if(isCrosslinkAndAddHTMLBody()) {
			try {
				// The transaction wraps every topic update of the pass; holding the connection
				// source's monitor excludes other code that synchronizes on the same object. Only
				// SQLException reaches the catch below, because per-topic errors are caught inside
				// the loop.
				synchronized(ILPPersistenceManager.instance().getConnectionSource()) {
					TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {

						@Override
						public Void call() throws Exception {
							crosslinkAndAddHTMLBodyOnTopics();
							return null;
						}
						
					});
				}
			} catch (SQLException e) {
				logger.error("Could not parse crosslink definitions.", e);
			}
		}
	}
	
	/**
	 * Add HTML-Body to every ILPTopic's ILPResource and access other ILPTopics via the TopicTitle.
	 * 
	 * + add link to definitionTopic or Topic.
	 * 
	 */
	public void crosslinkAndAddHTMLBodyOnTopics() {
				
		ILPCourseManager cm = ILPCourseManager.instance();
		
		//	Split it into words - we have to get all the definitions so we have to match later the topicTitle
		//	as soon as we get them and then replace the string with the specific <a href=...>...</a>
		//	link
		
		NSCharacterSet cs = NSCharacterSet.
			whitespaceAndNewlineCharacterSet().
			formUnionWithCharacterSet(NSCharacterSet.punctuationCharacterSet());
	
		// The start template is a format string that receives the HTML-encoded topic title; the
		// end template closes the body.
		String toDescription = LocalizedString.getInstance().lookup("html.topicHtmlTemplate.start");
		String afterDescription = LocalizedString.getInstance().lookup("html.topicHtmlTemplate.end");
		
		
		List<ILPTopic> topics;
		try {
			// If the topics cannot be fetched, the whole pass is skipped.
			topics = topicsToFinalize();
		} catch (PersistenceException ex) {
			logger.error("Could not fetch topics to finalize", ex);
			return;
		}
		
		for (ILPTopic topic : topics) {
			
			try {
				
				logger.debug("Processing topic: " + topic.getTitle());
				// The stored definition is rescanned word by word and rebuilt into the buffer with
				// anchors inserted.
				String content = topic.getResource().getDataString();
				int contentLen = content.length();
				StringBuffer buf = new StringBuffer(contentLen);
				NSScanner scanner = NSScanner.scannerWithString(content);
				// No characters are skipped, so every run of separators is scanned explicitly and
				// copied into the output.
				scanner.setCharactersToBeSkipped(null);
		
				buf.append(String.format(Locale.ENGLISH, toDescription, HTMLUtils.stringByEncodingHTMLEntities(topic.getTitle())));

				// The two words before the current one are kept so two- and three-word titles can
				// be matched; both are cleared after a link so already linked words are not joined
				// again.
				String lastSuccessfulAttempt = null; // used as base
				String last2SuccessfulAttempt = null; // used as base
			
				while (!scanner.isAtEnd()) {
				
					NSScanner.StringWrapper stringWrapper = new NSScanner.StringWrapper();
					boolean replacedBlock = false;
	
					// A separator run containing a newline gets a br tag after it; a run
					// containing the marker becomes a single space and marks the following word as
					// not linkable.
					if(scanner.scanCharactersFromSet_intoString(cs, stringWrapper)) {
					
						//	Replace newlines with HTML-Tags :/
						String s = stringWrapper.stringValue;
						
						if(s.contains(kDoNotLinkMarker)) {
							replacedBlock=true;
							s = " ";
						}
						
						if(s.contains("\n")) {
							buf.append(String.format(Locale.ENGLISH, "%s<br/>", s));
						} else {
							buf.append(s);
						}
					} 
					
					if(scanner.isAtEnd()) {
						break;
					}
					
					// Reads the next word, up to the next separator.
					scanner.scanUpToCharactersFromSet_intoString(cs, stringWrapper);
					
					//	Then match the topicTitle with the word from the set..
					
					String word = stringWrapper.stringValue;
					
					if(StringUtils.isBlank(word)) {
						continue;
					}
					
					String token = pruneToken(word);
					ILPTopic foundTopic = null;
					
					// Tokens StringHelper rates as lowercase are never looked up; they are
					// appended as is and shifted into the word history, as are marker-wrapped
					// words, which lose their markers.
					if(StringHelper.isLowercase(token)) {
						buf.append(word);
						last2SuccessfulAttempt = lastSuccessfulAttempt;
						lastSuccessfulAttempt = word;						
						continue;
					}
					else if(replacedBlock || (word.startsWith(kDoNotLinkMarker) && word.endsWith(kDoNotLinkMarker))) {
						last2SuccessfulAttempt = lastSuccessfulAttempt;
						lastSuccessfulAttempt = word.replace(kDoNotLinkMarker, "");
						buf.append(lastSuccessfulAttempt);
						continue;
					}
					else {
						
						// The first search uses the full token length as minimum; exactly one
						// match is taken, while several leave the word unlinked as ambiguous.
						int tokenSize = token.length();
						List<ILPTopic> topicMatches = cm.fetchTopicsWithSimilarTitle_minLength_searchWithLike_issue_course(token, tokenSize, false, this.defaultIssue, this.currentCourse);
						if(topicMatches.size() == 1) {
							foundTopic = topicMatches.get(0);
						} 
						else if(topicMatches.size()>1) {
							logger.debug(String.format("Found %d matches on title: %s, ignoring", topicMatches.size(), token));
							buf.append(word);
							last2SuccessfulAttempt = lastSuccessfulAttempt;
							lastSuccessfulAttempt = word;
							continue;
						}
	
						if(foundTopic==null) {	//	double check by searching for like
							// The fallback minimum is 70% of the token length, rounded and at
							// least 3; token Molecules with length 9 gives round(6.3) = 6, and Ion
							// with length 3 gives 3.
							tokenSize = (int) Math.round(Math.max(3.0, tokenSize*0.7));
							foundTopic = cm.fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(token, tokenSize, true, false, this.defaultIssue, this.currentCourse);
						}
						
						// A match counts only if its title length is close to the token length; a
						// match on the current topic itself is written as plain text.
						if(isReasonableDefinitionTopic_forToken(foundTopic, token)) {
							
							if(foundTopic.equals(topic)) {
								//	link to itself has no benefit
								buf.append(word);
								last2SuccessfulAttempt = lastSuccessfulAttempt;
								lastSuccessfulAttempt = word;
								continue;
							}
							
							// The anchor uses class Querverweis, points at the found topic's
							// encoded title and keeps the original word as its text.
							buf.append(String.format(Locale.ENGLISH, "<a class=\"Querverweis\" href=\"http://localhost/topicTitle/%s\">%s</a>", HTMLUtils.stringByEncodingHTMLEntities(foundTopic.getTitle()), word));
							last2SuccessfulAttempt = null; // used as base
							lastSuccessfulAttempt = null;
							continue;
						}
						
						//	try again combining previous and this token
						String words2 = null;
						String token2 = null;
						int token2Minlen = 0;
						ILPTopic foundTopic2 = null;
						// Joins the previous word with this one; the minimum length is 70% of the
						// shorter word, cut to an int and at least 3, so Cell and membrane give
						// max(3, 2.8) = 3.
						if(lastSuccessfulAttempt != null) {
							words2 = lastSuccessfulAttempt + " " + word;
							token2 = pruneToken(words2);							
							token2Minlen = (int) Math.max(3.0, Math.min(lastSuccessfulAttempt.length(), word.length())*0.7);
							foundTopic2 = cm.fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(token2, token2Minlen, true, false, this.defaultIssue, this.currentCourse);
						}
														
						if(isReasonableDefinitionTopic_forToken(foundTopic2, token2)) {
							
							if(foundTopic2.equals(topic)) {
								//	link to itself has no benefit
								buf.append(word);
								lastSuccessfulAttempt = word;
								continue;
							}
							
							// The previous word was already appended, so its last occurrence is
							// deleted and the anchor covers both words; the separator that
							// followed it stays in front of the anchor. A match at index 0 is not
							// deleted.
							int foundAt = buf.lastIndexOf(lastSuccessfulAttempt);
	
							if(foundAt > 0) {
								//	remove "token" from string
								buf.delete(foundAt, foundAt + lastSuccessfulAttempt.length());
							}
							buf.append(String.format(Locale.ENGLISH, "<a class=\"Querverweis\" href=\"http://localhost/topicTitle/%s\">%s</a>", HTMLUtils.stringByEncodingHTMLEntities(foundTopic2.getTitle()), words2));
							lastSuccessfulAttempt = null;
							continue;
						}
						else if(last2SuccessfulAttempt != null) {
	
							//	try again combining previous, this and next token
							
							String words3 = last2SuccessfulAttempt + " " + lastSuccessfulAttempt + " " + word;
							// Three-word attempt; it reuses the minimum length computed for the
							// two-word attempt.
							String token3 = pruneToken(words3);							
							ILPTopic foundTopic3 = cm.fetchTopicWithSimilarTitle_minLength_searchWithLike_returnFirstOnMultiple_issue_course(token3, token2Minlen, true, false, this.defaultIssue, this.currentCourse);
							
							if(isReasonableDefinitionTopic_forToken(foundTopic3, token3)) {
								
								if(foundTopic3.equals(topic) || lastSuccessfulAttempt == null) {
									//	link to itself has no benefit
									buf.append(word);
									last2SuccessfulAttempt = lastSuccessfulAttempt;
									lastSuccessfulAttempt = word;
									continue;
								}
								
								// Both earlier words are deleted from the buffer before the
								// three-word anchor is appended.
								int foundAt = buf.lastIndexOf(lastSuccessfulAttempt);
			
								if(foundAt > 0) {
									//	remove "token" from string
									buf.delete(foundAt, foundAt + lastSuccessfulAttempt.length());
								}
								foundAt = buf.lastIndexOf(last2SuccessfulAttempt);
			
								if(foundAt > 0) {
									//	remove "token2" from string
									buf.delete(foundAt, foundAt + last2SuccessfulAttempt.length());
								}
								buf.append(String.format(Locale.ENGLISH, "<a class=\"Querverweis\" href=\"http://localhost/topicTitle/%s\">%s</a>", HTMLUtils.stringByEncodingHTMLEntities(foundTopic3.getTitle()), words3));
								last2SuccessfulAttempt = null; // used as base
								lastSuccessfulAttempt = null;
								continue;
							}
						}
						
					}
	
					// With no match, the word is written unchanged and the history shifts by one
					// word.
					if(word != null) {
						buf.append(word);
					}
					last2SuccessfulAttempt = lastSuccessfulAttempt;
					lastSuccessfulAttempt = word;
					
				}	// end while scanner not at end
	
				//	Append the topic's links
				
				if(topic.getLinks().size() > 0) {
					// Appends a list of all the topic's links; a link with an empty name shows its
					// encoded URL as text.
					StringBuffer linkBuf = new StringBuffer(300);
					linkBuf.append("<div class=\"appendedLinks\"><h3 class='Link'>Links</h3><ul>");
					

		            Iterator<?> it = topic.getLinks().iterator();
		        	
		            while (it.hasNext()) {
		            	ILPLink link = (ILPLink) it.next();
		            	String linkUrl = HTMLUtils.stringByEncodingHTMLEntities(link.getUrl());
		            	String linkText;
		            	if(link.getName().length()>0) {
		            		linkText = HTMLUtils.stringByEncodingHTMLEntities(link.getName());
		            	}
		            	else {
		            		linkText = linkUrl;
		            	}
		            	linkBuf.append(String.format(Locale.ENGLISH, "<li class='none'><a class='ExternalLink' href='%s'>%s</a></li>", linkUrl, linkText));
		            }
		            
					linkBuf.append("</ul></div>");
					buf.append(linkBuf);
				}
				
				
				
				// The closing template ends the body, and the rebuilt HTML replaces the resource
				// text.
				buf.append(afterDescription);
				topic.getResource().setDataString(buf.toString());
				
				ILPPersistenceManager.instance().getTopicDao().update(topic);
				ILPPersistenceManager.instance().getResourceDao().update(topic.getResource());
			
			}
			catch (Exception ex) {
				// A failure on one topic is logged and the loop continues with the next topic.
				logger.warn("Could not crosslink topic: " + topic, ex);
			}
		
		}	// end for each topic
		
	}
	
	/**
	 * Topics of the default issue when one is set, otherwise the course topics with title as the
	 * sort key; subclasses may override this.
	 */
	protected List<ILPTopic> topicsToFinalize() throws PersistenceException {
		ILPCourseManager cm = ILPCourseManager.instance();
		List<ILPTopic> topics;
		if(this.defaultIssue!=null) {
			topics = cm.fetchAllTopicsOfIssue(this.defaultIssue);
		} else {
			topics = cm.fetchTopicsFromCourse_sortKey(currentCourse, "title", 0L);			
		}
		return topics;
	}
	
	/*
	 * Strips brackets, periods, colons and semicolons from a token.
	 */
	public String pruneToken(String token) {

		// Removes space-bracket and bracket-space pairs, every period, colon-space and every
		// semicolon; for example, Osmosis. becomes Osmosis.
		return token.
			replace(" (","").
			replace(") ", "").
			replace(".", "").
			replace(": ", "").
			replace(";", "");
	}
	
	/*
	 * Test if the title of an ILPTopic is close enough to the token.
	 */
	public boolean isReasonableDefinitionTopic_forToken(ILPTopic foundTopic, String token) {

		boolean isReasonableDefinition = false;
		
		if(foundTopic == null) {
			return false;
		}
		
		//					found. But test if the title length is reasonable or not,
		//					also without the last parenthesized part

		int tlen = foundTopic.getTitle().length();
		int tokenlen = token.length();
	
		// Token Enzymes (length 7) accepts title Enzyme (length 6); title Enzyme (biology) fails
		// this check but passes the next one, because the text before the bracket, Enzyme, has
		// length 6.
		if(Math.abs(tlen - tokenlen) <= 2) {	// could have a typo
			isReasonableDefinition = true;
		}
		
		if(!isReasonableDefinition && foundTopic.getTitle().endsWith(")")) {
			int loc = foundTopic.getTitle().lastIndexOf("(");
			// A title that begins with a bracket is not trimmed, since loc must be above 0.
			if(loc > 0) {
				tlen = StringHelper.trim(foundTopic.getTitle().substring(0, loc)).length();
				if(Math.abs(tlen - tokenlen) <= 2) {	// could have a typo
					isReasonableDefinition = true;
				}
			}
		}	//	else not reasonable..

		return isReasonableDefinition;
	}
	
	/**
	 * This path does not set the crosslink flag, so it keeps any earlier value, false by default;
	 * outdated objects are never deleted.
	 */
	public void grabDefinitions_forCourse_issue(String spreadsheetId, ILPCourseDef course, ILPIssueDef defaultIssue) throws ParserException {
		logger.info("Importing definitions...");

		// The order counter restarts at 1 for each import.
		this.order = 1;
		
		this.setCurrentCourse(course);
		this.setDefaultIssue(defaultIssue);
				
		super.grabWithUrlString_estimatedObjectsToParse_deleteOutdatedObjects(spreadsheetId, kEstimatedObjectsToParse, false);
	}

	/**
	 * Same as the spreadsheet variant, but reads from a URL and sets whether finalizeParsing
	 * crosslinks the imported topics.
	 */
	public void grabDefinitions_forCourse_issue_crosslinkAndAddHTMLBody(URL exportUrl, ILPCourseDef course, ILPIssueDef defaultIssue, boolean crosslinkAndAddHTMLBody) throws ParserException {
		logger.info("Importing definitions...");

		this.order = 1;
		
		this.setCurrentCourse(course);
		this.setDefaultIssue(defaultIssue);
		this.setCrosslinkAndAddHTMLBody(crosslinkAndAddHTMLBody);
		
		super.grabWithUrl_estimatedObjectsToParse_deleteOutdatedObjects(exportUrl, kEstimatedObjectsToParse, false);
	}

	
	//	------------	Getters/Setters	------------
	
	public ILPCourseDef getCurrentCourse() {
		return currentCourse;
	}

	public void setCurrentCourse(ILPCourseDef currentCourse) {
		this.currentCourse = currentCourse;
	}

	public ILPIssueDef getDefaultIssue() {
		return defaultIssue;
	}

	public void setDefaultIssue(ILPIssueDef defaultIssue) {
		this.defaultIssue = defaultIssue;
	}

	public boolean isCrosslinkAndAddHTMLBody() {
		return crosslinkAndAddHTMLBody;
	}

	public void setCrosslinkAndAddHTMLBody(boolean crosslinkAndAddHTMLBody) {
		this.crosslinkAndAddHTMLBody = crosslinkAndAddHTMLBody;
	}

	public ILPTopicDefinition getTopicDefinition() {
		return topicDefinition;
	}

	public void setTopicDefinition(ILPTopicDefinition topicDefinition) {
		this.topicDefinition = topicDefinition;
	}
	
}
