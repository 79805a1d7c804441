package ch.miretec.ilp.book.msg;

/**
 * Message of any content type whose payload is carried as it is (e.g. a notification's XML).
 */
public class ILPBaseMessage extends ILPMessage
{
	private String content;

	public ILPBaseMessage(ILPMessagePayloadType payloadType, ILPMessageContentType contentType)
	{
		super(1.0f, payloadType, contentType);
	}

	public String getContent()
	{
		return content;
	}

	public void setContent(String content)
	{
		this.content = content;
	}
}
