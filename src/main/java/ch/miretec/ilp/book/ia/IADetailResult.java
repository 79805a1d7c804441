/*
 * Concrete result type that can be built from a state given as an enum or as text, and from
 * attributes given as a map or as a string. String states go through ResultState.get and attribute
 * strings through parseResultAttributes before the call reaches the superclass constructor.
 */
package ch.miretec.ilp.book.ia;

import java.util.Map;

public class IADetailResult extends IAAbstractResult
{

	public IADetailResult(ResultState resultState, String resultCode, String resultMessage, String detailMessage, Map<String, String> resultAttributes)
	{
		super(resultState, resultCode, resultMessage, detailMessage, resultAttributes);
	}

	public IADetailResult(ResultState resultState, String resultCode, String resultMessage, String detailMessage, String resultAttributesAsString)
	{
		super(resultState, resultCode, resultMessage, detailMessage, parseResultAttributes(resultAttributesAsString));
	}

	public IADetailResult(String resultState, String resultCode, String resultMessage, String detailMessage, Map<String, String> resultAttributes)
	{
		this(ResultState.get(resultState), resultCode, resultMessage, detailMessage, resultAttributes);
	}

	public IADetailResult(String resultState, String resultCode, String resultMessage, String detailMessage, String resultAttributesAsString)
	{
		// Converts both string arguments, then delegates to the enum-and-map constructor.
		this(ResultState.get(resultState), resultCode, resultMessage, detailMessage, parseResultAttributes(resultAttributesAsString));
	}

	@Override
	public String toString()
	{
		// Shows the state, the code, the internal message and the attributes; the detail message
		// is not included.
		return "IADetailResult [resultState=" + resultState + ", resultCode=" + resultCode + ", resultMessage="
		        + internalResultMessage + ", resultAttributes=" + resultAttributes + "]";
	}

}
