/*
 * Persists one destination definition as a row in an ORMLite table. It pairs polling, permission,
 * content-type and interval settings with the identity of a destination to join or create.
 * Enum-like settings are stored as integer codes and turned back into constants through the nested
 * enums' lookup maps, with a null column read as an UNDEFINED constant. The predicate methods read
 * this state to decide whether the destination can be found, joined or created, and whether the
 * status asks for a join or a create. updateDefintionWithDestination copies identity fields back
 * from a destination, and equals and hashCode compare definitions by those fields.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.msg.ILPDestination;
import ch.miretec.ilp.book.msg.ILPDestination.ILPDestinationJoinPolicy;
import ch.miretec.ilp.book.msg.ILPDestination.ILPDestinationType;
import ch.miretec.ilp.book.msg.ILPMessageContentType;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * ORMLite maps each field marked with DatabaseField to the column named by the constants below, in
 * the table named by TABLE_NAME.
 */
@DatabaseTable(tableName = ILPDestinationDefinition.TABLE_NAME)
public class ILPDestinationDefinition extends AbstractCoreDataModel{
	
	/**
	 * Static so that the nested enums, which are static members, can log lookup failures through
	 * it.
	 */
	private static ILogger logger = ILPLogManager.getLogger(ILPDestinationDefinition.class);

	//--------------------------------------
	// Table and Column Name Declarations
	//--------------------------------------

