/*
 * Maps each message content type to an integer code, the format strategy class that handles it, a
 * major version, a title and an optional icon path. A static map, filled once when the class
 * loads, lets callers find a constant by its code. get returns null for an unknown code, while
 * getByStringCode and getByName fall back to CONTENT_TYPE_UNDEFINED and log the failure.
 */
package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.msg.fulltopic.ILPFullTopicMessageFormatStrategy;
import ch.miretec.ilp.book.msg.notification.ILPNotificationFormatStrategy;
import ch.miretec.ilp.book.msg.ping.ILPPingMessageFormatStrategy;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

public enum ILPMessageContentType
{
	// Version 1
	/**
	 * UNDEFINED.
	 */
	CONTENT_TYPE_UNDEFINED(0, null, 1, null, null),

	// Version 1
	/**
	 * PING.
	 */
	CONTENT_TYPE_PING_1(1, ILPPingMessageFormatStrategy.class, 1, "Ping", null),

	// Version 2
	/**
	 * PING.
	 */
	CONTENT_TYPE_PING_2(2, ILPPingMessageFormatStrategy.class, 2, "Ping2", null),

	// Version 1
	/**
	 * FULLTOPIC.
	 */
	CONTENT_TYPE_FULLTOPIC(3, ILPFullTopicMessageFormatStrategy.class, 1, "messaging.contenttype.fulltopic", null),

	CONTENT_TYPE_NOTIFICATION_APP_UPDATE(4, ILPNotificationFormatStrategy.class, 1, "messaging.contenttype.appupdate", "icons/messaging/messaging_system_update_on@2x.png"),

	CONTENT_TYPE_NOTIFICATION_NEWSLETTER(5, ILPNotificationFormatStrategy.class, 1, "messaging.contenttype.newsletter", "icons/messaging/messaging_newsletter_on@2x.png"),

	CONTENT_TYPE_NOTIFICATION_TIPP(6, ILPNotificationFormatStrategy.class, 1, "messaging.contenttype.tipp", "icons/messaging/messaging_newsletter_on@2x.png"),

	CONTENT_TYPE_NOTIFICATION_SUPPORT_RESPONSE(7, ILPNotificationFormatStrategy.class, 1, "messaging.contenttype.support.response", "icons/messaging/messaging_feedback_on@2x.png"),

	CONTENT_TYPE_NOTIFICATION_BOOK_UPDATE(8, ILPNotificationFormatStrategy.class, 1, "messaging.contenttype.bookupdate", "icons/messaging/messaging_system_update_on@2x.png"),

	CONTENT_TYPE_NOTIFICATION_MAINTENANCE(9, ILPNotificationFormatStrategy.class, 1, "messaging.contenttype.maintenance", "icons/messaging/messaging_alert_on@2x.png");

	private static ILogger logger = ILPLogManager.getLogger(ILPMessageContentType.class);

	/**
	 * Returns the enum by the code
	 */
	private final static Map<Integer, ILPMessageContentType> codeLookup = new HashMap<>();

	/**
	 * Runs after all constants exist, so each one is put into codeLookup; two constants sharing a
	 * code would leave only the later one in the map.
	 */
	static
	{
		for (ILPMessageContentType state : EnumSet.allOf(ILPMessageContentType.class))
		{
			codeLookup.put(state.getCode(), state);
		}
	}

	private final int code;
	/**
	 * Null only for CONTENT_TYPE_UNDEFINED; the two ping constants share one strategy class and
	 * differ by majorVersion.
	 */
	private final Class<? extends ILPMessageFormatStrategy> formatStrategy;
	private final int majorVersion;
	private final String title;
	/**
	 * Set only for the notification types, several of which share one icon path; null for the
	 * others.
	 */
	private final String iconUrl;

	ILPMessageContentType(int code, Class<? extends ILPMessageFormatStrategy> formatStrategy, int majorVersion, String title, String iconUrl)
	{
		this.code = code;
		this.formatStrategy = formatStrategy;
		this.majorVersion = majorVersion;
		this.title = title;
		this.iconUrl = iconUrl;
	}

	public int getCode()
	{
		return code;
	}

	public Class<? extends ILPMessageFormatStrategy> getFormatStrategy()
	{
		return formatStrategy;
	}

	public int getMajorVersion()
	{
		return majorVersion;
	}

	public String getTitle()
	{
		return title;
	}

	public String getIconUrl()
	{
		return iconUrl;
	}

	/**
	 * Returns null, not CONTENT_TYPE_UNDEFINED, for a code with no constant, e.g. get(10).
	 */
	public static ILPMessageContentType get(int code)
	{
		ILPMessageContentType item = codeLookup.get(code);
		return item;
	}

	/**
	 * returns content type, or UNDEFINED if not found
	 * 
	 * @param codeStr the code as string
	 * @return the content type
	 */
	public static ILPMessageContentType getByStringCode(String codeStr)
	{
		try
		{
			// A null, empty or non-numeric string such as "abc" throws NumberFormatException here,
			// which the catch turns into CONTENT_TYPE_UNDEFINED with a log entry; a number with no
			// constant, such as "42", returns the same default without logging.
			int code = Integer.parseInt(codeStr);
			ILPMessageContentType item = codeLookup.get(code);
			// default
			return (item != null) ? item : CONTENT_TYPE_UNDEFINED;
		}
		catch (Exception e)
		{
			logger.error("ILPMessageContentType not found: " + codeStr + " return default. UNDEFINED", e);
		}
		// error return default
		return CONTENT_TYPE_UNDEFINED;
	}

	/**
	 * returns content type, or UNDEFINED if not found
	 * 
	 * @param codeName the enum name
	 * @return the content type
	 */
	public static ILPMessageContentType getByName(String codeName)
	{
		try
		{
			// valueOf needs the exact constant name, so "content_type_ping_1" fails; it throws
			// rather than returning null, so the fallback comes from the catch.
			ILPMessageContentType item = ILPMessageContentType.valueOf(codeName);
			// default
			return (item != null) ? item : CONTENT_TYPE_UNDEFINED;
		}
		catch (Exception e)
		{
			logger.error("ILPMessageContentType not found: " + codeName + " return default. UNDEFINED", e);
		}
		// error return default
		return CONTENT_TYPE_UNDEFINED;
	}
}
