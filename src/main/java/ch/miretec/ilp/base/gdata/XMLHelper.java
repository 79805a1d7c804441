/*
 * Static helpers for formatting XML strings and for querying and pruning trees of GDataXMLElement
 * wrappers. Pruning by XPath evaluates the path with each element as context and drops the element
 * itself when it appears among the matches. Empty-element pruning instead works bottom up over the
 * named elements. Lookups build a prefixed child name, log when zero or several children match,
 * and fall back to a default. The sibling helpers walk up the parent chain to find the ancestor
 * that shares a level with a given element.
 */
package ch.miretec.ilp.base.gdata;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.HTMLUtils;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.xml.XMLConstants;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;
import javax.xml.transform.stream.StreamSource;

import org.jdom2.Namespace;

public class XMLHelper
{
	private static ILogger logger = ILPLogManager.getLogger(XMLHelper.class);

	public static String formatXML(final String xml)
	{
		try
		{
			Source xmlInput = new StreamSource(new StringReader(xml));
			StringWriter output = new StringWriter();
			StreamResult xmlOutput = new StreamResult(output);
			TransformerFactory factory = TransformerFactory.newInstance();
			// Restricting external DTD and stylesheet access is best effort: a factory that
			// rejects these attributes is still used.
			try
			{
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_DTD, "");
				factory.setAttribute(XMLConstants.ACCESS_EXTERNAL_STYLESHEET, "");
			}
			catch (IllegalArgumentException e)
			{
				// the implementation does not support restricting external access
			}
			// indent-number is an implementation-specific attribute; if the factory rejects it,
			// the outer catch returns the input unchanged.
			factory.setAttribute("indent-number", 4);
			Transformer transformer = factory.newTransformer();
			transformer.setOutputProperty(OutputKeys.INDENT, "yes");
			transformer.transform(xmlInput, xmlOutput);
			return xmlOutput.getWriter().toString();
		}
		catch (Exception e)
		{
			// Any failure, malformed input included, returns the original string, so callers
			// cannot tell formatted output from unformatted.
			logger.warn("Could not format XML");
			return xml;
		}
	}

	public static List<GDataXMLElement> removeNodesMatching(final List<GDataXMLElement> elements, final String do_not_remove, final List<Namespace> namespaces)
	{
		List<GDataXMLElement> pruned = new ArrayList<GDataXMLElement>();
		for (GDataXMLElement element : elements)
		{
			// Descendants matching the path do not drop the element; it is left out only when it
			// is itself in the result, as with a path such as self::x.
			List<GDataXMLElement> nodesToRemove = element.nodesForXPath(do_not_remove, namespaces);
			if (!nodesToRemove.contains(element))
			{
				pruned.add(element);
			}
		}
		return pruned;
	}

	public static void recursivelyPruneNodesMatching(GDataXMLElement container, final String do_not_remove, final List<Namespace> namespaces)
	{
		List<GDataXMLElement> removables = new ArrayList<GDataXMLElement>();
		List<GDataXMLElement> elementsToRemove = container.nodesForXPath(do_not_remove, namespaces);

		// A matching container is removed as a whole and its children are not visited; otherwise
		// the same check runs on every child.
		if (elementsToRemove.contains(container))
		{
			removables.add(container);
		}
		else
		{
			List<GDataXMLElement> children = container.children();
			for (GDataXMLElement child : children)
			{
				recursivelyPruneNodesMatching(child, do_not_remove, namespaces);
			}
		}
		// removables holds at most the container itself, and it is removed through its parent.
		for (GDataXMLElement element : removables)
		{
			element.parent().recursivlyRemoveContent(element);
		}
	}

	public static void recursivelyPruneNodesMatching(List<GDataXMLElement> containers, final String do_not_remove, final List<Namespace> namespaces)
	{
		for (GDataXMLElement container : containers)
		{
			recursivelyPruneNodesMatching(container, do_not_remove, namespaces);
		}
	}

	public static String lookupTextFromElementNamed_namespace_rootElement_defaultValue(final String elementName, final String namespace, final GDataXMLElement parent, final String defaultString)
	{
		final GDataXMLElement element = lookupElementNamed_elementName_namespace(elementName, namespace, parent);
		if (element != null)
		{
			return element.stringValue();
		}
		return defaultString;
	}

	public static GDataXMLElement lookupElementNamed_elementName_namespace(final String elementName, final String namespace, final GDataXMLElement parent)
	{
		final String prefix;
		if (namespace != null)
		{
			// The prefix is the namespace text up to ":"; with elementName "title" and prefix "dc"
			// the lookup name becomes "dc:title".
			prefix = StringHelper.extractStringFrom_until(namespace, ":");
		}
		else
		{
			prefix = null;
		}
		String actualName = elementName;
		if (prefix != null)
		{
			actualName = String.format(Locale.ENGLISH, "%s:%s", prefix, elementName);
		}
		// With a null namespace the bare element name is looked up.
		final List<GDataXMLElement> elements = parent.elementsForName(actualName);
		
		// Several matches only log a warning; the first element of the returned list is used.
		if (elements.size() > 1)
		{
			logger.warn(String.format(Locale.ENGLISH, "More than one element selected with %s. Returning first.", actualName));
		}
		if (elements.size() > 0)
		{
			GDataXMLElement e = elements.get(0);
			return e;
		}
		// A missing element is logged as an error, not thrown; the text lookup above then returns
		// its default.
		logger.error(String.format(Locale.ENGLISH, "No element selected with %s. Returning nil.", actualName));
		return null;
	}

	public static boolean hasAnyPrintableContent(final List<GDataXMLElement> elements)
	{
		for (GDataXMLElement element : elements)
		{
			if (hasAnyPrintableContent(element))
			{
				return true;
			}
		}
		return false;
	}

	public static boolean hasAnyPrintableContent(final GDataXMLElement element)
	{
		if (element == null)
		{
			return false;
		}
		// The text is run through the HTML-to-plain conversion and then trimmed, so only
		// characters that survive both count as printable.
		String content = HTMLUtils.stringByConvertingHTMLToPlainText(element.asContentXMLText());
		String trimmed = StringHelper.trimAll(content);
		return (trimmed.length() > 0);
	}

	public static void pruneEmptyElements(final GDataXMLElement container, final String[] elementNames)
	{
		// Children are pruned first, so a parent whose listed children were all removed can
		// qualify for removal in the same pass.
		for (GDataXMLElement child : container.children())
		{
			pruneEmptyElements(child, elementNames);
		}
		for (int i = 0; i < elementNames.length; i++)
		{
			String elementName = elementNames[i];
			// A container is removed only when its name equals a listed name, it has no child
			// elements and its text trims to nothing.
			if (container.getName().equals(elementName) && !container.hasChildren())
			{
				if (StringHelper.trimAll(container.asXMLText()).length() == 0)
				{
					container.parent().removeElement(container);
				}
			}
		}
	}

	public static void addIfNotContained(final GDataXMLElement element, List<GDataXMLElement> container)
	{
		if (!isContained(element, container))
		{
			container.add(element);
		}
	}

	public static boolean isContained(final GDataXMLElement element, List<GDataXMLElement> container)
	{
		// Each entry is checked with recursivlyContains rather than list equality, so
		// addIfNotContained also skips elements lying inside an entry already listed.
		for (GDataXMLElement e : container)
		{
			if (e.recursivlyContains(element))
			{
				return true;
			}
		}
		return false;
	}

	/**
	 * Walks up from the nephew until reaching an ancestor that is a sibling of the brother
	 * or contains it; returns that ancestor unless it contains the brother.
	 */
	public static GDataXMLElement siblingOfNephew(final GDataXMLElement brother, GDataXMLElement incoming, final List<Namespace> namespaces)
	{
		try
		{
			// Null arguments or a nephew with no parent give null at once.
			if (brother == null || incoming == null || incoming.parent() == null)
			{
				return null;
			}
			// The walk starts one level up, so the nephew itself is never returned. It stops at
			// the root, at a sibling of brother, or at an ancestor containing brother. Example:
			// nephew N under S, where S and brother B share a parent, stops at S and returns S.
			do
			{
				incoming = incoming.parent();
			}
			while (incoming.parent() != null && !areSiblings(incoming, brother, namespaces) && !incoming.recursivlyContains(brother));
			// When the walk ends at the root without meeting brother's level, the root is
			// returned, unless it contains brother.
			if (!incoming.recursivlyContains(brother))
			{
				return incoming;
			}
		}
		catch (Exception e)
		{
			logger.error("Could not detect siblingOfNephew using brother: " + brother.asXMLText() + ", nephew: " + incoming.asXMLText(), e);
		}
		return null;
	}

	public static boolean areSiblings(final GDataXMLElement one, final GDataXMLElement two, final List<Namespace> namespaces)
	{
		// one counts as its own sibling, because two is looked for among all children of one's
		// parent.
		for (GDataXMLElement element : one.parent().children())
		{
			if (two.equals(element))
			{
				return true;
			}
		}
		return false;
	}

}
