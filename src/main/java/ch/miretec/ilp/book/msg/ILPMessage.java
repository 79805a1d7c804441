package ch.miretec.ilp.book.msg;

import java.util.HashMap;
import java.util.Map;

/**
 * Base for typed messages. Validity needs only a payload type and a content type; the version is
 * not checked.
 */
public abstract class ILPMessage
{
	/**
	 * Starts empty, but setProperties may replace it with another map or with null.
	 */
	private Map<String, String> properties = new HashMap<>();

	private float version;
	private ILPMessagePayloadType payloadType;
	private ILPMessageContentType contentType;

	/**
	 * Instantiates a new ILP message.
	 *
	 * @param version     the version
	 * @param payloadType the payload type
	 * @param contentType the content type
	 */
	public ILPMessage(float version, ILPMessagePayloadType payloadType, ILPMessageContentType contentType)
	{
		this.version = version;
		this.payloadType = payloadType;
		this.contentType = contentType;
	}

	/**
	 * Checks if payload type and content type are set.
	 *
	 * @return boolean
	 */
	public boolean isValid()
	{
		return payloadType != null && contentType != null;
	}

	/**
	 * Gets the properties.
	 * 
	 * @return properties Map<String,String>
	 */
	public Map<String, String> getProperties()
	{
		// Recreates an empty map after setProperties(null), so callers never receive null here.
		if (properties == null)
		{
			properties = new HashMap<>();
		}
		return properties;
	}

	/**
	 * Sets the properties.
	 * 
	 * @param properties Map<String,String>
	 */
	public void setProperties(Map<String, String> properties)
	{
		// The given map is kept by reference, not copied.
		this.properties = properties;
	}

	/**
	 * Returns the version.
	 * 
	 * @return the version.
	 */
	public float getVersion()
	{
		return version;
	}

	/**
	 * Sets the version.
	 *
	 * @param version the new version
	 */
	public void setVersion(float version)
	{
		this.version = version;
	}

	/**
	 * Returns the payloadType.
	 * 
	 * @return the payloadType.
	 */
	public ILPMessagePayloadType getPayloadType()
	{
		return payloadType;
	}

	/**
	 * Sets the payload type.
	 *
	 * @param payloadType the new payload type
	 */
	public void setPayloadType(ILPMessagePayloadType payloadType)
	{
		this.payloadType = payloadType;
	}

	/**
	 * Returns the contentType.
	 * 
	 * @return the contentType.
	 */
	public ILPMessageContentType getContentType()
	{
		return contentType;
	}

	/**
	 * Sets the content type.
	 *
	 * @param contentType the new content type
	 */
	public void setContentType(ILPMessageContentType contentType)
	{
		this.contentType = contentType;
	}

	@Override
	public String toString()
	{
		// Properties are left out.
		return "ILPMessage [version=" + version + ", payloadType=" + payloadType + ", contentType=" + contentType + "]";
	}
}
