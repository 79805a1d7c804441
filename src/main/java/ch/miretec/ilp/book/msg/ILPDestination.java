package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPDestinationDefinition;
import ch.miretec.ilp.book.msg.model.DestinationCreateDetailDTO1;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * A destination is identified by uid, by alias plus domain, or by owner plus name. The remaining
 * fields take no part in equals or hashCode.
 */
public class ILPDestination
{
	private static ILogger logger = ILPLogManager.getLogger(ILPDestination.class);

	private String uid;			// unique identifier of the destination
	private String name;		// technical name
	private String title;		// display name
	private String alias;		// alias
	private String domain;		// domain
	private String owner;
	private ILPDestinationJoinPolicy joinPolicy;
	private ILPDestinationType type;
	private Integer sendInterval;
	private Integer receiveInterval;

	/**
	 * Null is read as false by isDiscovered().
	 */
	private Boolean isDiscovered;

	public ILPDestination()
	{
	}

	/**
	 * Only uid, alias and domain are taken from the DTO. Every other field stays null.
	 */
	public ILPDestination(DestinationCreateDetailDTO1 dto)
	{
		uid = dto.getDestinationUid();
		alias = dto.getAlias();
		domain = dto.getDomain();
	}

	/**
	 * Copies every identity and detail field. The intervals come from the seconds-based getters.
	 */
	public ILPDestination(ILPDestinationDefinition destDef)
	{
		uid = destDef.getDestinationUid();
		name = destDef.getDestinationName();
		title = destDef.getDestinationTitle();
		alias = destDef.getDestinationAlias();
		domain = destDef.getDestinationDomain();
		owner = destDef.getDestinationOwner();
		joinPolicy = destDef.getJoinPolicy();
		type = destDef.getDestinationType();
		sendInterval = destDef.getDestinationSendIntervalSec();
		receiveInterval = destDef.getDestinationReceiveIntervalSec();
	}

	public ILPDestination(String uid)
	{
		this.uid = uid;
	}

	public ILPDestination(String alias, String domain)
	{
		this.alias = alias;
		this.domain = domain;
	}

	/**
	 * Checks if the destination is valid - requires to have the uid set or alias and domain set or owner and name
	 */
	public boolean isValid()
	{
		// Empty strings count as unset here, whereas equals and hashCode only test for null.
		return hasUid() || hasAliasAndDomain() || hasOwnerAndName();
	}

	public boolean hasUid()
	{
		return uid != null && !uid.isEmpty();
	}

	public boolean hasAliasAndDomain()
	{
		return alias != null && domain != null && !alias.isEmpty() && !domain.isEmpty();
	}

	public boolean hasOwnerAndName()
	{
		return owner != null && name != null && !owner.isEmpty() && !name.isEmpty();
	}

	public String getUid()
	{
		return uid;
	}

	public void setUid(String uid)
	{
		this.uid = uid;
	}

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getTitle()
	{
		return title;
	}

	public void setTitle(String title)
	{
		this.title = title;
	}

	public String getAlias()
	{
		return alias;
	}

	public void setAlias(String alias)
	{
		this.alias = alias;
	}

	public String getDomain()
	{
		return domain;
	}

	public void setDomain(String domain)
	{
		this.domain = domain;
	}

	public String getOwner()
	{
		return owner;
	}

	public void setOwner(String owner)
	{
		this.owner = owner;
	}

	public ILPDestinationJoinPolicy getJoinPolicy()
	{
		return joinPolicy;
	}

	public void setJoinPolicy(ILPDestinationJoinPolicy joinPolicy)
	{
		this.joinPolicy = joinPolicy;
	}

	public ILPDestinationType getType()
	{
		return type;
	}

	public void setType(ILPDestinationType type)
	{
		this.type = type;
	}

	public Integer getSendInterval()
	{
		return sendInterval;
	}

	public void setSendInterval(Integer sendInterval)
	{
		this.sendInterval = sendInterval;
	}

	public Integer getReceiveInterval()
	{
		return receiveInterval;
	}

	public void setReceiveInterval(Integer receiveInterval)
	{
		this.receiveInterval = receiveInterval;
	}

	public Boolean isDiscovered()
	{
		return isDiscovered == null ? false : isDiscovered;
	}

	public void setIsDiscovered(Boolean isDiscovered)
	{
		this.isDiscovered = isDiscovered;
	}

