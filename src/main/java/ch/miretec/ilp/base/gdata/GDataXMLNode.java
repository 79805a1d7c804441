/*
 * Abstract base for the XML node wrappers. Static factories build elements and attributes. The
 * one-argument XPath query passes on to the subclass's namespace-aware form with a null namespace
 * list.
 */
package ch.miretec.ilp.base.gdata;

import java.util.List;

import org.jdom2.Namespace;

public abstract class GDataXMLNode
{
	public static GDataXMLElement elementWithName(final String name)
	{
		return new GDataXMLElement(name);
	}
	
	public static GDataXMLAttribute attributeWithName_stringValue(final String name, final String stringValue)
	{
		// Name and value are both required, and either being null yields null rather than an
		// attribute.
		if (name == null || stringValue == null)
		{
			return null;
		}
		return new GDataXMLAttribute(name, stringValue);
	}
	
	public static GDataXMLAttribute attributeWithName_stringValue_defaultValue(final String name, final String stringValue, final String defaultingValue)
	{
		if (name == null)
		{
			return null;
		}
		// Only the value falls back: a null stringValue takes defaultingValue, which may itself be
		// null, while a null name still gives no attribute.
		final String value = stringValue == null ? defaultingValue : stringValue;
		return new GDataXMLAttribute(name, value);
	}
	
	public abstract String getName();
	
    public List<GDataXMLElement> nodesForXPath(final String xPath)
    {
    	return this.nodesForXPath(xPath, null);
    }

    public abstract List<GDataXMLElement> nodesForXPath(final String xPath, final List<Namespace> namespaces);
}
