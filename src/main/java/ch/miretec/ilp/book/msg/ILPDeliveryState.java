package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.msg.model.MessageAckDTO1.DeliveryStateEnum;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * ILPDeliveryState.<br/>
 * Delivery status, mapped to a {@link DeliveryStateEnum}
 * 
 */
public enum ILPDeliveryState
{
	/**
	 * UNDEFINED
	 */
	DELIVERY_STATE_UNDEFINED(0, "", null),

	/**
	 * OK
	 */
	DELIVERY_STATE_OK(1, "", DeliveryStateEnum.OK),

	/**
	 * Observer could not process message
	 */
	DELIVERY_STATE_OBSERVER_ERROR(2, "Observer could not process message", DeliveryStateEnum.ERROR),

	/**
	 * Observer could not be notified
	 */
	DELIVERY_STATE_OBSERVER_NOTIFY_ERROR(3, "Observer could not be notified", DeliveryStateEnum.ERROR),

	/**
	 * Cannot parse Content Type
	 */
	DELIVERY_STATE_CONTENT_TYPE_ERROR(4, "Cannot parse Content Type", DeliveryStateEnum.ERROR),

	/**
	 * Unknown Content Type
	 */
	DELIVERY_STATE_CONTENT_TYPE_UNKNOWN(5, "Unknown Content Type", DeliveryStateEnum.WARNING),

	/**
	 * Conversion to specific ILPMessage failed
	 */
	DELIVERY_STATE_CONVERSION_ERROR(6, "Conversion to specific ILPMessage failed", DeliveryStateEnum.ERROR),

	/**
	 * An internal error occurred
	 */
	DELIVERY_STATE_ERROR(7, "An internal error occurred", DeliveryStateEnum.ERROR),

	/**
	 * Error during messageReadRequest
	 */
	DELIVERY_STATE_READ_ERROR(8, "Error during messageReadRequest", DeliveryStateEnum.ERROR);

	private static ILogger logger = ILPLogManager.getLogger(ILPDeliveryState.class);

	/**
	 * Returns the enum by the code
	 */
	private final static Map<Integer, ILPDeliveryState> codeLookup = new HashMap<>();

	/**
	 * The lookup is filled here because enum constants are built before static fields exist, so
	 * the constructor cannot reach the map. Codes must stay unique, since a duplicate would
	 * replace the earlier entry.
	 */
	static
	{
		for (ILPDeliveryState state : EnumSet.allOf(ILPDeliveryState.class))
		{
			codeLookup.put(state.getCode(), state);
		}
	}

	private final int code;
	private final String deliveryReason;
	/**
	 * Null only for DELIVERY_STATE_UNDEFINED, so callers of getDeliveryState must allow for it.
	 */
	private final DeliveryStateEnum deliveryState;

	ILPDeliveryState(int code, String deliveryReason, DeliveryStateEnum deliveryState)
	{
		this.code = code;
		this.deliveryReason = deliveryReason;
		this.deliveryState = deliveryState;
	}

	public int getCode()
	{
		return code;
	}

	public String getDeliveryReason()
	{
		return deliveryReason;
	}

	public DeliveryStateEnum getDeliveryState()
	{
		return deliveryState;
	}

	/**
	 * Returns null for an unknown code. getByStringCode falls back to DELIVERY_STATE_ERROR
	 * instead.
	 */
	public static ILPDeliveryState get(int code)
	{
		ILPDeliveryState item = codeLookup.get(code);
		return item;
	}

	/**
	 * returns state, or DELIVERY_STATE_ERROR if not found
	 * 
	 * @param codeStr the code as string
	 * @return the state
	 */
	public static ILPDeliveryState getByStringCode(String codeStr)
	{
		try
		{
			// Null or non-numeric input throws here, is logged and falls through to the default.
			// An unknown number gets the default without logging.
			int code = Integer.parseInt(codeStr);
			ILPDeliveryState item = codeLookup.get(code);
			// default
			return (item != null) ? item : DELIVERY_STATE_ERROR;
		}
		catch (Exception e)
		{
			logger.error("IADeliveryState not found: " + codeStr + " return default. DELIVERY_STATE_ERROR", e);
		}
		// error return default
		return DELIVERY_STATE_ERROR;
	}

	public static ILPDeliveryState getByName(String codeName)
	{
		try
		{
			// valueOf matches the exact constant name, e.g. DELIVERY_STATE_OK, not the code or the
			// reason. Null and unknown names throw and end in the fallback below.
			ILPDeliveryState item = ILPDeliveryState.valueOf(codeName);
			// default
			return (item != null) ? item : DELIVERY_STATE_ERROR;
		}
		catch (Exception e)
		{
			logger.error("IADeliveryState not found: " + codeName + " return default. DELIVERY_STATE_ERROR", e);
		}
		// error return default
		return DELIVERY_STATE_ERROR;
	}
}