	@Override
	public int hashCode()
	{
		// equals matches on any one of the three identities, and the same destination may be known
		// by uid alone, by alias plus domain alone or by both, so only a constant hash agrees with it.
		return 1;
	}

	@Override
	public boolean equals(Object obj)
	{
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;

		ILPDestination other = (ILPDestination) obj;

		// One identity matching on both sides makes the objects equal. A field that is null on
		// either side never matches, so a destination with no identity set equals only itself.
		if (uid != null && other.uid != null && uid.equals(other.uid))
		{
			return true;
		}

		if (alias != null && other.alias != null && domain != null && other.domain != null && alias.equals(other.alias)
				&& domain.equals(other.domain))
		{
			return true;
		}

		if (owner != null && other.owner != null && name != null && other.name != null && owner.equals(other.owner)
				&& name.equals(other.name))
		{
			return true;
		}

		return false;
	}

	@Override
	public String toString()
	{
		// Join policy, type, intervals and the discovered flag are left out.
		return "ILPDestination [uid=" + uid + ", name=" + name + ", title=" + title + ", alias=" + alias + ", domain=" + domain + ", owner="
				+ owner + "]";
	}

	/**
	 * Code 0 and a null iaValue mark the undefined policy.
	 */
	public enum ILPDestinationJoinPolicy
	{

		JOIN_POLICY_UNDEFINED(0, null),
		JOIN_POLICY_PUBLIC(1, "PUBLIC"),
		JOIN_POLICY_PRIVATE(2, "PRIVATE"),
		JOIN_POLICY_PROPERTY(3, "PROPERTY");

		/**
		 * Returns the enum by the code
		 */
		private final static Map<Integer, ILPDestinationJoinPolicy> lookup = new HashMap<>();

		private final static Map<String, ILPDestinationJoinPolicy> valueLookup = new HashMap<>();

		/**
		 * Filled in static blocks after the map declarations, since constants exist before static
		 * fields. JOIN_POLICY_UNDEFINED adds a null key to valueLookup, which HashMap accepts.
		 */
		static
		{
			for (ILPDestinationJoinPolicy item : EnumSet.allOf(ILPDestinationJoinPolicy.class))
			{
				lookup.put(item.getCode(), item);
			}
		}

		static
		{
			for (ILPDestinationJoinPolicy item : EnumSet.allOf(ILPDestinationJoinPolicy.class))
			{
				valueLookup.put(item.getIaValue(), item);
			}
		}

		private Integer code;
		private String iaValue;

		ILPDestinationJoinPolicy(Integer code, String iaValue)
		{
			this.code = code;
			this.iaValue = iaValue;
		}

		/**
		 * Returns the code.
		 * 
		 * @return the code.
		 */
		public Integer getCode()
		{
			return code;
		}

		/**
		 * Returns the iaValue.
		 * 
		 * @return the iaValue.
		 */
		public String getIaValue()
		{
			return iaValue;
		}

		/**
		 * @param code the code
		 * @return the join policy, or null if not found
		 */
		public static ILPDestinationJoinPolicy get(int code)
		{
			// HashMap.get returns null rather than throwing, so an unknown code replaces the
			// UNDEFINED default with null.
			ILPDestinationJoinPolicy item = JOIN_POLICY_UNDEFINED;
			try
			{
				item = lookup.get(code);
			}
			catch (Exception e)
			{
				logger.error("Undefined DestinationJoinPolicy code: " + code + ", defaulting to " + item.name());
			}
			return item;
		}

		/**
		 * 
		 * @param codeStr the code as string
		 * @return the join policy, or null if not found
		 */
		public static ILPDestinationJoinPolicy get(String codeStr)
		{
			// Nothing is caught here: null or non-numeric input throws NumberFormatException to
			// the caller, and an unknown code returns null.
			int code = Integer.parseInt(codeStr);
			ILPDestinationJoinPolicy item = lookup.get(code);
			return item;
		}

		/**
		 * returns by name
		 * 
		 * @param codeName the enum name
		 * @return the join policy, or JOIN_POLICY_UNDEFINED if not found
		 */
		public static ILPDestinationJoinPolicy getByName(String codeName)
		{
			try
			{
				// Matches the constant name, such as JOIN_POLICY_PUBLIC. The iaValue "PUBLIC" is
				// resolved by getByIaValue instead.
				ILPDestinationJoinPolicy item = ILPDestinationJoinPolicy.valueOf(codeName);
				return (item != null) ? item : JOIN_POLICY_UNDEFINED;
			}
			catch (Exception e)
			{
				logger.error("ILPDestinationJoinPolicy not found: " + codeName + " return default. UNDEFINED", e);
			}
			return JOIN_POLICY_UNDEFINED;
		}

