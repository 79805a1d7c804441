/*
 * Stores a scenario specification as one ORMLite row and links it to a user, a course definition,
 * a resource and, once it has been imported, a scenario definition. The scenario source is either
 * the attached resource's data or a scenario_<id>.xml file in the workspace scenario synch folder.
 * ILPScenarioImporter reads requirements from that source and imports it, and the specification
 * counts as loaded once a definition is attached. The JSON in the property column is parsed
 * lazily, on the first call to a getter, into a specification type, a communication service and a
 * trigger map, which are cached in fields that are not persisted. Nested enums map the integer
 * codes found in that JSON, and the toJSONObject methods export a summary for display.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.scenario.ILPScenarioManager;
import ch.miretec.ilp.book.syn.im.ILPScenarioImporter;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.io.File;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.apache.commons.lang3.ArrayUtils;
import org.joda.time.DateTime;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

/**
 * ORMLite maps this class to the table named in TABLE_NAME; the annotation repeats the literal, so
 * the two must change together.
 */
@DatabaseTable(tableName = "ZILPSCENARIOSPECIFICATION")
public class ILPScenarioSpecification extends AbstractSharingModel {

	/**
	 * Keys written by toJSONObject(); renaming one changes the exported JSON format.
	 */
	private static final String JSON_KEY_DEFINITION_DURATION = "duration";
	private static final String JSON_KEY_DEFINITION_ELEMENTS_TOTAL = "elementsSize";

	private static final String JSON_KEY_DEFINITION_PK = "definitionPk";

	private static final String JSON_KEY_SPECIFICATION_DESCRIPTION = "description";

	private static final String JSON_KEY_SPECIFICATION_NAME = "name";

	private static final String JSON_KEY_SPECIFICATION_PK = "specificationPk";
	/**
	 * Key under which toJSONObject(String, String) stores the start command after the definition
	 * pk has been filled in.
	 */
	private static final String JSON_KEY_START_COMMAND = "startCommand";
	/**
	 * Communication service read from the communicationService code in the property JSON;
	 * SpecificationType also pairs each of its constants with one of these.
	 */
	public static enum ScenarioCommunicationService{
		COMMUNICATION_SERVICE_NONE 			(0),
		COMMUNICATION_SERVICE_VELEDES_LMS	(1);

		/**
		 * Looks the code up in the map built by the static block below; the catch logs and falls
		 * back to COMMUNICATION_SERVICE_NONE.
		 */
		public static ScenarioCommunicationService get(int code){
			try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioCommunicationService code: "+code +", defaulting to "+ScenarioCommunicationService. COMMUNICATION_SERVICE_NONE.name());
				return ScenarioCommunicationService. COMMUNICATION_SERVICE_NONE;
			}
		}

		/**
		 * Parses a code as read from the property JSON. A non-number such as "x" or a null string
		 * fails in parseInt, and a number missing from the map such as "7" is thrown explicitly;
		 * both land in the catch, which logs and returns COMMUNICATION_SERVICE_NONE.
		 */
		public static ScenarioCommunicationService get(String codeString){
			try {
				int code = Integer.parseInt(codeString);
				if (lookup.containsKey(code)) return lookup.get(code);
				throw new IllegalArgumentException(codeString);
			} catch (Exception e) {
				logger.error("Undefined ScenarioCommunicationService code: "+codeString +", defaulting to "+ScenarioCommunicationService. COMMUNICATION_SERVICE_NONE.name());
				return ScenarioCommunicationService. COMMUNICATION_SERVICE_NONE;
			}
		}

		/**
		 * Index from code to constant; it must stay declared above the static block, because
		 * static initializers run in textual order.
		 */
		private static final Map<Integer, ScenarioCommunicationService> lookup = new HashMap<Integer, ScenarioCommunicationService>();
		static
		{
			// Registers every constant under its code; if two constants shared a code, only the
			// later one would be reachable.
			for (ScenarioCommunicationService s : EnumSet.allOf(ScenarioCommunicationService.class)){
				lookup.put(s.getCode(), s);
			}
		}

		public int getCode() { return code; }

		private int code;