	public final static String TABLE_NAME											= "ZILPDESTINATIONDEFINITION";
	/**
	 * Column names are shared constants so that queries built elsewhere can name the same columns
	 * the annotations use; renaming one changes the schema.
	 */
	public final static String ID_FIELD_NAME										= "ZID";
	public final static String INITIAL_POLLING_INTERVAL_FIELD_NAME					= "ZINIINTERVAL";
	public final static String MINIMAL_POLLING_INTERVAL_FIELD_NAME 					= "ZMININTERVAL";
	public final static String MAXIMAL_POLLING_INTERVAL_FIELD_NAME 					= "ZMAXINTERVAL";
	public final static String PERMISSION_FIELD_NAME								= "ZPERMISSION";
	public final static String SELECTOR_FIELD_NAME									= "ZSELECTOR";
	public final static String CONSUME_MESSAGES_FIELD_NAME							= "ZCONSUMEMESSAGES";
	public final static String MESSAGE_CONTENT_TYPE_FIELD_NAME						= "ZMESSAGECONTENTTYPE";
	public final static String SLEEP_INTERVAL_FIELD_NAME 							= "ZSLEEPINTERVAL";
	public final static String DESTINATION_OWNER_FIELD_NAME							= "ZDESTINATIONOWNER";
	public final static String DESTINATION_UID_FIELD_NAME 							= "ZDESTINATIONUID";
	public final static String DESTINATION_NAME_FIELD_NAME							= "ZDESTINATIONNAME";
	public final static String DESTINATION_TITLE_FIELD_NAME							= "ZDESTINATIONTITLE";
	public final static String DESTINATION_DESCRIPTION_FIELD_NAME					= "ZDESTINATIONDESCRIPTION";
	public final static String DESTINATION_ALIAS_FIELD_NAME							= "ZDESTINATIONALIAS";
	public final static String DESTINATION_DOMAIN_FIELD_NAME 						= "ZDESTINATIONDOMAIN";
	public final static String DESTINATION_JOIN_POLICY_FIELD_NAME					= "ZDESTINATIONJOINPOLICY";
	public final static String DESTINATION_TYPE_FIELD_NAME 							= "ZDESTINATIONTYPE";
	public final static String DESTINATION_SEND_INTERVAL_FIELD_NAME					= "ZDESTINATIONSENDINTERVAL";
	public final static String DESTINATION_RECEIVE_INTERVAL_FIELD_NAME				= "ZDESTINATIONRECEIVEINTERVAL";
	public final static String STATUS_FIELD_NAME                                    = "ZSTATUS";
	public final static String COURSE_PRODUCT_FK_FIELD_NAME 						= "ZCOURSEPRODUCT";
	public final static String ENVIRONMENT_FK_FIELD_NAME 							= "ZENVIRONMENT";
	public final static String MANDANT_FK_FIELD_NAME 								= "ZMANDANT";

	
	/**
	 * Declared non-null and indexed, so a row cannot be stored without an id and lookups by id can
	 * use the index.
	 */
	@DatabaseField(canBeNull = false, columnName = ID_FIELD_NAME, index = true)
	private String id;
	@DatabaseField(columnName = INITIAL_POLLING_INTERVAL_FIELD_NAME)
	private Integer iniPollingIntervalSec;
	@DatabaseField(columnName = MINIMAL_POLLING_INTERVAL_FIELD_NAME)
	private Integer minPollingIntervalSec;
	@DatabaseField(columnName = MAXIMAL_POLLING_INTERVAL_FIELD_NAME)
	private Integer maxPollingIntervalSec;
	@DatabaseField(columnName = PERMISSION_FIELD_NAME) 
	private Integer permission;
	@DatabaseField(columnName = SELECTOR_FIELD_NAME) 
	private String selector;
	@DatabaseField(columnName = CONSUME_MESSAGES_FIELD_NAME) 
	private Boolean consumeMessages;
	/**
	 * The column rejects null, so setMessageContentType must be called before the row is stored;
	 * the getter still maps a null field to CONTENT_TYPE_UNDEFINED for unsaved objects.
	 */
	@DatabaseField(canBeNull = false, columnName = MESSAGE_CONTENT_TYPE_FIELD_NAME) 
	private Integer messageContentType;
	@DatabaseField(columnName = SLEEP_INTERVAL_FIELD_NAME)
	private Integer sleepIntervalSec;
	@DatabaseField(columnName = DESTINATION_OWNER_FIELD_NAME)
	private String destinationOwner;
	@DatabaseField(columnName = DESTINATION_UID_FIELD_NAME)
	private String destinationUid;
	@DatabaseField(columnName = DESTINATION_NAME_FIELD_NAME)
	private String destinationName;
	@DatabaseField(columnName = DESTINATION_TITLE_FIELD_NAME)
	private String destinationTitle;
	@DatabaseField(columnName = DESTINATION_DESCRIPTION_FIELD_NAME)
	private String destinationDescription;
	@DatabaseField(columnName = DESTINATION_ALIAS_FIELD_NAME)
	private String destinationAlias;
	@DatabaseField(columnName = DESTINATION_DOMAIN_FIELD_NAME)
	private String destinationDomain;
	/**
	 * Holds the integer code of an ILPDestinationJoinPolicy rather than the constant;
	 * getJoinPolicy and setJoinPolicy convert in both directions.
	 */
	@DatabaseField(columnName = DESTINATION_JOIN_POLICY_FIELD_NAME)
	private Integer destinationJoinPolicy;
	@DatabaseField(columnName = DESTINATION_TYPE_FIELD_NAME)
	private Integer destinationType;
	@DatabaseField(columnName = DESTINATION_SEND_INTERVAL_FIELD_NAME)
	private Integer destinationSendIntervalSec;
	@DatabaseField(columnName = DESTINATION_RECEIVE_INTERVAL_FIELD_NAME)
	private Integer destinationReceiveIntervalSec;
	@DatabaseField(columnName = STATUS_FIELD_NAME)
	private Integer status;
	/**
	 * With foreignAutoRefresh, ORMLite loads the referenced row when this one is read, following
	 * nested foreign references down to three levels; the environment and mandant fields below use
	 * the same setting.
	 */
	@DatabaseField(columnName = COURSE_PRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPCourseProduct courseProduct;
	@DatabaseField(columnName = ENVIRONMENT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPEnvironment environment;
	@DatabaseField(columnName = MANDANT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPMandant mandant;
	
	
	
	public String getId() {
		return id;
	}
	public void setId(String id) {
		this.id = id;
	}
	public Integer getIniPollingIntervalSec() {
		return iniPollingIntervalSec;
	}
	public void setIniPollingIntervalSec(Integer iniPollingIntervalSec) {
		this.iniPollingIntervalSec = iniPollingIntervalSec;
	}
	public Integer getMinPollingIntervalSec() {
		return minPollingIntervalSec;
	}
	public void setMinPollingIntervalSec(Integer minPollingIntervalSec) {
		this.minPollingIntervalSec = minPollingIntervalSec;
	}
	public Integer getMaxPollingIntervalSec() {
		return maxPollingIntervalSec;
	}
	public void setMaxPollingIntervalSec(Integer maxPollingIntervalSec) {
		this.maxPollingIntervalSec = maxPollingIntervalSec;
	}
	/**
	 * A null column reads as PERMISSION_UNDEFINED; any other value is resolved through the enum's
	 * code map, so a stored 3 yields PERMISSION_READWRITE.
	 */
	public ILPDestinationPermission getPermission() {
		if (permission == null)
			return ILPDestinationPermission.PERMISSION_UNDEFINED;
		else
			return ILPDestinationPermission.get(permission);
	}
	/**
	 * Stores only the constant's code, so a null argument throws NullPointerException; the other
	 * enum setters follow the same rule.
	 */
	public void setPermission(ILPDestinationPermission permission) {
		this.permission = permission.getCode();
	}
	public String getSelector() {
		return selector;
	}
	public void setSelector(String selector) {
		this.selector = selector;
	}
	public Boolean getConsumeMessages() {
		return consumeMessages;
	}
	public void setConsumeMessages(Boolean consumeMessages) {
		this.consumeMessages = consumeMessages;
	}
	/**
	 * Same null-to-UNDEFINED mapping as getPermission, resolved through ILPMessageContentType.get.
	 */
	public ILPMessageContentType getMessageContentType() {
		if (messageContentType == null)
			return ILPMessageContentType.CONTENT_TYPE_UNDEFINED ;
		else
			return ILPMessageContentType.get(messageContentType);
	}
	public void setMessageContentType(ILPMessageContentType type) {
		this.messageContentType = type.getCode();
	}
	public Integer getSleepIntervalSec() {
		return sleepIntervalSec;
	}
	public void setSleepIntervalSec(Integer sleepIntervalSec) {
		this.sleepIntervalSec = sleepIntervalSec;
	}
	public String getDestinationTitle() {
		return destinationTitle;
	}
	public void setDestinationTitle(String destinationTitle) {
		this.destinationTitle = destinationTitle;
	}
	public String getDestinationDescription() {
		return destinationDescription;
	}
	public void setDestinationDescription(String destinationDescription) {
		this.destinationDescription = destinationDescription;
	}
	public String getDestinationOwner() {
		return destinationOwner;
	}
	public void setDestinationOwner(String destinationOwner) {
		this.destinationOwner = destinationOwner;
	}
	public String getDestinationUid() {
		return destinationUid;
	}
	public void setDestinationUid(String destinationUid) {
		this.destinationUid = destinationUid;
	}
	public String getDestinationName() {
		return destinationName;
	}
	public void setDestinationName(String destinationName) {
		this.destinationName = destinationName;
	}
	public String getDestinationAlias() {
		return destinationAlias;
	}
	public void setDestinationAlias(String destinationAlias) {
		this.destinationAlias = destinationAlias;
	}
	public String getDestinationDomain() {
		return destinationDomain;
	}
	public void setDestinationDomain(String destinationDomain) {
		this.destinationDomain = destinationDomain;
	}
	/**
	 * The column is destinationJoinPolicy, but the accessor pair is named JoinPolicy;
	 * isDestinationCreateable relies on this getter returning the UNDEFINED constant for null.
	 */
	public ILPDestinationJoinPolicy getJoinPolicy() {
		if (destinationJoinPolicy == null)
			return ILPDestinationJoinPolicy.JOIN_POLICY_UNDEFINED ;
		else
			return ILPDestinationJoinPolicy.get(destinationJoinPolicy);
	}
	public void setJoinPolicy(ILPDestinationJoinPolicy policy) {
		this.destinationJoinPolicy = policy.getCode();
	}
	public ILPDestinationType getDestinationType() {
		if (destinationType == null)
			return ILPDestinationType.DESTINATION_TYPE_UNDEFINED;
		else
			return ILPDestinationType.get(destinationType);
	}
	public void setDestinationType(ILPDestinationType type) {
		this.destinationType = type.getCode();
	}
	public Integer getDestinationSendIntervalSec() {
		return destinationSendIntervalSec;
	}
	public void setDestinationSendIntervalSec(Integer destinationSendIntervalSec) {
		this.destinationSendIntervalSec = destinationSendIntervalSec;
	}
	public Integer getDestinationReceiveIntervalSec() {
		return destinationReceiveIntervalSec;
	}
	public void setDestinationReceiveIntervalSec(
			Integer destinationReceiveIntervalSec) {
		this.destinationReceiveIntervalSec = destinationReceiveIntervalSec;
	}
	/**
	 * Null reads as DESTINATION_DEFINITION_STATUS_UNDEFINED, so a new definition with no status
	 * makes both shouldJoinDestination and shouldCreateDestination return false.
	 */
	public ILPDestinationDefinitionStatus getStatus() {
		if (status == null)
			return ILPDestinationDefinitionStatus.DESTINATION_DEFINITION_STATUS_UNDEFINED;
		else
			return ILPDestinationDefinitionStatus.get(status);
	}
	public void setStatus(ILPDestinationDefinitionStatus status) {
		this.status = status.getCode();
	}
	public ILPEnvironment getEnvironment() {
		return environment;
	}
	public void setEnvironment(ILPEnvironment environment) {
		this.environment = environment;
	}
	public ILPMandant getMandant() {
		return mandant;
	}
	public void setMandant(ILPMandant mandant) {
		this.mandant = mandant;
	}
	public ILPCourseProduct getCourseProduct() {
		return courseProduct;
	}
	public void setCourseProduct(ILPCourseProduct courseProduct) {
		this.courseProduct = courseProduct;
	}
	/**
	 * Each constant carries an integer code, which is what the permission column stores, and a
	 * string value that can be looked up through getByIaValue; the UNDEFINED constant has code 0
	 * and a null string.
	 */
	public enum ILPDestinationPermission {
		PERMISSION_UNDEFINED    		(0, null),
		PERMISSION_READ         		(1, "READ"),
		PERMISSION_WRITE        		(2, "WRITE"),
		PERMISSION_READWRITE    		(3, "READWRITE");
		

		/**
		 * Both maps are filled once in the static blocks below from every constant, so lookups are
		 * plain map reads after class initialisation.
		 */
		private final static Map<Integer, ILPDestinationPermission> codeLookup = new HashMap<Integer, ILPDestinationPermission>();
		private final static Map<String, ILPDestinationPermission> valueLookup = new HashMap<String, ILPDestinationPermission>();
		static {
			for (ILPDestinationPermission s : EnumSet.allOf(ILPDestinationPermission.class))
				codeLookup.put(s.getCode(), s);
		}
		static {
			// PERMISSION_UNDEFINED puts a null key into this HashMap, which HashMap allows, so a
			// null string also resolves to UNDEFINED here.
			for (ILPDestinationPermission s : EnumSet.allOf(ILPDestinationPermission.class))
				valueLookup.put(s.getIaValue(), s);
		}
		
		private Integer code;
		private String iaValue;
		
		private ILPDestinationPermission(Integer code, String iaValue) {
			this.code = code;
			this.iaValue = iaValue;
		}
		
		public Integer getCode() {
			return this.code;
		}
		
		public String getIaValue() {
			return this.iaValue;
		}
		
		/**
		 * The int argument is boxed to an Integer key; codes 0 to 3 return their constant, and
		 * HashMap.get returns null for any code not in the map.
		 */
		public static ILPDestinationPermission get(int code) {
			try {
				return codeLookup.get(code);
			} catch (Exception iae) {
				logger.error("Undefined DestinationPermission code: " + code + ", defaulting to " + PERMISSION_UNDEFINED.name());
				return PERMISSION_UNDEFINED;
			}
		}
		
		/**
		 * Integer.parseInt throws NumberFormatException for text that is not a decimal integer,
		 * and nothing here catches it; "2" resolves to PERMISSION_WRITE.
		 */
		public static ILPDestinationPermission get(String code) {
			int destPermInt = Integer.parseInt(code);
			return  codeLookup.get(destPermInt);
		}
		
		/**
		 * Matches the Java constant name, such as "PERMISSION_READ", not the string value; an
		 * unknown or null name makes valueOf throw, which is logged and answered with
		 * PERMISSION_UNDEFINED.
		 */
		public static ILPDestinationPermission getByName(String name) {
			try {
				ILPDestinationPermission destinationPermission = ILPDestinationPermission.valueOf(name);
				if (destinationPermission == null)
					return ILPDestinationPermission.PERMISSION_UNDEFINED;
				else
					return destinationPermission;
			} catch (Exception e) {
				logger.error("ILPDestinationPermission not found: "  + name + " return default. UNDEFINED", e);
				return ILPDestinationPermission.PERMISSION_UNDEFINED;
			}
		}
		
		/**
		 * Matches the string value, such as "READWRITE", and returns PERMISSION_UNDEFINED whenever
		 * the map has no entry.
		 */
		public static ILPDestinationPermission getByIaValue(String iaValue) {
			ILPDestinationPermission permission = valueLookup.get(iaValue);
			if (permission == null)
				return ILPDestinationPermission.PERMISSION_UNDEFINED;
			else
				return permission;
		}
	}

	/**
	 * Lifecycle of a definition, stored as its code in the status column; codes 1 and 3 are the
	 * waiting states that shouldJoinDestination and shouldCreateDestination test.
	 */
	public enum ILPDestinationDefinitionStatus {
		DESTINATION_DEFINITION_STATUS_UNDEFINED						(0),
		DESTINATION_DEFINITION_STATUS_JOIN_WAITING      			(1),	
		DESTINATION_DEFINITION_STATUS_JOIN_SUCCESSFUL               (2),
		DESTINATION_DEFINITION_STATUS_CREATE_WAITING                (3),
		DESTINATION_DEFINITION_STATUS_CREATE_SUCCESSFUL             (4);
		

		private final static Map<Integer, ILPDestinationDefinitionStatus> lookup = new HashMap<Integer, ILPDestinationDefinitionStatus>();
		static {
			for (ILPDestinationDefinitionStatus s : EnumSet.allOf(ILPDestinationDefinitionStatus.class))
				lookup.put(s.getCode(), s);
		}
		
		private Integer code;
		
		private ILPDestinationDefinitionStatus(Integer code) {
			this.code = code;
		}
		
		public Integer getCode() {
			return this.code;
		}
		
		/**
		 * Same map lookup as ILPDestinationPermission.get(int); for example, code 4 yields
		 * DESTINATION_DEFINITION_STATUS_CREATE_SUCCESSFUL.
		 */
		public static ILPDestinationDefinitionStatus get(int code) {
			try {
				return lookup.get(code);
			} catch (Exception iae) {
				logger.error("Undefined DestinationDefinitionStatus code: " + code + ", defaulting to " + DESTINATION_DEFINITION_STATUS_UNDEFINED.name());
				return DESTINATION_DEFINITION_STATUS_UNDEFINED;
			}
		}
		
		/**
		 * As with the permission variant, non-numeric text throws NumberFormatException out of
		 * this method.
		 */
		public static ILPDestinationDefinitionStatus get(String code) {
			int statusInt = Integer.parseInt(code);
			return lookup.get(statusInt);
		}
		
		/**
		 * Resolves by constant name; a failed valueOf is logged with its exception and mapped to
		 * the UNDEFINED status.
		 */
		public static ILPDestinationDefinitionStatus getByName(String name) {
			try {
				ILPDestinationDefinitionStatus status = ILPDestinationDefinitionStatus.valueOf(name);
				if (status == null)
					return ILPDestinationDefinitionStatus.DESTINATION_DEFINITION_STATUS_UNDEFINED;
				else
					return status;
			} catch (Exception e) {
				logger.error("ILPDestinationDefinitionStatus not found: "  + name + " return default. UNDEFINED", e);
				return ILPDestinationDefinitionStatus.DESTINATION_DEFINITION_STATUS_UNDEFINED;
			}
		}

	}
	
	/**
	 * True if any one identity suffices: alias with domain, owner with name, or a uid alone;
	 * StringUtils.isNotBlank treats null, empty and whitespace-only strings alike, so alias "a"
	 * with domain " " falls through to the next check.
	 */
	public boolean isDestinationDiscoverable() {
		if (StringUtils.isNotBlank(destinationAlias) && StringUtils.isNotBlank(destinationDomain))
			return true;
		if (StringUtils.isNotBlank(destinationOwner) && StringUtils.isNotBlank(destinationName))
			return true;
		if(StringUtils.isNotBlank(destinationUid))
			return true;
		return false;
	}
	
	/**
	 * Requires a discoverable identity and a permission other than UNDEFINED; a null permission
	 * column therefore makes the definition not joinable.
	 */
	public boolean isDestinationJoinable() {
		if (!isDestinationDiscoverable())
			return false;
		
		if (getPermission() == ILPDestinationPermission.PERMISSION_UNDEFINED)
			return false;
		
		return true;
	}
	
	/**
	 * Needs a non-blank name and domain and both a join policy and a destination type other than
	 * UNDEFINED; owner and uid play no part, so name "n" and domain "d" with policy and type set
	 * is enough.
	 */
	public boolean isDestinationCreateable() {
		if (StringUtils.isNotBlank(destinationName) && StringUtils.isNotBlank(destinationDomain) && getJoinPolicy() != ILPDestinationJoinPolicy.JOIN_POLICY_UNDEFINED && getDestinationType() != ILPDestinationType.DESTINATION_TYPE_UNDEFINED)
			return true;
		return false;
	}
	
	/**
	 * True only for status code 1, JOIN_WAITING; every other status, including UNDEFINED from a
	 * null column, gives false.
	 */
	public boolean shouldJoinDestination() {
		
		if(getStatus() != ILPDestinationDefinitionStatus.DESTINATION_DEFINITION_STATUS_JOIN_WAITING)
			return false;
		
		return true;
		
	 }
	
	/**
	 * True only for status code 3, CREATE_WAITING, mirroring shouldJoinDestination.
	 */
	public boolean shouldCreateDestination() {
		
		if(getStatus() != ILPDestinationDefinitionStatus.DESTINATION_DEFINITION_STATUS_CREATE_WAITING)
			return false;
		
		return true;
		
	 }
	
	/**
	 * Copies the six identity fields from the destination, overwriting any existing values with
	 * what the destination holds, including nulls; permission, status and intervals are left
	 * unchanged, and a null destination throws NullPointerException.
	 */
	public void updateDefintionWithDestination(ILPDestination destination) {
		setDestinationUid(destination.getUid());
		setDestinationName(destination.getName());
		setDestinationTitle(destination.getTitle());
		setDestinationAlias(destination.getAlias());
		setDestinationDomain(destination.getDomain());
		setDestinationOwner(destination.getOwner());
	}
	

	/**
	 * Hashes the first identity that is fully present, trying uid, then alias with domain, then
	 * name with owner; with none present the result is 1.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		// With a uid the result is 31 * 1 + uid.hashCode(), so any other identity fields are
		// ignored.
		if (this.destinationUid != null && this.destinationUid != null) {
			result = prime * result
					+ ((destinationUid == null) ? 0 : destinationUid.hashCode());
			
		} else if (this.destinationAlias != null && this.destinationDomain != null) {
			// Two rounds give 31 * (31 + alias.hashCode()) + domain.hashCode(), that is 961 + 31 *
			// a + d, where a and d are the two string hash codes.
			result = prime* result + ((destinationAlias == null) ? 0 : destinationAlias.hashCode());
			result = prime* result + ((destinationDomain == null) ? 0 : destinationDomain.hashCode());
		} else if (this.destinationName != null && this.destinationOwner != null) {
			result = prime* result + ((destinationName == null) ? 0 : destinationName.hashCode());
			result = prime* result + ((destinationOwner == null) ? 0 : destinationOwner.hashCode());
		}
		return result;
	}
	
	/**
	 * Requires super.equals to accept the pair before any identity field is compared, then treats
	 * two definitions as equal when any one identity pair matches.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		// This check comes before the class and null checks, so the outcome depends first on
		// AbstractCoreDataModel.equals.
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		ILPDestinationDefinition other = (ILPDestinationDefinition) obj;
		
		// A matching non-null uid is enough on its own; otherwise alias with domain, then owner
		// with name, are tried, each requiring all four values to be non-null.
		if (this.destinationUid != null && other.destinationUid != null && this.destinationUid.equals(other.destinationUid))
			return true;
		if (this.destinationAlias != null && other.destinationAlias != null && this.destinationDomain != null && other.destinationDomain != null && this.destinationAlias.equals(other.destinationAlias) && this.destinationDomain.equals(other.destinationDomain))
			return true;
		if (this.destinationOwner != null && other.destinationOwner != null && this.destinationName != null && other.destinationName != null && this.destinationOwner.equals(other.destinationOwner) && this.destinationName.equals(other.destinationName))
			return true;
		return false;
	}
    
    /**
     * Prints the id, the raw integer content-type code, and the five identity strings; polling
     * settings, permission, status and the foreign references are left out.
     */
    @Override
    public String toString() {
        StringBuilder builder = new StringBuilder();
        builder.append("ILPDestinationDefinition [id=");
        builder.append(id);
        builder.append(", messageContentType=");
        builder.append(messageContentType);
        builder.append(", destinationOwner=");
        builder.append(destinationOwner);
        builder.append(", destinationUid=");
        builder.append(destinationUid);
        builder.append(", destinationName=");
        builder.append(destinationName);
        builder.append(", destinationAlias=");
        builder.append(destinationAlias);
        builder.append(", destinationDomain=");
        builder.append(destinationDomain);
        builder.append("]");
        return builder.toString();
    }
	
	
}
