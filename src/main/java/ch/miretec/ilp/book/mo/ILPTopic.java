/*
 * Persists one topic row through ORMLite and links it to other records: a parent and child tree,
 * an alias target and its aliases, an issue, a topic definition, a resource, links, notes, local
 * store items, scenario elements and sharings. Getters for single foreign references refresh the
 * referenced object through the ILPPersistenceManager singleton before returning it. Collection
 * getters create an empty foreign collection when none was injected. Classifications and
 * referenced resources are attached through join rows and read back through ILPCourseManager.
 * copyIntoUserTopic copies this topic's state, resource content and links into another topic, and
 * uses getLinkMatching so that links already on the target are updated rather than duplicated.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.NormalizedStringTransformer;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.joda.time.DateTime;

/**
 * Entity mapped to table "ZILPTOPIC".
 */
@DatabaseTable(tableName = ILPTopic.TABLE_NAME)
public class ILPTopic extends AbstractSharingModel {
  /**
   * One logger is shared by all instances. It records failures in lazy collection creation, issue
   * refetching, classification lookups and resource lookups.
   */
  private static ILogger logger = ILPLogManager.getLogger(ILPTopic.class);

  /**
   * The table name and column constants are public so that annotations and other code can use the
   * same column strings.
   */
  public static final String TABLE_NAME = "ZILPTOPIC";

  public static final String PARENT_FK_FIELD_NAME = "ZPARENT";
  public static final String ALIASFOR_FIELD_NAME = "ZALIASFOR";
  public static final String ISSUE_FK_FIELD_NAME = "ZISSUE";


  public static final String RESOURCE_FK_FIELD_NAME = "ZRESOURCE";
  public static final String TYPE_FIELD_NAME = "ZTYPE";
  public static final String TITLE_FIELD_NAME = "ZTITLE";
  public static final String TITLEFIRSTLETTER_FIELD_NAME = "ZTITLEFIRSTLETTER";
  public static final String TAG_FIELD_NAME = "ZTAG";
  public static final String NODEID_FIELD_NAME = "ZNODEID";
  public static final String REFERENCE_FIELD_NAME = "ZREFERENCE";
  public static final String LASTACCESS_FIELD_NAME = "ZLASTACCESS";
  public static final String LASTUPDATE_FIELD_NAME = "ZLASTUPDATE";
  public static final String ACCESSPATH_FIELD_NAME = "ZACCESSPATH";
  public static final String LEVEL_FIELD_NAME = "ZLEVEL";
  public static final String ORDER_FIELD_NAME = "ZORDER";
  public static final String AREF_FIELD_NAME = "ZAREF";
  public static final String TOPIC_DEFINITION_FK_FIELD_NAME = "ZTOPICDEFINITION";

  public static final String BOOKMARK_COLOR_INDEX_FIELD_NAME = "ZBOOKMARKCOLORINDEX";
  public static final String BOOKMARKED_FIELD_NAME = "ZBOOKMARKED";
  public static final String PROCESSED_FIELD_NAME = "ZPROCESSED";
  public static final String SELECTED_FIELD_NAME = "ZSELECTED";
  public static final String USERTOPIC_FIELD_NAME = "ZUSERTOPIC";
  public static final String HIDDEN_FIELD_NAME = "ZHIDDEN";

  public static final String SUB_ORDER_FIELD_NAME = "ZSUBORDER";
  public static final String PAGENUMBER_FIELD_NAME = "ZPAGENUMBER";
  public static final String TOPICDELETED_FIELD_NAME = "ZTOPICDELETED";