		private ScenarioCommunicationService(int code){
			this.code = code;
		}

	};

	/**
	 * Value object with no setters that describes one requirement read by ILPScenarioImporter:
	 * either a course or an issue, each with an id, reference and title, plus the mandant
	 * identifier.
	 */
	public static class ILPScenarioRequirement {
		private String type;
		private String mandantIdentifier;

		private String courseId;
		private String courseReference;
		private String courseTitle;

		private String issueId;
		private String issueReference;
		private String issueTitle;

		public ILPScenarioRequirement(String type, String mandantIdentifier, String courseId, String courseReference,
				String courseTitle, String issueId, String issueReference, String issueTitle) {
			super();
			this.type = type;
			this.mandantIdentifier = mandantIdentifier;
			this.courseId = courseId;
			this.courseReference = courseReference;
			this.courseTitle = courseTitle;
			this.issueId = issueId;
			this.issueReference = issueReference;
			this.issueTitle = issueTitle;
		}
		/**
		 * Exact, case-sensitive match on COURSE. A null type throws NullPointerException here and
		 * in isIssueRequirement, and a type that is neither value makes both methods return false.
		 */
		public boolean isCourseRequirement(){
			if(this.type.equals("COURSE")) return true;
			return false;
		}
		public boolean isIssueRequirement(){
			if(this.type.equals("ISSUE")) return true;
			return false;
		}
		/**
		 * Either COURSE or ISSUE
		 */
		public String getType() {
			return type;
		}
		/**
		 * @return the mandantIdentifier
		 */
		public String getMandantIdentifier() {
			return mandantIdentifier;
		}
		/**
		 * @return the courseId
		 */
		public String getCourseId() {
			return courseId;
		}
		/**
		 * @return the courseReference
		 */
		public String getCourseReference() {
			return courseReference;
		}
		/**
		 * @return the courseTitle
		 */
		public String getCourseTitle() {
			return courseTitle;
		}
		/**
		 * @return the issueId
		 */
		public String getIssueId() {
			return issueId;
		}
		/**
		 * @return the issueReference
		 */
		public String getIssueReference() {
			return issueReference;
		}
		/**
		 * @return the issueTitle
		 */
		public String getIssueTitle() {
			return issueTitle;
		}
		/**
		 * Combines all eight fields, treating null as 0, consistent with equals, so equal
		 * requirements collapse in hash-based sets.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + ((courseId == null) ? 0 : courseId.hashCode());
			result = prime * result + ((courseReference == null) ? 0 : courseReference.hashCode());
			result = prime * result + ((courseTitle == null) ? 0 : courseTitle.hashCode());
			result = prime * result + ((issueId == null) ? 0 : issueId.hashCode());
			result = prime * result + ((issueReference == null) ? 0 : issueReference.hashCode());
			result = prime * result + ((issueTitle == null) ? 0 : issueTitle.hashCode());
			result = prime * result + ((mandantIdentifier == null) ? 0 : mandantIdentifier.hashCode());
			result = prime * result + ((type == null) ? 0 : type.hashCode());
			return result;
		}
		/**
		 * Equal only when the classes match exactly and every field is equal or both are null; no
		 * single id decides identity, so the same course with a different title counts as a
		 * different requirement.
		 */
		@Override
		public boolean equals(Object obj) {
			if (this == obj)
				return true;
			if (obj == null)
				return false;
			if (getClass() != obj.getClass())
				return false;
			ILPScenarioRequirement other = (ILPScenarioRequirement) obj;
			if (courseId == null) {
				if (other.courseId != null)
					return false;
			} else if (!courseId.equals(other.courseId))
				return false;
			if (courseReference == null) {
				if (other.courseReference != null)
					return false;
			} else if (!courseReference.equals(other.courseReference))
				return false;
			if (courseTitle == null) {
				if (other.courseTitle != null)
					return false;
			} else if (!courseTitle.equals(other.courseTitle))
				return false;
			if (issueId == null) {
				if (other.issueId != null)
					return false;
			} else if (!issueId.equals(other.issueId))
				return false;
			if (issueReference == null) {
				if (other.issueReference != null)
					return false;
			} else if (!issueReference.equals(other.issueReference))
				return false;
			if (issueTitle == null) {
				if (other.issueTitle != null)
					return false;
			} else if (!issueTitle.equals(other.issueTitle))
				return false;
			if (mandantIdentifier == null) {
				if (other.mandantIdentifier != null)
					return false;
			} else if (!mandantIdentifier.equals(other.mandantIdentifier))
				return false;
			if (type == null) {
				if (other.type != null)
					return false;
			} else if (!type.equals(other.type))
				return false;
			return true;
		}

		@Override
		public String toString() {
			return "ILPScenarioRequirement [type=" + type + ", mandantIdentifier=" + mandantIdentifier + ", courseId="
					+ courseId + ", courseReference=" + courseReference + ", courseTitle=" + courseTitle + ", issueId="
					+ issueId + ", issueReference=" + issueReference + ", issueTitle=" + issueTitle + "]";
		}

	}

	/**
	 * Action run at a trigger point, parsed from the action field of each entry in the triggers
	 * array; parsePropertyJSON drops entries that resolve to UNDEFINED (code 0).
	 */
	public static enum ScenarioTriggerAction{
		SCENARIO_TRIGGER_ACTION_UNDEFINED 					(0),
		SCENARIO_TRIGGER_ACTION_SUBMIT_RESULTS 				(1),
		SCENARIO_TRIGGER_ACTION_SCENARIO_VISITED 			(2);

		public static ScenarioTriggerAction get(int code){
			try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioTriggerAction code: "+code +", defaulting to "+ScenarioTriggerAction. SCENARIO_TRIGGER_ACTION_UNDEFINED.name());
				return ScenarioTriggerAction. SCENARIO_TRIGGER_ACTION_UNDEFINED;
			}
		}

		/**
		 * Non-numeric, null or unmapped codes are logged and yield
		 * SCENARIO_TRIGGER_ACTION_UNDEFINED, which makes parsePropertyJSON skip that trigger.
		 */
		public static ScenarioTriggerAction get(String codeString){
			try {
				int code = Integer.parseInt(codeString);
				if (lookup.containsKey(code)) return lookup.get(code);
				throw new IllegalArgumentException(codeString);
			} catch (Exception e) {
				logger.error("Undefined ScenarioTriggerAction code: "+codeString +", defaulting to "+ScenarioTriggerAction. SCENARIO_TRIGGER_ACTION_UNDEFINED.name());
				return ScenarioTriggerAction. SCENARIO_TRIGGER_ACTION_UNDEFINED;
			}
		}

		private static final Map<Integer, ScenarioTriggerAction> lookup = new HashMap<Integer, ScenarioTriggerAction>();
		static
		{
			for (ScenarioTriggerAction s : EnumSet.allOf(ScenarioTriggerAction.class)){
				lookup.put(s.getCode(), s);
			}
		}
		public int getCode() { return code; }

		private int code;

		private ScenarioTriggerAction(int code){
			this.code = code;
		}
	};

	/**
	 * Moment at which trigger actions fire; these are the keys of the trigger map. The undefined
	 * point is only a fallback and is never stored as a key.
	 */
	public static enum ScenarioTriggerPoint{
		SCENARIO_TRIGGER_POINT_UNDEFINED	(0),
		SCENARIO_TRIGGER_POINT_START 		(1),
		SCENARIO_TRIGGER_POINT_END			(2);

		public static ScenarioTriggerPoint get(int code){
			try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioTriggerPoint code: "+code +", defaulting to "+ScenarioTriggerPoint. SCENARIO_TRIGGER_POINT_UNDEFINED.name());
				return ScenarioTriggerPoint. SCENARIO_TRIGGER_POINT_UNDEFINED;
			}
		}

		/**
		 * Unparseable or unknown codes are logged and return SCENARIO_TRIGGER_POINT_UNDEFINED. For
		 * example, "2" gives SCENARIO_TRIGGER_POINT_END and "5" gives the undefined point.
		 */
		public static ScenarioTriggerPoint get(String codeString){
			try {
				int code = Integer.parseInt(codeString);
				if (lookup.containsKey(code)) return lookup.get(code);
				throw new IllegalArgumentException(codeString);
			} catch (Exception e) {
				logger.error("Undefined ScenarioTriggerPoint code: "+codeString +", defaulting to "+ScenarioTriggerPoint. SCENARIO_TRIGGER_POINT_UNDEFINED.name());
				return ScenarioTriggerPoint. SCENARIO_TRIGGER_POINT_UNDEFINED;
			}
		}

		private static final Map<Integer, ScenarioTriggerPoint> lookup = new HashMap<Integer, ScenarioTriggerPoint>();
		static
		{
			for (ScenarioTriggerPoint s : EnumSet.allOf(ScenarioTriggerPoint.class)){
				lookup.put(s.getCode(), s);
			}
		}
		public int getCode() { return code; }

		private int code;

		private ScenarioTriggerPoint(int code){
			this.code = code;
		}
	}

	/**
	 * Kind of specification, read from the type field of the property JSON. Each constant carries
	 * a paired communication service, so code 1 gives SCENARIO_SPECIFICATION_TYPE_ETEST with
	 * COMMUNICATION_SERVICE_VELEDES_LMS; that pairing is separate from the communicationService
	 * field parsed for the specification.
	 */
	public static enum SpecificationType{
		SCENARIO_SPECIFICATION_TYPE_UNDEFINED	(0, ScenarioCommunicationService.COMMUNICATION_SERVICE_NONE),
		SCENARIO_SPECIFICATION_TYPE_ETEST  		(1, ScenarioCommunicationService.COMMUNICATION_SERVICE_VELEDES_LMS);

		public static SpecificationType get(int code){
			try {
				return lookup.get(code);
			} catch (Exception e) {
				logger.error("Undefined ScenarioSpecificationType code: "+code +", defaulting to "+SpecificationType. SCENARIO_SPECIFICATION_TYPE_UNDEFINED.name());
				return SpecificationType. SCENARIO_SPECIFICATION_TYPE_UNDEFINED;
			}
		}

		/**
		 * Any string that cannot be mapped, including null or an unknown number, is logged and
		 * returns SCENARIO_SPECIFICATION_TYPE_UNDEFINED, so parsePropertyJSON stores a non-null
		 * type once parsing reaches that call.
		 */
		public static SpecificationType get(String codeString){
			try {
				int code = Integer.parseInt(codeString);
				if (lookup.containsKey(code)) return lookup.get(code);
				throw new IllegalArgumentException(codeString);
			} catch (Exception e) {
				logger.error("Undefined ScenarioSpecificationType code: "+codeString +", defaulting to "+SpecificationType. SCENARIO_SPECIFICATION_TYPE_UNDEFINED.name());
				return SpecificationType. SCENARIO_SPECIFICATION_TYPE_UNDEFINED;
			}
		}

		private static final Map<Integer, SpecificationType> lookup = new HashMap<Integer, SpecificationType>();
		static
		{
			for (SpecificationType s : EnumSet.allOf(SpecificationType.class)){
				lookup.put(s.getCode(), s);
			}
		}
		public int getCode() { return code; }
		public ScenarioCommunicationService getCommunicationService() { return commService; }

		private int code;
		private ScenarioCommunicationService commService;

		private SpecificationType(int code, ScenarioCommunicationService commService ){
			this.code = code;
			this.commService = commService;
		}
	}

	/**
	 * Column names used by the field annotations below; because they are public, queries against
	 * this table can use them too.
	 */
	public static final String CREATION_DATE_FIELD_NAME = "ZCREATIONDATE";
	public static final String DESCRIPTION_FIELD_NAME = "ZDESCRIPTION";

	//------------------------------
	// Persistence constants
	//------------------------------
	public static final String SCENARIO_DEFINITION_FK_FIELD_NAME = "ZDEFINITION";
	public static final String COURSEDEF_FK_FIELD_NAME = "ZCOURSEDEF";

	public static final String NAME_FIELD_NAME = "ZNAME";
	public static final String LASTSYNC_FIELD_NAME = "ZLASTSYNC";
	public static final String TOUCHDATE_FIELD_NAME = "ZTOUCHDATE";
	public static final String PROPERTY_FIELD_NAME = "ZPROPERTY";
	public static final String AUTOCREATE_FIELD_NAME = "ZAUTOCREATE";
	public static final String ACTIVE_FIELD_NAME = "ZACTIVE";
	public static final String DELETED_FIELD_NAME = "ZDELETED";
	public static final String ID_FIELD_NAME = "ZID";
	/**
	 * Placeholder that toJSONObject(String, String) replaces with the scenario definition pk
	 * inside a start command.
	 */
	public static final String BASE_COMMAND_DEF_PK_PLACEHOLDER = "${definitionPk}";
	public static final String USER_FK_FIELD_NAME = "ZUSER";

	public static final String RESOURCE_FK_FIELD_NAME = "ZRESOURCE";
	public static final String TABLE_NAME = "ZILPSCENARIOSPECIFICATION";
	/**
	 * Prefix of the local XML file name built by getFileName.
	 */
	public static final String SCENARIO_FILE_PREFIX = "scenario_";


	//------------------------------
	// Logger
	//------------------------------
	private static ILogger logger = ILPLogManager.getLogger(ILPScenarioSpecification.class);

	/**
	 * New instances start active, auto-created and not deleted; values read from a stored row
	 * replace these defaults.
	 */
	@DatabaseField(columnName = ACTIVE_FIELD_NAME)
	private Boolean active = true;

	@DatabaseField(columnName = AUTOCREATE_FIELD_NAME)
	private Boolean autoCreate = true;
	@DatabaseField(columnName = DELETED_FIELD_NAME)
	private Boolean deleted = false;


	/**
	 * The referenced course definition is loaded automatically, one level deep. getOwnedBy treats
	 * a non-null value as eBook ownership when neither the user check nor the received-sharing
	 * check matched first.
	 */
	@DatabaseField(columnName = COURSEDEF_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
	private ILPCourseDef courseDef;

	/**
	 * Not columns: type, communicationService and trigger are derived from the property JSON by
	 * parsePropertyJSON and cached here, and they stay null until the first parse.
	 */
	private SpecificationType type;
	private ScenarioCommunicationService communicationService;
	/**
	 * Creation date of this scenario
	 */
	@DatabaseField(columnName = CREATION_DATE_FIELD_NAME)
	private DateTime creationDate;

	/**
	 * Description of this scenario
	 */
	@DatabaseField(columnName = DESCRIPTION_FIELD_NAME)
	private String description;
	/**
	 * Unique identifier for this scenario
	 */
	@DatabaseField(canBeNull = false, columnName = ID_FIELD_NAME, index = true)
	private String id;
	/**
	 * Timestamp when the scenario was last synchronized.
	 */
	@DatabaseField(canBeNull = true, columnName = LASTSYNC_FIELD_NAME)
	private DateTime lastSync;
	/**
	 * Name of this scenario
	 */
	@DatabaseField(canBeNull = false, columnName = NAME_FIELD_NAME, index = true)
	private String name;


	/**
	 * JSON text with type, communicationService and a triggers array. Because it is parsed lazily,
	 * changing it through setProperty does not clear values that were already cached.
	 */
	@DatabaseField(canBeNull = true, columnName = PROPERTY_FIELD_NAME )
	private String property;

	/**
	 * When set, its data is the scenario source handed to the importer, and its href and absolute
	 * path drive getLocalFilePath and getRelativeFilePath.
	 */
	@DatabaseField(columnName = RESOURCE_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
	private ILPResource resource;

	//--------------------------------------------
	// Fields for Synthetic
	//--------------------------------------------
	@DatabaseField(columnName = SCENARIO_DEFINITION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
	private ILPScenarioDefinition scenarioDefinition;

	/**
	 * Timestamp when the scenario was last touched.
	 */
	@DatabaseField(canBeNull = true, columnName = TOUCHDATE_FIELD_NAME, index = true)
	private DateTime touchDate;

	/**
	 * Owning user, compared with the current profile's user in getOwnedBy.
	 */
	@DatabaseField(columnName = USER_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
	private ILPUser user;

	/**
	 * Creates a new specification with a random UUID id, owned by the current profile's user. It
	 * dereferences the current profile, so calling it when no profile is available throws. ORMLite
	 * also requires a no-argument constructor to create instances.
	 */
	public ILPScenarioSpecification() {
		this.id = UUID.randomUUID().toString();
		this.user = ILPProfileManager.instance().getCurrentProfile().getCurrentUser();
	}


	/**
	 * Leaves user null, so until setUser is called getOwnedBy can only return received sharing,
	 * eBook or undefined.
	 */
	public ILPScenarioSpecification(String id, ILPCourseDef courseDef) {
		this.id = id;
		this.courseDef = courseDef;
	}


	/**
	 * Leaves courseDef null, so getOwnedBy cannot fall through to eBook ownership for such an
	 * instance.
	 */
	public ILPScenarioSpecification(String id, ILPUser user) {
		this.id = id;
		this.user = user;
	}


	/**
	 * The checks run in order: the current user's own specification wins, then a received sharing,
	 * then an attached course definition. For example, a specification of another user that has a
	 * course definition and was received through sharing yields SCENARIO_OWNER_SHARING_RECEIVED,
	 * not eBook.
	 */
	public ILPScenarioDefinition.ScenarioOwner getOwnedBy(){
		if (this.getUser() !=null && this.getUser().equals(ILPProfileManager.instance().getCurrentProfile().getCurrentUser())){
			return ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_USER;
		}
		if (this.getSharingTypeEnum()==SharingModel.SharingType.SHARING_TYPE_RECEIVED){
			return ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_SHARING_RECEIVED; 
		}

		if (this.getCourseDef()!=null){
			return ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_EBOOK;
		}
		return ILPScenarioDefinition.ScenarioOwner.SCENARIO_OWNER_UNDEFINED;
	}

	/**
	 * Reads requirements from the raw source only while no scenario definition is attached; after
	 * import it returns a new empty list. Resource data is preferred; otherwise the file from
	 * getLocalFilePath is used, which on this branch is always the workspace synch file because
	 * resource is null.
	 */
	public List<ILPScenarioRequirement> getRequirements(){
		if(!isLoaded())
		{
			ILPScenarioImporter importer = new ILPScenarioImporter();
			if(this.resource != null)
				return importer.getRequirements(this.resource.getData());
			else
				return importer.getRequirements(new File(this.getLocalFilePath()));
		}	
		else return new ArrayList<ILPScenarioRequirement>();
	}

	/**
	 * Asks the importer whether the source's requirements are installed. With no resource and no
	 * local file there is nothing to check, and the result is true.
	 */
	public boolean hasRequirementsInstalled(){
		ILPScenarioImporter importer = new ILPScenarioImporter();
		if(this.resource != null){
			return importer.hasRequirementsInstalled(this.resource.getData());
		}else
		{
			File file = new File(this.getLocalFilePath());
			if(file.exists()) return importer.hasRequirementsInstalled(file);
			else return true;
		}
	}

	/**
	 * Imports from resource data or from the local file, then builds dynamic elements for dynamic
	 * scenarios. The isLoaded check runs after the import, so the build happens only if a
	 * definition is attached by then. Any exception, including one from the dynamic build, is
	 * logged and reported as false.
	 */
	public boolean importScenarioSpecification(){
		try {
			ILPScenarioImporter importer = new ILPScenarioImporter();
			if(this.resource != null)
				importer.importScenarioSpecification(this.resource.getData(), true,false);
			else
				importer.importScenarioSpecification(new File(this.getLocalFilePath()), true);
			if (this.isLoaded()
					&& this.getScenarioDefinition().getType() == ILPScenarioDefinition.ScenarioType.SCENARIO_TYPE_DYNAMIC) {
				ILPScenarioManager.getInstance().buildDynamicScenarioElements(this);
			}	
			logger.info("Successfully imported scenarioSpecification: " + this);
			return true;
		} catch (Exception e) {
			logger.error("Could not import scenarioSpecification: " + this, e);
			return false;
		}
	}

	/**
	 * Loaded means a scenario definition is attached; getRequirements and
	 * importScenarioSpecification branch on this.
	 */
	public boolean isLoaded(){
		return (this.getScenarioDefinition() != null);
	}

	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;

	}

	public String getDescription() {
		return this.description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public Boolean getAutoCreate() {
		return autoCreate;
	}

	public void setAutoCreate(Boolean autoCreate) {
		this.autoCreate = autoCreate;
	}


	public Boolean getActive() {
		return active;
	}

	public void setActive(Boolean active) {
		this.active = active;
	}



	public ILPCourseDef getCourseDef() {
		return courseDef;
	}

	public void setCourseDef(ILPCourseDef courseDef) {
		this.courseDef = courseDef;
	}


	public ILPUser getUser() {
		return user;
	}

	public void setUser(ILPUser user) {
		this.user = user;
	}

	public ILPResource getResource() {
		return resource;
	}

	public void setResource(ILPResource resource) {
		this.resource = resource;
	}


	/**
	 * Synthetic definition of this scenario.<br>
	 * This field gets created from ILPScenarioImporter during
	 * an import of a scenarioSpecification.
	 * 
	 * @return ScenarioDefinition
	 */
	public ILPScenarioDefinition getScenarioDefinition() {
		return scenarioDefinition;
	}

	/**
	 * Synthetic field. This gets filled during the import of a scenarioSpecification.
	 * 
	 * @param scenarioDefinition
	 */
	public void setScenarioDefinition(ILPScenarioDefinition scenarioDefinition) {
		this.scenarioDefinition = scenarioDefinition;
	}


	/**
	 * Timestamp of when the scenario was last touched.
	 */
	public DateTime getTouchDate() {
		return touchDate;
	}

	public void setTouchDate(DateTime touchDate) {
		this.touchDate = touchDate;
	}

	public DateTime getLastSync() {
		return lastSync;
	}

	public void setLastSync(DateTime lastSync) {
		this.lastSync = lastSync;
	}

	/**
	 * Accepts java.util.Date. The null check matters because Joda-Time reads a null instant as the
	 * current time, so without it null would set the sync time to now instead of clearing it.
	 */
	public void setLastSync(Date lastSync) {
		if (lastSync != null) {
			this.lastSync = new DateTime(lastSync);
		} else {
			this.lastSync = null;
		}
	}

	public Boolean isDeleted() {
		return deleted;
	}

	public void setDeleted(Boolean deleted) {
		this.deleted = deleted;
	}


	public DateTime getCreationDate() {
		return creationDate;
	}

	public void setCreationDate(DateTime creationDate) {
		this.creationDate = creationDate;
	}

	public void setCreationDate(Date creationDate) {
		// Same null handling as setLastSync(Date), for the same reason.
		this.creationDate = creationDate != null ? new DateTime(creationDate) : null;
	}


	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}



	/**
	 * Whether the referenced course has the <b>eTest</b> property set.
	 */
	public boolean isETest()
	{
		try{ 
			// Reads the course's boolean eTest property, which defaults to false; a missing course
			// or any exception also gives false.
			return this.getCourseDef()!= null && this.getCourseDef().propertyBooleanWithName_defaultValue("eTest", false);
		} catch (Exception exception){
			logger.error( "Could not check if specification referenced course has eTest property. " + this, exception);
			return false;
		}

	}



	/**
	 * Sets touchDate to the current time in memory only; touchAndStore also persists it.
	 */
	public void touchScenarioSpecification() {
		this.setTouchDate(new DateTime());
	}


	public void touchAndStore() {
		// The touch happens before store, so the new touch date is written by the same
		// createOrUpdate.
		this.touchScenarioSpecification();
		this.store();
	}

	/**
	 * Inserts or updates this row through the DAO; an SQLException is logged and not rethrown.
	 */
	public void store() {
		try {
			ILPPersistenceManager.instance().getScenarioSpecificationDao().createOrUpdate(this);
		} catch (SQLException exception) {
			logger.error("Could not create or update scenario specification: " + this, exception);
		}



	}

	/**
	 * For example, id abc gives scenario_abc.xml.
	 */
	public String getFileName(){
		return SCENARIO_FILE_PREFIX + this.id + ".xml";
	}
	/**
	 * When the resource has an href, its absolute path is returned, or null if it has none;
	 * otherwise the getFileName name is placed in the workspace scenario synch folder. Within this
	 * class it is only called while resource is null, so those callers always get the workspace
	 * path.
	 */
	public String getLocalFilePath(){
		if(this.resource != null && this.resource.getHref() != null){
			if(this.resource.getAbsolutPath() != null )
				return this.resource.getAbsolutPath().getAbsolutePath();
			else
				return null;
		}else{
			return new File(ILPBaseTypes.getWorkspaceScenarioSynchFolder(), this.getFileName()).getAbsolutePath();
		}
	}
	/**
	 * Relative counterpart of getLocalFilePath: the resource href when present, else
	 * synch/scenarios/ plus the file name, for example synch/scenarios/scenario_abc.xml.
	 */
	public String getRelativeFilePath(){
		if(this.resource != null && this.resource.getHref() != null){
			return this.resource.getHref();
		}else{
			return "synch/scenarios/" +this.getFileName();
		}

	}

	/**
	 * Lazily gives the inherited sharings field an empty ORMLite foreign collection and refreshes
	 * it from the database; the string argument must match that field's name. On SQLException it
	 * logs, shows an internal error notice and returns the field, which is still null.
	 */
	@Override
	public ForeignCollection<ILPSharing> getSharings() {
		if (sharings == null){
			try {
				ILPPersistenceManager.instance().getScenarioSpecificationDao().assignEmptyForeignCollection(this, "sharings");
				sharings.refreshCollection();
			} catch (SQLException exception) {
				logger.error("Could not create empty foreign collection for sharings", exception);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return this.sharings;
	}
	/**
	 * Map from trigger point to actions; null until parsed, and left null when the property has no
	 * triggers array.
	 */
	private Map<ScenarioTriggerPoint, Set<ScenarioTriggerAction>> trigger;

	/**
	 * Reads type, communication service and triggers from the property JSON.
	 */
	private void parsePropertyJSON(){
		try {
			// A null property leaves every cached value untouched, so each lazy getter keeps
			// returning null and calls this again on every call.
			if(this.getProperty()== null) 
				return;
			// All three caches are cleared before parsing, so a failed parse leaves them null
			// rather than stale.
			this.type = null;
			setSpecificationType(null);
			setCommunicationService(null);
			this.trigger = null;
			JSONObject propertyJSON = new JSONObject(this.getProperty());
			// Missing keys default to "0", which maps to the undefined type and to
			// COMMUNICATION_SERVICE_NONE.
			setSpecificationType(SpecificationType.get(propertyJSON.optString("type","0")));
			setCommunicationService(ScenarioCommunicationService.get(propertyJSON.optString("communicationService","0")));

			JSONArray triggerJSON = propertyJSON.optJSONArray("triggers");
			if (triggerJSON!= null){
				Map<ScenarioTriggerPoint, Set<ScenarioTriggerAction>> actionMap = new HashMap<ILPScenarioSpecification.ScenarioTriggerPoint, Set<ScenarioTriggerAction>>();
				for (int trigI = 0; trigI < triggerJSON.length(); trigI++) {
					try {
						JSONObject trigO = triggerJSON.optJSONObject(trigI);
						if (trigO == null) continue;

						ScenarioTriggerPoint	triggerPoint	= ScenarioTriggerPoint.get(trigO.optString("triggerPoint","0"));
						// Both the point and the action must be defined; an entry such as
						// triggerPoint "2" with action "0" is dropped.
						if (triggerPoint == ScenarioTriggerPoint.SCENARIO_TRIGGER_POINT_UNDEFINED) continue;

						ScenarioTriggerAction	triggerAction	= ScenarioTriggerAction.get(trigO.optString("action","0"));
						if (triggerAction == ScenarioTriggerAction.SCENARIO_TRIGGER_ACTION_UNDEFINED) continue;

						// Actions for one point accumulate in a set, so repeats collapse. For
						// example, entries (2,1), (2,2) and (2,1) give END mapped to
						// SUBMIT_RESULTS and SCENARIO_VISITED.
						Set<ScenarioTriggerAction> actions = null;
						if (actionMap.containsKey(triggerPoint)){
							actions = actionMap.get(triggerPoint);
						}
						if (actions == null){
							actions = new HashSet<ILPScenarioSpecification.ScenarioTriggerAction>();
						}
						actions.add(triggerAction);
						actionMap.put(triggerPoint, actions);
					} catch (Exception exception) {
						logger.error("Could not parse trigger json array index: " + trigI+ ". array: " + ArrayUtils.toString(triggerJSON));
					}
				}
				// The map is stored only after every entry has been read; an empty triggers array
				// still stores an empty map.
				setTriggerActions(actionMap);
			}
		} catch (Exception exception) {
			// Invalid JSON text lands here, leaving the type, the service and the triggers null.
			logger.error("Could not parse property string field from specification. property: " + this.property, exception);
		}
	}
	/**
	 * Parses on demand; a single parse also fills communicationService and trigger. Returns null
	 * when the property is null or is not valid JSON.
	 */
	public SpecificationType getSpecificationType() {
		if (this.type == null){
			parsePropertyJSON();
		}
		return type;
	}
	private void setSpecificationType(SpecificationType type) {
		this.type = type;
	}
	/**
	 * Same lazy parse as getSpecificationType; null when the property is null or cannot be parsed.
	 */
	public ScenarioCommunicationService getCommunicationService() {
		if (this.communicationService == null){
			parsePropertyJSON();
		}
		return communicationService;
	}
	private void setCommunicationService(ScenarioCommunicationService communicationService) {
		this.communicationService = communicationService;
	}
	private void setTriggerActions(Map<ScenarioTriggerPoint, Set<ScenarioTriggerAction>> trigger){
		this.trigger = trigger;
	}
	/**
	 * When no trigger map exists after parsing, dereferencing it fails and the catch returns an
	 * empty set. When a map exists, a point with no entry returns null from the map, so callers
	 * must handle both an empty set and null.
	 */
	public Set<ScenarioTriggerAction> getTriggerActions(ScenarioTriggerPoint triggerPoint) {
		try {
			if (this.trigger == null){
				parsePropertyJSON();
			}
			return this.trigger.get(triggerPoint);
		} catch (Exception exception) {
			logger.error("Could not get triggerAction for triggerPoint: " + triggerPoint, exception);
		}
		return new HashSet<ILPScenarioSpecification.ScenarioTriggerAction>();
	}

	/**
	 * Builds a summary with the specification pk, name and description, using an empty string when
	 * the description is null. Definition pk, readable maximum duration and element count are
	 * added only when a definition is attached, and any failure returns an empty object.
	 */
	public JSONObject toJSONObject(){
		try
		{
			JSONObject scenarioO = new JSONObject();
			scenarioO.put(JSON_KEY_SPECIFICATION_PK, this.pk);
			scenarioO.put(JSON_KEY_SPECIFICATION_NAME, this.name);
			scenarioO.put(JSON_KEY_SPECIFICATION_DESCRIPTION, this.description != null ? this.description : "");

			if( this.scenarioDefinition != null)
			{
				scenarioO.put(JSON_KEY_DEFINITION_PK, this.scenarioDefinition.getPk());
				scenarioO.put(JSON_KEY_DEFINITION_DURATION,this.scenarioDefinition.getMaxDurationHumanReadable() );
				scenarioO.put(JSON_KEY_DEFINITION_ELEMENTS_TOTAL, this.scenarioDefinition.getScenarioElements().size());
			}
			return scenarioO;
		}catch (Exception exception) 
		{
			logger.error("Could not generate JSON for scenarioSpecification: "+this, exception);
			return new JSONObject();
		}
	}
	public JSONObject toJSONObject(String scenarioCommand, String cssClass)
	{
		try
		{
			// Every occurrence of ${definitionPk} is replaced, so "open?def=${definitionPk}" with
			// pk 42 becomes "open?def=42". Without an attached definition this line fails and the
			// catch returns an empty object rather than the base summary.
			String commandWithScenarioId = scenarioCommand.replace(ILPScenarioSpecification.BASE_COMMAND_DEF_PK_PLACEHOLDER, String.valueOf(this.scenarioDefinition.getPk()));
			JSONObject scenarioO = this.toJSONObject();
			scenarioO.put(JSON_KEY_START_COMMAND, commandWithScenarioId);
			scenarioO.put("additionalCssClass", cssClass);
			return scenarioO;
		}catch (Exception exception) 
		{
			logger.error("Could not generate JSON for scenarioSpecification: "+this, exception);
			return new JSONObject();
		}
	}

	/**
	 * Leaves out the property, the dates and the scenario definition.
	 */
	@Override
	public String toString() {
		return "ILPScenarioSpecification [id=" + id + ", name=" + name + ", description=" + description
				+ ", autoCreate=" + autoCreate + ", active=" + active
				+ ", courseDef=" + courseDef + ", user=" + user
				+ ", resource=" + resource + "]";
	}

	/**
	 * Returns the same constant for every specification, independent of its fields.
	 */
	public float getPointsPrecision() {
		return 0.01f;
	}

	/**
	 * Also a constant that does not depend on any field.
	 */
	public float getRatingPrecision() {
		return 0.5f;
	}


}