		/**
		 * returns by iaValue
		 * 
		 * @param joinStr the iaValue
		 * @return the join policy, or JOIN_POLICY_UNDEFINED if not found
		 */
		public static ILPDestinationJoinPolicy getByIaValue(String joinStr)
		{
			// Case-sensitive. Null resolves to JOIN_POLICY_UNDEFINED through its null key, and so
			// does any unknown string.
			ILPDestinationJoinPolicy item = valueLookup.get(joinStr);
			return (item != null) ? item : JOIN_POLICY_UNDEFINED;
		}
	}

	/**
	 * Follows the same lookup rules as ILPDestinationJoinPolicy: get returns null for unknown
	 * codes, and the other lookups fall back to DESTINATION_TYPE_UNDEFINED.
	 */
	public enum ILPDestinationType
	{
		/**
		 * UNDEFINED
		 */
		DESTINATION_TYPE_UNDEFINED(0, null),
		/**
		 * QUEUE
		 */
		DESTINATION_TYPE_QUEUE(1, "QUEUE"),
		/**
		 * TOPIC
		 */
		DESTINATION_TYPE_TOPIC(2, "TOPIC");

		/**
		 * Returns the enum by the code
		 */
		private final static Map<Integer, ILPDestinationType> lookup = new HashMap<>();

		private final static Map<String, ILPDestinationType> valueLookup = new HashMap<>();

		static
		{
			for (ILPDestinationType item : EnumSet.allOf(ILPDestinationType.class))
			{
				lookup.put(item.getCode(), item);
			}
		}

		static
		{
			for (ILPDestinationType item : EnumSet.allOf(ILPDestinationType.class))
			{
				valueLookup.put(item.getIaValue(), item);
			}
		}

		private Integer code;
		private String iaValue;

		ILPDestinationType(Integer code, String iaValue)
		{
			this.code = code;
			this.iaValue = iaValue;
		}

		/**
		 * Returns the code.
		 * 
		 * @return the code.
		 */
		public Integer getCode()
		{
			return code;
		}

		/**
		 * Returns the iaValue.
		 * 
		 * @return the iaValue.
		 */
		public String getIaValue()
		{
			return iaValue;
		}

		/**
		 * @param code the code
		 * @return the destination type, or null if not found
		 */
		public static ILPDestinationType get(int code)
		{
			ILPDestinationType item = DESTINATION_TYPE_UNDEFINED;
			try
			{
				item = lookup.get(code);
			}
			catch (Exception e)
			{
				logger.error("Undefined DestinationType code: " + code + ", defaulting to " + item.name());
			}
			return item;
		}

		/**
		 * 
		 * @param codeStr the code as string
		 * @return the destination type, or null if not found
		 */
		public static ILPDestinationType get(String codeStr)
		{
			// Null or non-numeric input throws NumberFormatException to the caller.
			int code = Integer.parseInt(codeStr);
			ILPDestinationType item = lookup.get(code);
			return item;
		}

		/**
		 * returns by name
		 * 
		 * @param codeName the enum name
		 * @return the destination type, or DESTINATION_TYPE_UNDEFINED if not found
		 */
		public static ILPDestinationType getByName(String codeName)
		{
			try
			{
				ILPDestinationType item = ILPDestinationType.valueOf(codeName);
				return (item != null) ? item : DESTINATION_TYPE_UNDEFINED;
			}
			catch (Exception e)
			{
				logger.error("ILPDestinationType not found: " + codeName + " return default. UNDEFINED", e);
			}
			return DESTINATION_TYPE_UNDEFINED;
		}

		/**
		 * returns by iaValue
		 * 
		 * @param typeStr the iaValue
		 * @return the destination type, or DESTINATION_TYPE_UNDEFINED if not found
		 */
		public static ILPDestinationType getByIaValue(String typeStr)
		{
			// Case-sensitive, e.g. "QUEUE" matches but "queue" falls back to
			// DESTINATION_TYPE_UNDEFINED.
			ILPDestinationType item = valueLookup.get(typeStr);
			return (item != null) ? item : DESTINATION_TYPE_UNDEFINED;
		}
	}
}
