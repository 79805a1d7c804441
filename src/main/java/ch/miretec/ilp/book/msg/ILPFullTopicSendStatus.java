package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * FullTopic send enum.
 * <br/>Possible values for the FullTopic send status.
 */
public enum ILPFullTopicSendStatus
{
	/**
	 * Undefined
	 */
	FULLTOPIC_STATUS_UNDEFINED(0, ""),

	/**
	 * FullTopic send status: SEND
	 */
	FULLTOPIC_STATUS_SEND(1, "SEND"),

	/**
	 * FullTopic send status: CLOSED
	 */
	FULLTOPIC_STATUS_CLOSED(2, "CLOSED"),

	/**
	 * FullTopic send status: QUEUED
	 */
	FULLTOPIC_STATUS_QUEUED(3, "QUEUED"),

	/**
	 * FullTopic send status: FAILED
	 */
	FULLTOPIC_STATUS_FAILED(4, "FAILED");

	private static ILogger logger = ILPLogManager.getLogger(ILPFullTopicSendStatus.class);

	/**
	 * Returns the enum by the code
	 */
	private final static Map<Integer, ILPFullTopicSendStatus> codeLookup = new HashMap<>();

	/**
	 * Codes 0 to 4 must stay unique. The map is filled here because the constructor runs before
	 * static fields exist.
	 */
	static
	{
		for (ILPFullTopicSendStatus state : EnumSet.allOf(ILPFullTopicSendStatus.class))
		{
			codeLookup.put(state.getCode(), state);
		}
	}

	private final int code;

	private final String statusString;

	ILPFullTopicSendStatus(int code, String statusString)
	{
		this.code = code;
		this.statusString = statusString;
	}

	public int getCode()
	{
		return code;
	}

	public String getStatusString()
	{
		return statusString;
	}

	/**
	 * Returns null for an unknown code. getByStringCode falls back to FULLTOPIC_STATUS_UNDEFINED
	 * instead.
	 */
	public static ILPFullTopicSendStatus get(int code)
	{
		ILPFullTopicSendStatus item = codeLookup.get(code);
		return item;
	}

	/**
	 * returns status, or FULLTOPIC_STATUS_UNDEFINED if not found
	 * 
	 * @param codeStr the code as string
	 * @return the status
	 */
	public static ILPFullTopicSendStatus getByStringCode(String codeStr)
	{
		try
		{
			// Null or non-numeric input throws, is logged and falls through to the default below.
			int code = Integer.parseInt(codeStr);
			ILPFullTopicSendStatus item = codeLookup.get(code);
			// default
			return (item != null) ? item : FULLTOPIC_STATUS_UNDEFINED;
		}
		catch (Exception e)
		{
			logger.error("ILPFullTopicSendStatus not found: " + codeStr + " return default. FULLTOPIC_STATUS_UNDEFINED", e);
		}
		// error return default
		return FULLTOPIC_STATUS_UNDEFINED;
	}

	public static ILPFullTopicSendStatus getByName(String codeName)
	{
		try
		{
			// Expects the constant name, e.g. FULLTOPIC_STATUS_SEND, not the status string "SEND".
			ILPFullTopicSendStatus item = ILPFullTopicSendStatus.valueOf(codeName);
			// default
			return (item != null) ? item : FULLTOPIC_STATUS_UNDEFINED;
		}
		catch (Exception e)
		{
			logger.error("ILPFullTopicSendStatus not found: " + codeName + " return default. FULLTOPIC_STATUS_UNDEFINED", e);
		}
		// error return default
		return FULLTOPIC_STATUS_UNDEFINED;
	}
}
