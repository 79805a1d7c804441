/*
 * Lists the payload encodings a message can carry, each with a numeric code and the strategy class
 * that converts it. A static map from code to constant is filled once, after all constants exist,
 * and serves the code lookups. The string-based lookups never throw and fall back to
 * PAYLOAD_TYPE_UNDEFINED. Because that constant's strategy class is null, strategy creation for it
 * fails later in the factory.
 */
package ch.miretec.ilp.book.msg;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.msg.payload.ILPJsonPayloadStrategy;
import ch.miretec.ilp.book.msg.payload.ILPRawPayloadStrategy;
import ch.miretec.ilp.book.msg.payload.ILPXmlPayloadStrategy;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * ILPMessagePayloadType
 * 
 *
 */
public enum ILPMessagePayloadType {

	PAYLOAD_TYPE_UNDEFINED(0, null),
	PAYLOAD_TYPE_RAW(1, ILPRawPayloadStrategy.class),
	PAYLOAD_TYPE_XML(2, ILPXmlPayloadStrategy.class),
	PAYLOAD_TYPE_JSON(3, ILPJsonPayloadStrategy.class);

	private static ILogger logger = ILPLogManager.getLogger(ILPMessagePayloadType.class);

	private final int code;
	private final Class<? extends ILPPayloadStrategy> payloadStrategy;

	private static final Map<Integer, ILPMessagePayloadType> codeLookup = new HashMap<Integer, ILPMessagePayloadType>();
	static {
		// Codes must be unique, since a duplicate would overwrite the earlier constant in the map.
		for (ILPMessagePayloadType payloadType : EnumSet.allOf(ILPMessagePayloadType.class))
			codeLookup.put(payloadType.getCode(), payloadType);
	}

	private ILPMessagePayloadType(int code, Class<? extends ILPPayloadStrategy> payloadStrategy) {
		this.code = code;
		this.payloadStrategy = payloadStrategy;
	}

	/**
	 * 
	 * @return numeric payload type code
	 */
	public int getCode() {
		return code;
	}

	/**
	 * 
	 * @return ILPPayloadStrategy for the corresponding ILPMessagePayloadType
	 */
	public Class<? extends ILPPayloadStrategy> getPayloadStrategy() {
		return payloadStrategy;
	}

	/**
	 * 
	 * @param code
	 * 
	 * @return PayloadType based on provided code
	 */
	public static ILPMessagePayloadType get(int code) {
		// Unlike the string lookups, an unknown code here returns null, not
		// PAYLOAD_TYPE_UNDEFINED.
		return codeLookup.get(code);
	}

	/**
	 * 
	 * @param code
	 * 
	 * @return PayloadType based on provided code as string
	 */
	public static ILPMessagePayloadType getByStringCode(String code) {
		try {
			// For example "2" gives PAYLOAD_TYPE_XML, "7" misses the map and gives UNDEFINED, and
			// "abc" or null throws NumberFormatException, which is logged and also gives
			// UNDEFINED.
			int value = Integer.parseInt(code);
			ILPMessagePayloadType found = codeLookup.get(value);
			return found != null ? found : ILPMessagePayloadType.PAYLOAD_TYPE_UNDEFINED;
		} catch (Exception e) {
			logger.error("ILPMessagePayloadType not found: " + code + " return default. PAYLOAD_TYPE_UNDEFINED", e);
			return ILPMessagePayloadType.PAYLOAD_TYPE_UNDEFINED;
		}
	}

	/**
	 * 
	 * @param name
	 * 
	 * @return PayloadType based on provided Name
	 */
	public static ILPMessagePayloadType getByName(String name) {
		try {
			// valueOf needs the exact constant name, such as PAYLOAD_TYPE_JSON; an unknown name
			// throws IllegalArgumentException and null throws NullPointerException, and both are
			// caught below.
			ILPMessagePayloadType result = ILPMessagePayloadType.valueOf(name);
			return result != null ? result : ILPMessagePayloadType.PAYLOAD_TYPE_UNDEFINED;
		} catch (Exception e) {
			logger.error("ILPMessagePayloadType not found: " + name + " return default. PAYLOAD_TYPE_UNDEFINED", e);
			return ILPMessagePayloadType.PAYLOAD_TYPE_UNDEFINED;
		}

	}
}