  /**
   * Self-reference to the enclosing topic. foreignAutoRefresh loads the parent row when this row
   * is read, and getParent refreshes it again on every call.
   */
  @DatabaseField(canBeNull = true, columnName = PARENT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
  private ILPTopic parent;

  /**
   * Points at the topic this one stands in for. isAliasTopic does not treat a topic whose aliasFor
   * points at itself as an alias.
   */
  @DatabaseField(canBeNull = true, columnName = ALIASFOR_FIELD_NAME, foreign = true, foreignAutoRefresh = true, index = true)
  private ILPTopic aliasFor;

  /**
   * maxForeignAutoRefreshLevel = 3 limits how many levels of chained foreign objects ORMLite loads
   * automatically from here. Deeper levels may arrive with only their id, and getIssue handles an
   * issue that arrives without an id.
   */
  @DatabaseField(canBeNull = true, columnName = ISSUE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
  private ILPIssueDef issue;

  // --------------------------------------------------------------------------------------------------
  @DatabaseField(canBeNull = true, columnName = TITLE_FIELD_NAME, index = true)
  private String title;

  /**
   * Derived by setTitle from the first character of the title. Setting it directly can leave it
   * out of step with the title.
   */
  @DatabaseField(canBeNull = true, columnName = TITLEFIRSTLETTER_FIELD_NAME, index = true)
  private String titleFirstLetter;

  /**
   * Non-null column that holds a TopicType code. getTopicType only falls back to static HTML while
   * the in-memory value is still null.
   */
  @DatabaseField(canBeNull = false, columnName = TYPE_FIELD_NAME, index = true)
  private Integer type;

  @DatabaseField(canBeNull = true, columnName = TAG_FIELD_NAME, index = true)
  private String tag;

  @DatabaseField(canBeNull = true, columnName = AREF_FIELD_NAME, index = false)
  private String aref;

  @DatabaseField(canBeNull = true, columnName = NODEID_FIELD_NAME, index = true)
  private String nodeId;

  @DatabaseField(canBeNull = true, columnName = ACCESSPATH_FIELD_NAME, index = true)
  private String accessPath;

  /**
   * Nullable in the database, but getLevel replaces null with 0 in the field itself.
   */
  @DatabaseField(canBeNull = true, columnName = LEVEL_FIELD_NAME, index = true)
  private Integer level;

  @DatabaseField(canBeNull = true, columnName = ORDER_FIELD_NAME, index = true)
  private Integer order;

  @DatabaseField(canBeNull = true, columnName = REFERENCE_FIELD_NAME, index = true)
  private String reference;

  @DatabaseField(canBeNull = true, columnName = LASTACCESS_FIELD_NAME)
  private DateTime lastAccess;

  @DatabaseField(canBeNull = true, columnName = LASTUPDATE_FIELD_NAME)
  private DateTime lastUpdate;

  @DatabaseField(canBeNull = true, columnName = TOPIC_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3, index = true)
  private ILPTopicDefinition topicDefinition;

  /**
   * Ordered by the order column. The getter creates the collection on demand when ORMLite has not
   * injected one.
   */
  @ForeignCollectionField(orderColumnName = ORDER_FIELD_NAME)
  private ForeignCollection<ILPTopic> children;

  @ForeignCollectionField(orderColumnName = ORDER_FIELD_NAME)
  private ForeignCollection<ILPTopic> aliases;

  // ---------------------------------------------------
  @DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, foreign = true, index = true)
  private ILPResource resource;

  // ---------------------------------------------------
  @DatabaseField(canBeNull = true, columnName = BOOKMARK_COLOR_INDEX_FIELD_NAME, index = true)
  private Integer bookmarkColorIndex;

  @DatabaseField(canBeNull = true, columnName = BOOKMARKED_FIELD_NAME, index = true)
  private Boolean bookmarked;

  @DatabaseField(canBeNull = true, columnName = PROCESSED_FIELD_NAME, index = true)
  private Boolean processed;

  @DatabaseField(canBeNull = true, columnName = SELECTED_FIELD_NAME, index = true)
  private Boolean selected;

  @DatabaseField(canBeNull = true, columnName = USERTOPIC_FIELD_NAME, index = true)
  private Boolean userTopic;

  @DatabaseField(canBeNull = true, columnName = HIDDEN_FIELD_NAME, index = true)
  private Boolean hidden;

  @DatabaseField(canBeNull = true, columnName = SUB_ORDER_FIELD_NAME)
  private Integer subOrder;

  @DatabaseField(canBeNull = true, columnName = PAGENUMBER_FIELD_NAME, index = true)
  private String pageNumber;

  @DatabaseField(canBeNull = true, columnName = TOPICDELETED_FIELD_NAME, index = true)
  private Boolean topicDeleted;

  /**
   * Links are ordered by their creation-date column and notes by their node-index column. Local
   * store items and scenario elements are ordered by the ZTOPIC column.
   */
  @ForeignCollectionField(orderColumnName = "ZCREATIONDATE")
  private ForeignCollection<ILPLink> links;

  @ForeignCollectionField(orderColumnName = "ZNODEINDEX")
  private ForeignCollection<ILPNote> notes;

  @ForeignCollectionField(orderColumnName = "ZTOPIC")
  private ForeignCollection<ILPLocalStoreItem> localStoreItems;

  @ForeignCollectionField(orderColumnName = "ZTOPIC")
  private ForeignCollection<ILPScenarioElement> scenarioElements;

  // ---------------------------------------------------
  public ILPTopic() {
    super();
  }

  // ---------------------------------------------------
  // Getters and Setters ------------------------------------

  public ILPTopicDefinition getTopicDefinition() {
    // Refreshes on every call, so a chain of calls such as the one in getProperties refreshes the
    // definition once per call.
    ILPPersistenceManager.instance().refreshTopicDefinition(this.topicDefinition);
    return this.topicDefinition;
  }

  public void setTopicDefinition(ILPTopicDefinition topicDefinition) {
    this.topicDefinition = topicDefinition;
  }

  /**
   * Null counts as false here, while getBookmarked returns the raw value, which may be null.
   * copyIntoUserTopic uses the raw getter, so a null flag stays null on the copy.
   */
  public Boolean isBookmarked() {
    return bookmarked != null && bookmarked.booleanValue();
  }

  public Boolean getBookmarked() {
    return this.bookmarked;
  }

  public void setBookmarked(Boolean bookmarked) {
    this.bookmarked = bookmarked;
  }

  public Integer getBookmarkColorIndex() {
    return bookmarkColorIndex;
  }

  public void setBookmarkColorIndex(Integer bookmarkColorIndex) {
    this.bookmarkColorIndex = bookmarkColorIndex;
  }

  public Boolean isProcessed() {
    return processed != null && processed.booleanValue();
  }

  public Boolean getProcessed() {
    return this.processed;
  }

  public void setProcessed(Boolean processed) {
    this.processed = processed;
  }

  public Boolean isSelected() {
    return selected != null && selected.booleanValue();
  }

  /**
   * Unlike the other Boolean getters, this one delegates to isSelected and never returns null. As
   * a result, copyIntoUserTopic writes false where the source held null.
   */
  public Boolean getSelected() {
    return isSelected();
  }

  public void setSelected(Boolean selected) {
    this.selected = selected;
  }

  public Boolean isUserTopic() {
    return userTopic != null && userTopic.booleanValue();
  }

  public Boolean getUserTopic() {
    return this.userTopic;
  }

  public void setUserTopic(Boolean userTopic) {
    this.userTopic = userTopic;
  }

  // --------------------------------------------------------------------------------------------------
  public String getTitle() {
    return this.title;
  }

  public void setTitle(String title) {
    // The first letter is computed before the title is stored. For "apple", "A" is passed to
    // NormalizedStringTransformer. For null or "", the first letter becomes "" rather than null.
    if (title != null && title.length() > 0) {
      this.setTitleFirstLetter(NormalizedStringTransformer.normalizeString(title.substring(0, 1).toUpperCase()));
    } else {
      this.setTitleFirstLetter("");
    }

    this.title = title;
  }

  public String getTitleFirstLetter() {
    return this.titleFirstLetter;
  }

  public void setTitleFirstLetter(String titleFirstLetter) {
    this.titleFirstLetter = titleFirstLetter;
  }

  public String getTag() {
    return this.tag;
  }

  public void setTag(String tag) {
    this.tag = tag;
  }

  public String getNodeId() {
    return nodeId;
  }

  public void setNodeId(String nodeId) {
    this.nodeId = nodeId;
  }

  public String getAccessPath() {
    return this.accessPath;
  }

  public void setAccessPath(String accessPath) {
    this.accessPath = accessPath;
  }

  public Integer getLevel() {
    // Writes the default 0 into the field, so a later save stores 0 instead of null.
    if (this.level == null) {
      this.level = 0;
    }
    return this.level;
  }

  public void setLevel(Integer level) {
    this.level = level;
  }

  public Integer getOrder() {
    return this.order;
  }

  public void setOrder(Integer order) {
    this.order = order;
  }

  public String getReference() {
    return this.reference;
  }

  public void setReference(String reference) {
    this.reference = reference;
  }

  public DateTime getLastAccess() {
    return this.lastAccess;
  }

  public void setLastAccess(DateTime lastAccess) {
    this.lastAccess = lastAccess;
  }

  public void setLastAccess(Date lastAccess) {
    // Wraps the java.util.Date in a Joda DateTime and keeps null as null. setLastUpdate(Date)
    // follows the same rule.
    this.lastAccess = (lastAccess != null ? new DateTime(lastAccess) : null);
  }

  public DateTime getLastUpdate() {
    return this.lastUpdate;
  }

  public void setLastUpdate(DateTime lastUpdate) {
    this.lastUpdate = lastUpdate;
  }

  public void setLastUpdate(Date lastUpdate) {
    this.lastUpdate = (lastUpdate != null ? new DateTime(lastUpdate) : null);
  }

  public ILPTopic getParent() {
    // Refreshes the parent through the persistence manager before returning it, so the caller gets
    // the current row rather than a partly loaded reference.
    ILPPersistenceManager.instance().refreshTopic(this.parent);
    return this.parent;
  }

  public void setParent(ILPTopic parent) {
    this.parent = parent;
  }

  public boolean isAliasTopic() {
    // A topic is an alias only when aliasFor is set and differs from itself, as judged by equals.
    // Each call to getAliasFor triggers a refresh, so this method refreshes twice.
    return this.getAliasFor() != null && !this.equals(this.getAliasFor());
  }

  public ILPTopic getAliasFor() {
    ILPPersistenceManager.instance().refreshTopic(this.aliasFor);
    return this.aliasFor;
  }

  public void setAliasFor(ILPTopic aliasFor) {
    this.aliasFor = aliasFor;
  }

  public ForeignCollection<ILPTopic> getAliases() {
    // When ORMLite has not injected the collection, the DAO is asked to assign an empty one by
    // field name, and the string must match the field name exactly. If that fails, the error is
    // logged, an internal-error notice is shown and null is returned. The other collection getters
    // follow the same pattern.
    if (this.aliases == null) {
      try {
        ILPPersistenceManager.instance().getTopicDao().assignEmptyForeignCollection(this, "aliases");
        this.aliases.refreshCollection();
      }
      catch (SQLException sqlException) {
        logger.error("Could not create empty foreign collection for topic.aliases", sqlException);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
      }
    }
    return this.aliases;
  }

  public void setAliases(ForeignCollection<ILPTopic> aliases) {
    this.aliases = aliases;
  }

  public ILPIssueDef getIssue() {
    ILPIssueDef ret = this.issue;
    // An issue object without an id was not fully loaded, so it is refreshed. If the id is still
    // null afterwards, the topic is logged as pointing at a missing issue; otherwise the refetch
    // is logged at info level.
    if (ret != null && ret.getIssueId() == null) {
      ILPPersistenceManager.instance().refreshIssue(this.issue);
      if (this.issue.getIssueId() == null) {
        logger.warn("Topic has a dangling issue: " + this);
      } else {
        logger.info("Refetched issue of topic: " + this);
      }
    }
    return this.issue;
  }

  public void setIssue(ILPIssueDef issue) {
    this.issue = issue;
  }

  public ILPResource getResource() {
    // An alias topic reports its target's resource rather than its own column, and the call
    // repeats along a chain of aliases until it reaches a topic that is not an alias.
    if (this.isAliasTopic()) {
      return this.getAliasFor().getResource();
    }
    ILPPersistenceManager.instance().refreshResource(this.resource);
    return this.resource;
  }

  public void setResource(ILPResource resource) {
    this.resource = resource;
  }

  public ForeignCollection<ILPProperty> getProperties() {
    // Follows the chain definition, then product, then EProduct, and returns null as soon as any
    // link is missing. Each step calls getTopicDefinition again, which refreshes the definition
    // each time.
    if (this.getTopicDefinition() != null && this.getTopicDefinition().getTopicProduct() != null && this.getTopicDefinition().getTopicProduct().getEProduct() != null) {
      return this.getTopicDefinition().getTopicProduct().getEProduct().getProperties();
    }
    return null;
  }

  public ForeignCollection<ILPTopic> getChildren() {
    if (this.children == null) {
      try {
        ILPPersistenceManager.instance().getTopicDao().assignEmptyForeignCollection(this, "children");
        this.children.refreshCollection();
      }
      catch (SQLException sqlException) {
        logger.error("Could not create empty foreign collection for topic.children", sqlException);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
      }
    }
    return this.children;
  }

  public void setChildren(ForeignCollection<ILPTopic> children) {
    this.children = children;
  }

  public ForeignCollection<ILPNote> getNotes() {
    if (this.notes == null) {
      try {
        ILPPersistenceManager.instance().getTopicDao().assignEmptyForeignCollection(this, "notes");
        this.notes.refreshCollection();
      }
      catch (SQLException sqlException) {
        logger.error("Could not create empty foreign collection for topic.notes", sqlException);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
      }
    }
    return this.notes;
  }

  public void setNotes(ForeignCollection<ILPNote> notes) {
    this.notes = notes;
  }

  public ForeignCollection<ILPLocalStoreItem> getLocalStoreItems() {
    if (this.localStoreItems == null) {
      try {
        ILPPersistenceManager.instance().getTopicDao().assignEmptyForeignCollection(this, "localStoreItems");
        this.localStoreItems.refreshCollection();
      }
      catch (SQLException sqlException) {
        logger.error("Could not create empty foreign collection for topic.localStoreItems", sqlException);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
      }
    }
    return this.localStoreItems;
  }

  public void setLocalStoreItems(ForeignCollection<ILPLocalStoreItem> localStoreItems) {
    this.localStoreItems = localStoreItems;
  }

  @Override
  public ForeignCollection<ILPSharing> getSharings() {
    if (this.sharings == null) {
      try {
        ILPPersistenceManager.instance().getTopicDao().assignEmptyForeignCollection(this, "sharings");
        this.sharings.refreshCollection();
      }
      catch (SQLException sqlException) {
        logger.error("Could not create empty foreign collection for sharings", sqlException);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
      }
    }
    return this.sharings;
  }

  public ForeignCollection<ILPLink> getLinks() {
    if (this.links == null) {
      try {
        ILPPersistenceManager.instance().getTopicDao().assignEmptyForeignCollection(this, "links");
        this.links.refreshCollection();
      }
      catch (SQLException sqlException) {
        logger.error("Could not create empty foreign collection for topic.links", sqlException);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
      }
    }
    return this.links;
  }

  public void setLinks(ForeignCollection<ILPLink> links) {
    this.links = links;
  }

  public void removeLinksObject(ILPLink value) {
    // Goes through getLinks so the collection exists first. ORMLite's ForeignCollection.remove
    // also deletes the link row from its table.
    this.getLinks().remove(value);
  }
  // --------------------------------------------------------------------------------------------------

  public void addClassificatioObject(ILPClassification classification) throws SQLException {
    // Writes one join row per call and does not check for an existing pairing.
    // linkWithClassificationType_name does that check before calling here.
    ILPTopic_Classification value = new ILPTopic_Classification(this, classification);
    ILPPersistenceManager.instance().getTopicClassificationDao().create(value);
  }

  /**
   * Returns early without changes if this topic already carries a classification of this type and
   * name. Otherwise it looks one up for the mandant of the issue's course, creates and stores a
   * new one with that course's mandant and language if none exists, then adds the join row. Any
   * exception, including one from a missing issue or course, is only logged as a warning.
   */
  public void linkWithClassificationType_name(ILPClassification.ClassificationType classificationType, String name) {
    try {
      ILPClassification existingClassification = ILPCourseManager.instance().fetchClassificationForType_name_topic(classificationType, name, this);
      if (existingClassification == null) {
        ILPClassification classification = ILPCourseManager.instance().fetchClassificationOfType_name_mandantId(classificationType, name, this.getIssue().getCourse().getMandantId());
        if (classification == null) {
          classification = new ILPClassification();
          classification.setType(classificationType.getCode());
          classification.setName(name);
          classification.setMandantId(this.getIssue().getCourse().getMandantId());
          classification.setLanguageCode(this.getIssue().getCourse().getLanguageCode());
          ILPPersistenceManager.instance().getClassificationDao().create(classification);
        }
        this.addClassificatioObject(classification);
      }
    }
    catch (Exception e) {
      logger.warn("Could not link topic with classification: " + name, e);
    }
  }

  public List<ILPClassification> getClassifications() {
    try {
      return ILPCourseManager.instance().fetchClassificationsOfTopic(this);
    }
    catch (PersistenceException e) {
      logger.error("Could not get classifications of topic: " + this, e);
      // Returns null rather than an empty list when the lookup fails, so callers must handle null.
      return null;
    }
  }

  public boolean hasClassification(ILPClassification classification) {
    // Matches on classification type and name only, not on object identity.
    return this.hasClassificationWithType_name(classification.getClassificationType(), classification.getName());
  }

  public boolean hasClassificationWithType_name(ILPClassification.ClassificationType classificationType, String name) {
    try {
      ILPClassification classification = ILPCourseManager.instance().fetchClassificationForType_name_topic(classificationType, name, this);
      return classification != null;
    }
    catch (PersistenceException e) {
      logger.error("Could not get classifications of topic: " + this, e);
      return false;
    }

  }

  // --------------------------------------------------------------------------------------------------

  public void addReferencedResourceObject(ILPResource resource) throws SQLException {
    // Creates a join row between this topic and the resource without checking for duplicates.
    // SQLException propagates to the caller.
    ILPTopic_Resource value = new ILPTopic_Resource(this, resource);
    ILPPersistenceManager.instance().getTopicResourceDao().create(value);
  }

  public List<ILPResource> getReferencedResources() {
    try {
      return ILPCourseManager.instance().fetchReferencedResourcesOfTopic(this);
    }
    catch (PersistenceException e) {
      logger.error("Could not get referenced resources of topic");
      // Returns null rather than an empty list when the lookup fails.
      return null;
    }
  }

  public boolean hasReferencedResource(ILPResource resource) {
    try {
      // Loads the full list of referenced resources on every call and tests membership with
      // ILPResource.equals.
      return ILPCourseManager.instance().fetchReferencedResourcesOfTopic(this).contains(resource);
    }
    catch (PersistenceException e) {
      logger.error("Could not get referenced resources of topic");
      return false;
    }

  }

  // --------------------------------------------------------------------------------------------------

  public ForeignCollection<ILPScenarioElement> getScenarioElements() {
    if (this.scenarioElements == null) {
      try {
        ILPPersistenceManager.instance().getTopicDao().assignEmptyForeignCollection(this, "scenarioElements");
        this.scenarioElements.refreshCollection();
      }
      catch (SQLException sqlException) {
        logger.error("Could not create empty foreign collection for topic.scenarioElements", sqlException);
        ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
      }
    }
    return this.scenarioElements;
  }

  public void setScenarioElements(ForeignCollection<ILPScenarioElement> scenarioElements) {
    this.scenarioElements = scenarioElements;
  }

  // --------------------------------------------------------------------------------------------------

  public Integer getSubOrder() {
    return subOrder;
  }

  public void setSubOrder(Integer subOrder) {
    this.subOrder = subOrder;
  }

  public String getPageNumber() {
    return pageNumber;
  }

  public void setPageNumber(String pageNumber) {
    this.pageNumber = pageNumber;
  }

  /**
   * Codes are what the type column stores. For example, a row with type 2 maps to TOPIC_TYPE_LINK.
   */
  public enum TopicType {
    TOPIC_TYPE_STATIC_HTML(0),
    TOPIC_TYPE_EDITABLE_HTML(1),
    TOPIC_TYPE_LINK(2),
    TOPIC_TYPE_EDITABLE_STANDALONE_HTML(3);

    private int code;

    private TopicType(int code) {
      this.code = code;
    }

    public int getCode() {
      return this.code;
    }

    /**
     * Filled once from all constants when the enum is initialized. Both get methods return null
     * for a code with no constant.
     */
    private static final Map<Integer, TopicType> lookup = new HashMap<Integer, TopicType>();

    static {
      for (TopicType s : EnumSet.allOf(TopicType.class)) {
        lookup.put(s.getCode(), s);
      }
    }

    public static TopicType get(int code) {
      return lookup.get(code);
    }

    public static TopicType get(String code) {
      // A non-numeric string throws NumberFormatException before the lookup happens.
      int intCode = Integer.parseInt(code);
      return lookup.get(intCode);
    }

  }

  public Integer getType() {
    return this.type;
  }

  public void setType(Integer type) {
    this.type = type;
  }

  public void setTopicType(TopicType topicType) {
    // topicType must not be null, because its code is read directly.
    this.type = topicType.getCode();
  }

  public TopicType getTopicType() {
    // A null type gives TOPIC_TYPE_STATIC_HTML, but a stored code with no matching constant gives
    // null.
    if (type != null)
      return TopicType.get(type);
    else
      return TopicType.TOPIC_TYPE_STATIC_HTML;
  }

  public Boolean getTopicDeleted() {
    return this.topicDeleted;
  }

  public boolean isTopicDeleted() {
    return (this.topicDeleted != null && this.topicDeleted.booleanValue());
  }

  public void setTopicDeleted(Boolean topicDeleted) {
    this.topicDeleted = topicDeleted;
  }

  public String getPlainTitle() {
    String title = this.title;
    // When the title begins with the access path, every occurrence of the path is removed and the
    // rest is trimmed. For example, accessPath "1.2" and title "1.2 Intro" give "Intro". A null
    // title with a non-null access path throws NullPointerException.
    if (this.accessPath != null && title.startsWith(this.accessPath)) {
      return title.replace(this.accessPath, "").trim();
    } else {
      return title;
    }
  }

  public String getFullTitle() {
    String title = this.title;
    String accessPath = this.accessPath;
    // Prefixes the access path only when the title does not already start with it. For example,
    // accessPath "1.2" and title "Intro" give "1.2 Intro", while a title of "1.2 Intro" is
    // returned unchanged.
    if (accessPath == null || title.startsWith(accessPath)) {
      return title;
    } else {
      return String.format("%s %s", accessPath, title);
    }
  }

  public String buildTitleForSibling(int count) {
    // Produces the sibling title format that isDerivedTopic recognizes. For example, title "Intro"
    // and count 3 give "Intro - 3".
    return String.format("%s - %d", this.title, count);
  }

  public boolean isDerivedTopic(ILPTopic topic) {
    if (topic != null) {
      String topicTitle = topic.title;
      if (topicTitle != null && this.title != null) {
        // The other topic's title must begin with this title. The remainder, obtained through
        // StringHelper.extractString_after, is then searched for " - " followed by digits. For
        // this title "Intro" and the other title "Intro - 3", the remainder " - 3" matches and the
        // method returns true.
        if (topicTitle.startsWith(this.title)) {

          String match = StringHelper.firstMatchingString(StringHelper.extractString_after(topic.title, this.title), " - ([0-9]+)");
          return StringUtils.isNotBlank(match);

        }
      }
    }
    return false;
  }

  public String getAref() {
    return aref;
  }

  public void setAref(String aref) {
    this.aref = aref;
  }

  public Boolean getHidden() {
    return hidden;
  }

  public boolean isHidden() {
    return (this.hidden != null && this.hidden.booleanValue());
  }

  public void setHidden(Boolean isHidden) {
    this.hidden = isHidden;
  }

  /**
   * Copies only the fields set below. Tag, node id, aref, hidden flag, page number, parent, alias
   * target, issue and topic definition are left as they are on the target. The resource and links
   * are written to the database here, but the target topic row itself is not saved by this method.
   */
  public void copyIntoUserTopic(ILPTopic userTopic) throws SQLException {

    userTopic.setAccessPath(this.getAccessPath());

    userTopic.setBookmarked(this.getBookmarked());
    userTopic.setBookmarkColorIndex(this.getBookmarkColorIndex());

    userTopic.setLastAccess(this.getLastAccess());
    userTopic.setLastUpdate(this.getLastUpdate());

    userTopic.setLevel(this.getLevel());

    userTopic.setOrder(this.getOrder());

    userTopic.setProcessed(this.getProcessed());

    userTopic.setReference(this.getReference());

    userTopic.setSelected(this.getSelected());
    userTopic.setSubOrder(this.getSubOrder());

    // Going through setTitle also recomputes the target's first letter.
    userTopic.setTitle(this.getTitle());
    userTopic.setTopicDeleted(this.getTopicDeleted());
    // getTopicType turns a null type into the static HTML code, so the copy always gets a non-null
    // type.
    userTopic.setTopicType(this.getTopicType());
    userTopic.setUserTopic(this.getUserTopic());

    // ILPResource
    ILPResource userResource = userTopic.getResource();
    // Reuses the target's resource when it has one; otherwise a new resource is attached to the
    // target field. Content is copied only if this topic has a resource, but the target resource
    // is written in every case: updated if already stored, created otherwise.
    if (userResource == null) {
      userResource = new ILPResource();
      userTopic.setResource(userResource);
    }
    if (this.getResource() != null) {
      userResource.setData(this.getResource().getData());
      userResource.setTitle(this.getResource().getTitle());
      userResource.setLastUpdate(this.getResource().getLastUpdate());
      userResource.setMediaType(this.getResource().getMediaType());
    }
    if (userResource.isInDatabase()) {
      ILPPersistenceManager.instance().getResourceDao().update(userResource);
    } else {
      ILPPersistenceManager.instance().getResourceDao().create(userResource);
    }

    // Links
    for (ILPLink link : this.getLinks()) {
      // A link on the target with the same type, URL, name and file reference is reused and
      // updated. Otherwise a new link bound to the target is created, so running the copy again
      // updates matching links instead of adding more.
      ILPLink userLink = userTopic.getLinkMatching(link.getLinkType(), link.getUrl(), link.getName(), link.getFileReference());
      if (userLink == null) {

        userLink = new ILPLink();
        userLink.setTopic(userTopic);
      }
      link.copyInto(userLink);
      if (userLink.isInDatabase()) {
        ILPPersistenceManager.instance().getLinkDao().update(userLink);
      } else {
        ILPPersistenceManager.instance().getLinkDao().create(userLink);
      }
    }
  }

  public ILPLink getLinkMatching(ILPLink.LinkType linkType, String url, String name, String fileReference) {

    CloseableIterator<ILPLink> iterator = null;
    try {
      // Reads the field directly rather than calling getLinks, so a topic without an injected
      // collection gets null here and no empty collection is created.
      if (links == null) {
        return null;
      }

      // An ORMLite closeable iterator holds a database connection until closed, which is why the
      // finally block closes it on every exit path, including the early return on a match.
      iterator = links.closeableIterator();
      while (iterator.hasNext()) {
        ILPLink link = iterator.next();
        // The link type is compared with equals on the stored value, while the three strings use
        // StringHelper.isEquals. A link with a null type throws an exception, and the catch block
        // below turns that into null.
        if (link.getLinkType().equals(linkType) && StringHelper.isEquals(link.getUrl(), url)
            && StringHelper.isEquals(link.getName(), name)
            && StringHelper.isEquals(link.getFileReference(), fileReference)) {
          return link;
        }
      }
      return null;
    }
    catch (Exception ex) {
      // Any failure during iteration is reported as no match, which makes copyIntoUserTopic create
      // a new link.
      return null;
    }
    finally {
      try {
        if (iterator != null) {
          iterator.close();
        }
      }
      catch (IOException ioEx) {
      }
    }
  }

  /*
   * (non-Javadoc)
   *
   * @see java.lang.Object#toString()
   */
  @Override
  public String toString() {
    // Includes the issue's own toString and the primary key inherited from the superclass, which
    // is used in the warnings logged by getIssue and the classification lookups.
    return "ILPTopic [" + this.accessPath + " " + this.title + ", reference=" + this.reference + ", pk=" + this.pk + ", issue=" + this.issue + ", userTopic: " + this.userTopic + ", deleted= " + this.topicDeleted + " ]";
  }
}
