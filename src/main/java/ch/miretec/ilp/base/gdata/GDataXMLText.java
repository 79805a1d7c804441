/*
 * Wraps a JDOM Text node so that plain or CDATA text can be inspected, queried by XPath and split
 * around a marker string. The split methods read the raw text, detach this node from its parent
 * element and put the given element in its place. Text found before and after the marker becomes
 * new sibling text nodes, but only when it is not blank. The trailing piece is returned so a
 * caller can go on splitting at later markers; null means no non-blank text followed.
 */
package ch.miretec.ilp.base.gdata;

import ch.miretec.ilp.base.he.StringHelper;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

public class GDataXMLText extends GDataXMLContent
{
	/**
	 * Both constructors set this and the inherited content field to the same Text object.
	 */
	private Text myText;
	
	public GDataXMLText(final Text text)
	{
		myText = text;
		content = text;
	}
	
	public GDataXMLText(final String textValue)
	{
		myText = new Text(textValue);
		content = myText;
	}
	
	@Override
	public String getName()
	{
		return null;
	}

	@Override
	public ContentType getContentType()
	{
		// A Text node reports either plain text or CDATA; any other type maps to null.
		switch (myText.getCType())
		{
			case Text :
				return ContentType.TEXT;
			case CDATA :
				return ContentType.CDATA;
			default :
				return null;
		}
	}
	
	@Override
	public List<GDataXMLElement> nodesForXPath(String xPath, List<Namespace> namespaces)
	{
		// Text nodes hold no child elements, so element queries answer null, not an empty list.
		return null;
	}

	public List<GDataXMLText> textNodesForXPath(final String xPath, final List<Namespace> namespaces)
	{
		final XPathFactory xPathFactory = XPathFactory.instance();
		final XPathExpression<Text> expression;
		// The null argument passes no variables; only when a namespace list is given are prefixed
		// names in the path bound.
		if (namespaces != null)
		{
			expression = xPathFactory.compile(xPath, Filters.text(), null, namespaces);
		}
		else
		{
			expression = xPathFactory.compile(xPath, Filters.text());
		}
		// The path is evaluated with this text node as context, and each matching Text gets a new
		// wrapper.
		return this.wrapElements(expression.evaluate(myText).iterator());
	}

	protected List<GDataXMLText> wrapElements(final Iterator<Text> textElements)
	{
		final List<GDataXMLText> wrapped = new ArrayList<GDataXMLText>();
		while (textElements.hasNext())
		{
			final Text nextText = textElements.next();
			wrapped.add(new GDataXMLText(nextText));
		}
		return wrapped;
	}

	@Override
	public String textValue()
	{
		return new XMLOutputter(Format.getPrettyFormat()).outputString(myText);
	}
	
	public String plainTextValue()
	{
		return myText.getText();
	}
	
	public GDataXMLElement parentElement()
	{
		// A new wrapper around the current JDOM parent is built on every call.
		return new GDataXMLElement(myText.getParentElement());
	}
	
	@Override
	public String toString()
	{
		// Printing a node therefore shows the pretty-formatted output, not the raw text from
		// plainTextValue.
		return this.textValue();
	}
	
	public GDataXMLText insertElementForStringInParentElement(final String marker, final GDataXMLElement element)
	{
		// The marker split works on the raw text, not on the escaped, trimmed outputter form.
		final String textValue = this.plainTextValue();
		// Parent and position must be taken before removal, because afterwards this node no longer
		// sits in that parent.
		GDataXMLElement parentElement = this.parentElement();
		int index = parentElement.indexOf(this);
		parentElement.removeContentNode(this);

		// 1st child text
		String childText = StringHelper.extractStringFrom_until(textValue, marker);
		// Empty or whitespace-only parts add no text node, so the element can end up directly
		// beside its neighbours.
		if (StringUtils.isNotBlank(childText))
		{
			// index moves on after each insert, so later pieces land just after earlier ones: this
			// text at index 2 gives leading text at 2, element at 3, trailing text at 4.
			parentElement.addContent(index++, new GDataXMLText(childText));
		}

		// content element
		parentElement.addContent(index++, element);

		// 2nd child text
		childText = StringHelper.extractString_after(textValue, marker);
		GDataXMLText secondChildText = null;
		if (StringUtils.isNotBlank(childText))
		{
			secondChildText = new GDataXMLText(childText);
			parentElement.addContent(index, secondChildText);
		}
		return secondChildText;
	}

	private GDataXMLText insertElementForStringInTextNode(final String marker, final GDataXMLElement element, boolean isFirst)
	{
		final String textValue = this.plainTextValue();
		// The element must go in while this node is still attached, since insertBefore finds this
		// node's index in the parent; removing first would lose the position.
		this.insertBefore(element);
		this.remove();

		// 1st child text
		String childText;
		// isFirst picks the first-occurrence string helpers, otherwise the last-occurrence ones,
		// for both the leading and the trailing part.
		if (isFirst)
		{
			childText = StringHelper.extractStringFrom_until(textValue, marker);
		}
		else
		{
			childText = StringHelper.extractStringFrom_untilLast(textValue, marker);
		}
		if (StringUtils.isNotBlank(childText))
		{
			// The leading text is placed before the element, which now holds this node's old
			// position.
			element.insertBefore(new GDataXMLText(childText));
		}

		// 2nd child text
		if (isFirst)
		{
			childText = StringHelper.extractString_after(textValue, marker);
		}
		else
		{
			childText = StringHelper.extractTrailingString_after(textValue, marker);
		}
		if (StringUtils.isNotBlank(childText))
		{
			GDataXMLText secondChildText = new GDataXMLText(childText);
			element.insertAfter(secondChildText);
			// Only the trailing part is returned, as the node in which to look for the next
			// marker.
			return secondChildText;
		}
		return null;
	}

	public GDataXMLText insertElementForStringInTextNodeFirstOccurrence(final String marker, final GDataXMLElement element)
	{
		return this.insertElementForStringInTextNode(marker, element, true);
	}

	public GDataXMLText insertElementForStringInTextNodeLastOccurrence(final String marker, final GDataXMLElement element)
	{
		return this.insertElementForStringInTextNode(marker, element, false);
	}

	private void insertBefore(final GDataXMLElement element)
	{
		int locationInParent = this.parentElement().indexOf(this);
		this.parentElement().addContent(locationInParent, element);
	}

	private void remove()
	{
		myText.detach();
	}
}
