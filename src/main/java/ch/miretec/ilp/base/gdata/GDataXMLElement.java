/*
 * Wraps a JDOM Element so callers can navigate, query, edit and serialize XML trees through
 * GDataXMLElement, GDataXMLAttribute and GDataXMLText wrappers instead of raw JDOM nodes. Every
 * navigation method (children, parent, elementsForName, XPath queries) builds fresh wrappers
 * around the same JDOM nodes, so an edit made through any wrapper changes the one shared tree.
 * Equality and hashing follow the identity of the wrapped node, which lets separately created
 * wrappers be found in lists. Structural edits such as insertBefore, replaceWith and peel find
 * this element's position in its parent, insert there and then detach this element, so the element
 * must have a parent when they run. Typed attribute getters trim the value and fall back to a
 * caller-given default, and the static factories parse strings through GDataXMLDocument.
 */
package ch.miretec.ilp.base.gdata;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.StringHelper;

import java.io.IOException;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.jdom2.Attribute;
import org.jdom2.CDATA;
import org.jdom2.Content;
import org.jdom2.Element;
import org.jdom2.Namespace;
import org.jdom2.Text;
import org.jdom2.filter.AttributeFilter;
import org.jdom2.filter.ElementFilter;
import org.jdom2.filter.Filter;
import org.jdom2.filter.Filters;
import org.jdom2.output.Format;
import org.jdom2.output.XMLOutputter;
import org.jdom2.util.IteratorIterable;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Two instances are equal exactly when they wrap the same JDOM node. Wrappers hold no state of
 * their own besides that node.
 */
public class GDataXMLElement extends GDataXMLContent
{
    /**
     * One logger shared by all instances. It records serialization and parse failures and content
     * types that the wrapping helpers cannot represent.
     */
    private static ILogger logger = ILPLogManager.getLogger(GDataXMLElement.class);
	
	/**
	 * The wrapped JDOM node. The constructors also store it in the inherited content field, so
	 * methods of GDataXMLContent act on the same node.
	 */
	private Element	element;
	
	/**
	 * Creates a new element that has no parent. Because JDOM's single-name constructor is used, it
	 * has no namespace until setNamespace is called.
	 */
	public GDataXMLElement(String elementName) {
		element = new Element(elementName);
		
		content = element;
	}
	
	/**
	 * Stores the given node as is, without copying. Changes made through this wrapper therefore
	 * show up in whatever tree already holds that node.
	 */
	public GDataXMLElement(Element element) {
		this.element = element;
		
		content = element;
	}

	public String getName() {
		return element.getName();
	}

	public void setName(String name) {
		this.element.setName(name);
	}
	
	/**
	 * JDOM's getName already returns the name without a namespace prefix, which is why this method
	 * gives the same result as getName.
	 */
	public String getLocalName() {
		// TODO ILP: localname? -> doesn't exist in JDOM -> probably already is local... -> check this
		return element.getName();
	}
	
	public Namespace getNamespace() {
		return element.getNamespace();
	}

	public void setNamespace(Namespace namespace) {
		this.element.setNamespace(namespace);
	}

	public void addNamespaceDeclaration(Namespace namespace) {
		element.addNamespaceDeclaration(namespace);
	}
	
	public String getNamespacePrefix() {
		return element.getNamespacePrefix();
	}

	/**
	 * The result is the position among all content nodes of this element (text, comments and
	 * elements), not among element children only, and -1 when the node is not a direct child. The
	 * insert methods rely on this content index.
	 */
	public int indexOf(GDataXMLElement elem) {
		return element.indexOf(elem.getElement());
	}
	
	/**
	 * Works like the element overload, but for any content node, and also counts positions over
	 * the full content list.
	 */
	public int indexOf(GDataXMLContent content) {
		return element.indexOf(content.getContentNode());
	}
	
	/**
	 * A null attribute is ignored. JDOM's setAttribute replaces an existing attribute that has the
	 * same name and namespace, so this acts as an add or an overwrite.
	 */
	public void addAttribute(GDataXMLAttribute attribute) {
		if (attribute != null) {
            element.setAttribute(attribute.getName(), attribute.getValue(), attribute.getNamespace());
		}
	}

    /**
     * Processes the list in order, so repeated names accumulate: adding class "a" then "b" to an
     * element without a class yields "a b".
     */
    public void addAttributesOrCombineValuesIfAlreadyPresent(List<GDataXMLAttribute> attributes) {
        for (GDataXMLAttribute attribute : attributes) {
            addAttributeOrCombineValuesIfAlreadyPresent(attribute);
        }
    }

    /**
     * The lookup uses the name only, with no namespace, so an attribute of the same name in
     * another namespace is not found and is added separately.
     */
    public void addAttributeOrCombineValuesIfAlreadyPresent(GDataXMLAttribute attribute) {
        if (attribute != null) {
            GDataXMLAttribute originalAttribute = attributeForName(attribute.getName());
            if (originalAttribute == null) {
                addAttribute(attribute);
            } else {
                // Joins the values with a single space, as in HTML class lists: an existing "x"
                // combined with "y" becomes "x y".
                originalAttribute.setValue(originalAttribute.getValue() + " " + attribute.getValue());
            }
        }
    }


    /**
     * Applies removeAttributeOrSpecifiedValue to each attribute in turn. Each removal sees the
     * value left over by the previous one.
     */
    public void removeAttributesOrSpecifiedValue(List<GDataXMLAttribute> attributes) {
        for (GDataXMLAttribute attribute : attributes) {
            removeAttributeOrSpecifiedValue(attribute);
        }
    }

    /**
     * Note that if an attribute with the specified name has no value set, then the attribute will be removed completely from the element.
     * @param attribute Attribute defining the attributename and the value to be removed - if not set the attribute is removed completely.
     */
    public void removeAttributeOrSpecifiedValue(GDataXMLAttribute attribute) {
        // Removal works on plain substrings, not on whole space-separated tokens. Removing "b"
        // from "a b c" leaves "a  c", because trim only strips the ends. Removing "a" from "abc a"
        // gives "bc". When a value is left blank, the attribute is detached. When the value is not
        // found, nothing changes.
        if (attribute != null) {
            GDataXMLAttribute originalAttribute = attributeForName(attribute.getName());
            if (originalAttribute != null) {
                String valueToBeRemoved = attribute.getValue();
                if (valueToBeRemoved == null || StringHelper.isBlank(valueToBeRemoved)) {
                    originalAttribute.detach();
                } else {
                    String originalAttributeValue = originalAttribute.getValue();
                    if (originalAttributeValue.contains(valueToBeRemoved)) {
                        String newValue = originalAttributeValue.replace(valueToBeRemoved, "");
                        if (StringHelper.isNotBlank(newValue)) {
                            originalAttribute.setValue(newValue.trim());
                        } else {
                            originalAttribute.detach();
                        }
                    }
                }

            }
        }
    }
    /**
     * Adds the element as a child as the last element to the children of this element.
     * @param element Element that is added to the children elements of this element.
     */
    public void addChild(GDataXMLElement element) {
        // JDOM rejects content that already has a parent, so the child must be detached first.
        // addChildren does this for its list.
        this.element.addContent(element.getElement());
	}

    /**
     * Adds the content node as a child as the last element to the nodes of this element.
     * @param content Content that is added as a child of this element.
     */
    public void addContentChild(GDataXMLContent content) {
        this.element.addContent(content.getContentNode());
    }

    public void addCommentChild(GDataXMLComment comment) {
        this.element.addContent(comment.getComment());
    }

    /**
     * Adds the plain text as a CDATA content.
     * Note that this will add it as last (after all the other content).
     * @param text The plain text string to be embedded in the CDATA section.
     */
    public void addTextAsCData(String text) {
        this.element.addContent(new CDATA(text));
    }

    /**
     * Set only the CDATA content of this element. Other content will be lost.
     * @param text The plain text string to be embedded in the CDATA section.
     */
    public void setTextAsCData(String text) {
        this.element.setContent(new CDATA(text));
    }

    /**
     * Concatenates, in document order, the plain text of every non-blank CDATA section anywhere in
     * the subtree. Ordinary text nodes are ignored, and the result is empty when there is no
     * CDATA.
     */
    public String getCDATAContentString() {
        StringBuilder retVal = new StringBuilder();
        for (GDataXMLText xmlText : allNonEmptyCDATANodes()) {
            retVal.append(xmlText.plainTextValue());
        }
        return retVal.toString();
    }
	
	/**
	 * Each element is detached before it is appended, so elements are moved from their old place
	 * rather than rejected for having a parent.
	 */
	public void addChildren(List<GDataXMLElement> elements) {
		for (GDataXMLElement element : elements) {
            element.detach();
			addChild(element);
		}
	}

    /**
     * Inserts at a content index, counted as in indexOf. Valid values run from 0 to the current
     * content size, where the size means appending at the end.
     */
    public GDataXMLElement addContent(int index, GDataXMLElement child) {
        element.addContent(index, child.getElement());
        return this;
    }

    /**
     * Same insert as the element overload, but for any content node. Used by insertBefore and
     * insertAfter.
     */
    public GDataXMLElement addContent(int index, GDataXMLContent content) {
        element.addContent(index, content.getContentNode());
        return this;
    }

    /**
     * Each node is detached and then appended, so nodes taken from another element move here in
     * iteration order. replaceWith_preservingOldContentChildren uses this to carry content over.
     */
    public GDataXMLElement addContent(Collection<GDataXMLContent> content) {
        for (GDataXMLContent contentElement : content) {
            contentElement.detach();
            element.addContent(contentElement.getContentNode());
        }
        return this;
    }

    /**
     * Inserts all elements as a block at the given content index, keeping their order. The
     * elements are not detached first, so they must not have a parent.
     */
    public GDataXMLElement addContent(int index, Collection<? extends GDataXMLElement> elements) {
		// TODO ILP: Is this really expected to be an insert? - if not change to addChildren?
        element.addContent(index, unwrapElements((Iterator<GDataXMLElement>) elements.iterator()));
		return this;
	}

    /**
     * Finds this element's content index in its parent and inserts there, which pushes this
     * element one place later. Example: parent content [t, this] becomes [t, new, this]. The
     * element must have a parent element.
     */
    public void insertBefore(GDataXMLContent content) {
        int indexOfWrapper = parent().indexOf(this);
		parent().addContent(indexOfWrapper, content);
		
	}

    /**
     * Same as the content overload. The new node takes this element's current content index in the
     * parent.
     */
    public void insertBefore(GDataXMLElement element) {
        int indexOfWrapper = parent().indexOf(this);
        parent().addContent(indexOfWrapper, element);
    }
	
	public void insertBefore(GDataXMLText textContent) {
		int indexOfWrapper = parent().indexOf(this);
		parent().addContent(indexOfWrapper, textContent);
	}

    /**
     * Inserts at this element's index plus one. Example: parent content [t, this, x] gives index
     * 1, and the new element lands at 2, between this and x.
     */
    public void insertAfter(GDataXMLElement elementNode) {
        int indexOfWrapper = parent().indexOf(this);
        parent().addContent(indexOfWrapper + 1, elementNode);
    }
	
	public void insertAfter(GDataXMLText textContent) {
		int indexOfWrapper = parent().indexOf(this);
		parent().addContent(indexOfWrapper + 1, textContent);
	}
	
	/**
	 * Sets the String value for the element. Typically this will be the value of the single text child node, or an empty string if there is no child node.
	 * @param stringValue Text for node that will replace all children && previous string value.
	 */
	public void setStringValue(String stringValue) {
		// JDOM's setText replaces all existing content, including child elements, with one text
		// node.
		element.setText(stringValue);
	}
	
	/**
	 * getDescendants searches every depth, not only direct children, and returns matches in
	 * document order. A name-only ElementFilter matches the name in any namespace.
	 */
	public List<GDataXMLElement> elementsForName(String name) {
		ElementFilter filter = new ElementFilter(name);
		return wrapElements(element.getDescendants(filter)); // TODO ILP: strip elements not directly contained -> have to iterate (from JDOM)
	}

	public List<GDataXMLElement> elementsForName_attributeName(String name, String attributeName) {
		Filter<Element> filter = new ElementFilter(name).and(new AttributeFilter(attributeName)); // TODO ILP: again test result from filter
		return wrapElements(element.getDescendants(filter));  // TODO ILP: strip elements not directly contained -> have to iterate (from JDOM)
	}

    /**
     * Starts from all descendants with the given name, then keeps those whose attribute, looked up
     * with no namespace, equals the value exactly, including case.
     */
    public List<GDataXMLElement> elementsForName_attributeName_attributeValue(String name, String attributeName, String attributeValue) {
        List<GDataXMLElement> elementsWithSpecifiedNameAndContainingOneAttributeWithSpecifiedName = elementsForName(name);
        List<GDataXMLElement> elementsWithSpecifiedNameThatHaveTheSpecifidAttributeWithTheSpecifiedValue = new ArrayList<GDataXMLElement>();
        for (GDataXMLElement gdataXmlElem : elementsWithSpecifiedNameAndContainingOneAttributeWithSpecifiedName) {
            if (gdataXmlElem.attributeForName(attributeName) != null && gdataXmlElem.attributeForName(attributeName).getValue().equals(attributeValue)) {
                elementsWithSpecifiedNameThatHaveTheSpecifidAttributeWithTheSpecifiedValue.add(gdataXmlElem);
            }
        }
        return elementsWithSpecifiedNameThatHaveTheSpecifidAttributeWithTheSpecifiedValue;
    }

    /**
     * Matching is by substring, so "nav" also matches class "navbar". The leading // makes XPath
     * search from the root of the tree this element belongs to, not only within this element's
     * subtree.
     */
    public List<GDataXMLElement> elementsForCSSClassName(String className) {
        String xpath = "//*[contains(@class, '" + className + "')]";
        return nodesForXPath(xpath);
    }

	/**
	 * Uses the first matching descendant at any depth. Its direct text is trimmed and then passed
	 * to pruneSpecialCharacters. The default is returned only when no such descendant exists.
	 */
	public String trimmedElementTextForName_defaultText(String name, String defaultText) {
		GDataXMLElement element = elementForName_defaultElement(name, null);
		String text = (element != null ? StringHelper.pruneSpecialCharacters(element.stringValue().trim()) : defaultText);
		return text;
	}
	
	/**
	 * Wraps each node without copying, so the list gives live handles into the same tree.
	 */
	protected List<GDataXMLElement> wrapElements(Iterator<Element> elements) {
		List<GDataXMLElement> result = new ArrayList<GDataXMLElement>();
		while (elements.hasNext()) {
			Element elem = elements.next();
			result.add(new GDataXMLElement(elem));
		}
		return result;
	}

    /**
     * Text and CDATA become GDataXMLText and elements become GDataXMLElement. Comments, processing
     * instructions and other types are logged and left out, so the result can be shorter than the
     * source content.
     */
    protected List<GDataXMLContent> wrapContents(Iterator<Content> contentIter) {
        List<GDataXMLContent> result = new ArrayList<GDataXMLContent>();
        while (contentIter.hasNext()) {
            Content content = contentIter.next();
            switch (content.getCType()) {
                case Text:
                    result.add(new GDataXMLText((Text) content));
                    break;
                case Element:
                    result.add(new GDataXMLElement((Element) content));
                    break;
                case CDATA:
                    result.add(new GDataXMLText((CDATA) content));
                    break;
                default:
                    logger.warn("Unknown content type: '" + content.getCType() + "' did not wrap contents.");
            }
        }
        return result;
    }

    /**
     * Same mapping as the Iterator overload, used for getDescendants, which returns an
     * IteratorIterable.
     */
    protected List<GDataXMLContent> wrapContents(IteratorIterable<Content> contentIter) {
        List<GDataXMLContent> result = new ArrayList<GDataXMLContent>();
        while (contentIter.hasNext()) {
            Content content = contentIter.next();
            switch (content.getCType()) {
                case Text:
                    result.add(new GDataXMLText((Text) content));
                    break;
                case Element:
                    result.add(new GDataXMLElement((Element) content));
                    break;
                case CDATA:
                    result.add(new GDataXMLText((CDATA) content));
                    break;
                default:
                    logger.warn("Unknown content type: '" + content.getCType() + "' did not wrap contents.");
            }
        }
        return result;
    }

    /**
     * Unwraps to the underlying JDOM elements in iteration order, so they can be passed to JDOM's
     * bulk insert.
     */
    protected Collection<Element> unwrapElements(Iterator<GDataXMLElement> elements) {
		List<Element> result = new ArrayList<Element>();
		while (elements.hasNext()) {
			result.add(elements.next().getElement());
		}
		return result;
	}
	
	protected List<GDataXMLAttribute> wrapAttributes(Iterator<Attribute> attributes) {
		List<GDataXMLAttribute> result = new ArrayList<GDataXMLAttribute>();
		while (attributes.hasNext()) {
			Attribute attrib = attributes.next();
			result.add(new GDataXMLAttribute(attrib));
		}
		return result;
	}

	/**
	 * Returns the first match in document order, which may be a deeper descendant rather than a
	 * direct child.
	 */
	public GDataXMLElement elementForName_defaultElement(String name, GDataXMLElement defaultElement) {
		List<GDataXMLElement> elements = elementsForName(name);
		if (elements.size() > 0) {
			return elements.get(0);
		}
		return defaultElement;
	}

	/**
	 * Looks up the name in no namespace. Each call returns a new wrapper around the live
	 * attribute, or null when there is none.
	 */
	public GDataXMLAttribute attributeForName(String name) {
		Attribute attribute = element.getAttribute(name);
		return (attribute != null ? new GDataXMLAttribute(attribute) : null);
	}

    public GDataXMLAttribute attributeForName(String name, Namespace namespace) {
        Attribute attribute = element.getAttribute(name, namespace);
        return (attribute != null ? new GDataXMLAttribute(attribute) : null);
    }

	/**
	 * A value that is present but blank is treated as missing: an attribute "  " gives the
	 * default.
	 */
	public String attributeForName_defaultValue(String name, String defaultValue) {
		Attribute attribute = element.getAttribute(name);
		if (attribute != null && StringUtils.isNotBlank(attribute.getValue())) {
			return attribute.getValue();
		}
		return defaultValue;
	}
	
	public String attributeForName_defaultValue(String name, Namespace namespace, String defaultValue) {
		Attribute attribute = element.getAttribute(name, namespace);
		if (attribute != null && StringUtils.isNotBlank(attribute.getValue())) {
			return attribute.getValue();
		}
		return defaultValue;
	}

	/**
	 * When the attribute is missing, the default itself is returned and trimmed too, so a default
	 * of " x " comes back as "x". A null result only arises from a null default.
	 */
	public String trimmedAttributeForName_defaultValue(String name, String defaultValue) {
		String defaultTrimmedString = attributeForName_defaultValue(name, defaultValue);
		return defaultTrimmedString != null ? defaultTrimmedString.trim() : defaultValue;
	}
	
	public String trimmedAttributeForName_defaultValue(String name, Namespace namespace, String defaultValue) {
        String defaultTrimmedString = attributeForName_defaultValue(name, namespace, defaultValue);
        return defaultTrimmedString != null ? defaultTrimmedString.trim() : defaultValue;
    }

    /**
     * Passes a null default so that a missing or blank attribute falls through to defaultValue. A
     * value such as "1.5" parses to 1.5f, while non-numeric text makes parseFloat throw
     * NumberFormatException to the caller.
     */
    public Float attributeFloatForName_defaultValue(String name, Float defaultValue) {
		String floatValueString = trimmedAttributeForName_defaultValue(name, null);
		if (StringUtils.isNotBlank(floatValueString)) {
			return Float.parseFloat(floatValueString);
		}
		return defaultValue;
	}
	
	public Float attributeFloatForName_defaultValue(String name, Namespace namespace, Float defaultValue) {
        String floatValueString = trimmedAttributeForName_defaultValue(name, namespace, null);
        if (StringUtils.isNotBlank(floatValueString)) {
            return Float.parseFloat(floatValueString);
        }
        return defaultValue;
    }

	public Float attributeFloatNumberForName_defaultValue(String name, Float defaultValue) {
		return attributeFloatForName_defaultValue(name, defaultValue);
	}
	
	/**
	 * Missing or blank values return the default here. Any other value is handed to ConverterUtil
	 * together with the same default.
	 */
	public Integer attributeIntForName_defaultValue(String name, Integer defaultValue) {
		String floatValueString = trimmedAttributeForName_defaultValue(name, null);
		if (StringUtils.isNotBlank(floatValueString)) {
			return ConverterUtil.convertDecimalStringToInteger_defaultValue(floatValueString, defaultValue);
		}
		return defaultValue;
	}

    public Integer attributeIntForName_defaultValue(String name, Namespace namespace, Integer defaultValue) {
        String floatValueString = trimmedAttributeForName_defaultValue(name, namespace, null);
        if (StringUtils.isNotBlank(floatValueString)) {
            return ConverterUtil.convertDecimalStringToInteger_defaultValue(floatValueString, defaultValue);
        }
        return defaultValue;
    }
	
	public Long attributeLongForName_defaultValue(String name, Long defaultValue) {
		String floatValueString = trimmedAttributeForName_defaultValue(name, null);
		if (StringUtils.isNotBlank(floatValueString)) {
			return ConverterUtil.convertDecimalStringToLong_defaultValue(floatValueString, defaultValue);
		}
		return defaultValue;
	}
	
	public Integer attributeIntegerNumberForName_defaultValue(String name,
			Integer defaultValue) {
		return attributeIntForName_defaultValue(name, defaultValue);
	}
	
	public Long attributeLongNumberForName_defaultValue(String name,
			Long defaultValue) {
		return attributeLongForName_defaultValue(name, defaultValue);
	}

    /**
     * Unlike the numeric getters, any parsing exception is caught and logged, and the default is
     * returned.
     */
    public Date attributeDateForName_defaultValue(String name, Date defaultValue) {
        String dateAsString = trimmedAttributeForName_defaultValue(name, null);
        if (StringUtils.isNotBlank(dateAsString)) {
            try {
                Date date = ConverterUtil.parseTimestampFromAnyFormat(dateAsString);
                return date;
            } catch (Exception e) {
                logger.error("Could not parse ISO timestamp: " + dateAsString + ", returning default: " + defaultValue + ". Reason: " + e.getMessage());
                return defaultValue;
            }
        }
        return defaultValue;
    }

    /**
     * Boolean.parseBoolean is true only for "true" in any letter case. A non-blank value such as
     * "1" or "yes" gives false, not the default.
     */
    public Boolean attributeBooleanNumberForName_defaultValue(String name,
                                                            Boolean defaultValue) {
        String booleanString = trimmedAttributeForName_defaultValue(name, null);
        if (StringUtils.isNotBlank(booleanString)) {
            return Boolean.parseBoolean(booleanString);
        }
        return defaultValue;
    }

	/**
	 * Returns new wrappers in the element's attribute order. Detaching one of them removes that
	 * attribute from the element.
	 */
	public List<GDataXMLAttribute> getAttributes() {
		return wrapAttributes(element.getAttributes().iterator());
	}
	
	/**
	 * Does nothing when the attribute is absent. The lookup ignores namespaces, as
	 * attributeForName does.
	 */
	public void removeAttributeForName(String attributeName) {
		GDataXMLAttribute attrib = attributeForName(attributeName);
		if (attrib != null) {
            attrib.detach();
		}
	}

    public void removeAttributeForName(String attributeName, Namespace namespace) {
        GDataXMLAttribute attrib = attributeForName(attributeName, namespace);
        if (attrib != null) {
            attrib.detach();
        }
    }
	
	public void removeAttribute(GDataXMLAttribute toRemove) {
        toRemove.detach();
	}
	
	public Element getElement() {
		return element;
	}

    /**
     * Reassigns only the wrapped element. The inherited content field keeps the node given at
     * construction.
     */
    public void setElement(Element elem) {
        this.element = elem;
    }

	/**
	 * JDOM's getText returns only text and CDATA held directly by this element: for
	 * <p>a<b>c</b>d</p> it gives "ad".
	 */
	public String stringValue() {
        return element.getText();
	}

    /**
     * Returns JDOM's live content list, so changes to the list change the element.
     */
    public List<Content> getContent() {
        return element.getContent();
    }

    public String asXMLText() {
        return asXMLText(true);
    }

    /**
     * Pretty format re-indents and trims whitespace, while raw format keeps it as stored. If
     * writing fails, the error is logged and whatever was already written is returned.
     */
    public String asXMLText(boolean prettyPrinted) {
        Format format = prettyPrinted ? Format.getPrettyFormat() : Format.getRawFormat();
        XMLOutputter out = new XMLOutputter(format);
        StringWriter stringWriter = new StringWriter(100);
        try {
            out.output(element, stringWriter);
        } catch (IOException e) {
            logger.error("Could not output xml element: " + element, e);
        }
        return stringWriter.toString();
    }

    /**
     * Serializes only the children and text, not this element's own tags: <p>a<b>c</b></p> gives
     * roughly "a<b>c</b>".
     */
    public String asContentXMLText() {
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        StringWriter stringWriter = new StringWriter(100);
        try {
            out.outputElementContent(element, stringWriter);
        } catch (IOException e) {
            logger.error("Could not output content xml element: " + element, e);
        }
        return stringWriter.toString();
    }

    /**
     * The expression is compiled on every call, with this element as the context node.
     * Filters.element() drops results that are not elements, such as attributes or text.
     */
    public List<GDataXMLElement> nodesForXPath(String xpathExpr, List<Namespace> namespaces) {
		XPathFactory factory = XPathFactory.instance();
        XPathExpression<Element> xpath = null;
        // Supplying namespaces binds their prefixes, so expressions like "x:item" can resolve.
        if (namespaces != null) {
            xpath = factory.compile(xpathExpr, Filters.element(), null, namespaces);
        } else { // namespaces == null
			xpath = factory.compile(xpathExpr, Filters.element());
		}

		List<GDataXMLElement> nodeList = wrapElements(xpath.evaluate(element).iterator());
		return nodeList;
	}

	/**
	 * Each map key is used as a prefix and each value as its URI. The map must not be null,
	 * because createNamespaces iterates over it.
	 */
	public List<GDataXMLElement> nodesForXPath(String xpathExpr, Map<String, String> namespaceMap) {
		return nodesForXPath(xpathExpr, createNamespaces(namespaceMap));
	}

    private List<Namespace> createNamespaces(Map<String, String> namespaceMap) {
        List<Namespace> namespaces = new ArrayList<Namespace>();
        for (Map.Entry<String, String> entry : namespaceMap.entrySet()) {
            namespaces.add(Namespace.getNamespace(entry.getKey(), entry.getValue()));
        }
        return namespaces;
    }

    /**
     * Serializes the whole subtree in pretty format on every call.
     */
    public String toString() {
		return asXMLText();
	}

	/**
	 * Always returns a new wrapper. For a root or detached element the wrapped node is null, and
	 * any later call on that wrapper fails, so callers must know a parent exists.
	 */
	public GDataXMLElement parent() {
		return new GDataXMLElement(element.getParentElement());
	}

	/**
	 * Walks from this element upward, checking each element's attribute value. A missing attribute
	 * counts as "". In contains mode, an empty attributeValue therefore matches this element at
	 * once. Returns null when no element up to the top matches.
	 */
	public GDataXMLElement firstAncestorOrSelfMatchingAttribute(String attributeName, String attributeValue, boolean matchingValueContainsAttributeValue) {
		GDataXMLElement currentElem = this;
		do {
			if (matchingValueContainsAttributeValue) {
				// Substring test: searching "nav" matches class="navbar main".
				if (currentElem.attributeForName_defaultValue(attributeName, "").contains(attributeValue)) {
					return currentElem;
				}
			} else {
				if (currentElem.attributeForName_defaultValue(attributeName, "").equals(attributeValue)) {
                    return currentElem;
                }
            }
			// parent() always wraps, so stop explicitly once there is no parent element
			currentElem = currentElem.element.getParentElement() != null ? currentElem.parent() : null;
		} while (currentElem != null);
		
		return null;
	}

	/**
	 * Only direct child elements, in order. Text is excluded.
	 */
	public List<GDataXMLElement> children() {
		return wrapElements(element.getChildren().iterator());
	}

    /**
     * Direct content only, and only text, CDATA and elements survive the wrapping.
     */
    public List<GDataXMLContent> content() {
        return wrapContents(element.getContent().iterator());
    }

    /**
     * Every descendant at any depth, in document order, including text inside nested elements.
     */
    public List<GDataXMLContent> descendants() {
        return wrapContents(element.getDescendants());
    }


    /**
     * Removes the node only if it is a direct child. Otherwise the element is left unchanged.
     */
    public void removeContentNode(GDataXMLContent content) {
        element.removeContent(content.getContentNode());
    }

    /**
     * Detaches this element itself, and only when the argument wraps the same node. It does not
     * remove a child, which is what lets recursivlyRemoveContent work.
     */
    public void removeContent(GDataXMLElement content) {
		if (this.element.equals(content.element)) {
			this.element.detach();
		}
	}
	
	/**
	 * Each element in the subtree checks whether it is the target and detaches itself if so.
	 * Wherever the target sits, including this element, it ends up removed from its parent.
	 * children() builds its list before the loop, so detaching during the walk does not change
	 * what is visited.
	 */
	public void recursivlyRemoveContent(GDataXMLElement elemToBeRemoved) {
		if (elemToBeRemoved == null) {
			return;
		}
		if (hasChildren()) {
			for (GDataXMLElement childElem : children()) {
				childElem.recursivlyRemoveContent(elemToBeRemoved);
			}
		}
		this.removeContent(elemToBeRemoved);
    }

	/**
	 * Each direct child is searched for across the whole subtree and detached. The result is that
	 * every direct child is removed, at a cost of one subtree walk per child.
	 */
	public void recursivlyRemoveAllChildren() {
		for (GDataXMLElement childElem : children()) {
			recursivlyRemoveContent(childElem);
		}
	}
	
	/**
	 * Compares by node identity. Returns true when the target is this element or any descendant
	 * element.
	 */
	public boolean recursivlyContains(GDataXMLElement elementToBeSearched) {
		if (elementToBeSearched == null) {
			return false;
		}

		if (elementToBeSearched.element.equals(element)) { // TODO ILP change all == to .equals() & test
			return true;
		}
		if (hasChildren()) {
			for (GDataXMLElement child : children()) {
				if (child.recursivlyContains(elementToBeSearched)) {
					return true;
				}
			}
		}
		return this.element.equals(elementToBeSearched.element);
	}
	
	/**
	 * Counts element children only: <p>text</p> gives false here but true for hasContentChildren.
	 */
	public boolean hasChildren() {
		return !element.getChildren().isEmpty();
	}

    public boolean hasContentChildren() {
        return !element.getContent().isEmpty();
    }

    /**
     * JDOM's isAncestor is strict, so an element is not its own ancestor.
     */
    public boolean isAncestor(GDataXMLElement element) {
        return this.element.isAncestor(element.getElement());
    }

    public boolean isRootElement() {
		return element.isRootElement();
	}

	/**
	 * JDOM's clone is a deep copy with no parent, so the copy can be inserted anywhere.
	 */
	public GDataXMLElement clone() {
		return new GDataXMLElement(element.clone());
	}
	
	/**
	 * Relies on JDOM's identity equality for content. Two wrappers built separately for the same
	 * node are equal, which lets List.indexOf find elements in orderAccordingToPreorderTraversal.
	 */
	public final boolean equals(Object o) {
		return (element.equals(((GDataXMLElement) o).element));
	}
	
	public final int hashCode() {
		return element.hashCode();
	}

	/**
	 * Removes the node only when it is a direct child of this element.
	 */
	public void removeElement(GDataXMLElement element) {
		this.element.removeContent(element.element);
	}


    /**
     * The new element is inserted into the old one's parent first and the old one detached
     * afterwards, so the old element must lie in this subtree and have a parent. The new element
     * must not have a parent, because it is not detached before the insert.
     */
    public void replaceElement_removingAllOldChildrenElementsRecursively(GDataXMLElement elemToBeRemoved, GDataXMLElement elemToBeInserted) {
		elemToBeRemoved.insertBefore(elemToBeInserted);
		this.recursivlyRemoveContent(elemToBeRemoved);
	}

    public void detach() {
		element.detach();
	}

	/**
	 * True when another element of the list has this element in its subtree, that is, when an
	 * ancestor is also listed. The equals check skips the match of this element against itself.
	 */
	public boolean isRecursivelyContainedInElementOfList(List<GDataXMLElement> elementList) {
		for (GDataXMLElement elemInList : elementList) {
			if (elemInList.recursivlyContains(this)) {
                if (!elemInList.equals(this)) {
                    return true;
                } // TODO ILP: checked equals before, now not possible to check using == ?!?!? Make sure not the element has been compared with itself
            }
		}
		
		return false;
	}
	

    /**
     * The reverse test: true when this element has another listed element somewhere below it.
     */
    public boolean recursivelyContainsElementOfList(List<GDataXMLElement> elementList) {
        for (GDataXMLElement elemInList : elementList) {
            if (this.recursivlyContains(elemInList)) {
                if (!this.equals(elemInList)) {
                    return true;
                } // TODO ILP: checked equals before, now not possible to check using == ?!?!? Make sure not the element has been compared with itself
            }
        }

        return false;
    }

    @Override
    public GDataXMLContent.ContentType getContentType() {
        return GDataXMLContent.ContentType.ELEMENT;
    }

    /**
     * Returns serialized inner markup, tags included, not plain text. The output is the same as
     * asContentXMLText.
     */
    @Override
    public String textValue() {
        XMLOutputter out = new XMLOutputter(Format.getPrettyFormat());
        StringWriter stringWriter = new StringWriter(100);
        try {
            out.outputElementContent(element, stringWriter);
        } catch (IOException e) {
            logger.error("Could not output content xml element: " + element, e);
        }
        return stringWriter.toString();
    }

    /**
     * Collects descendants at every depth and keeps wrappers whose content type is TEXT, so CDATA
     * sections are left out.
     */
    public List<GDataXMLText> allTextnodes() {
        List<GDataXMLContent> allContent = wrapContents(element.getDescendants());
        List<GDataXMLText> retVal = new ArrayList<GDataXMLText>();
        for (GDataXMLContent content : allContent) {
            if (content.getContentType().equals(GDataXMLContent.ContentType.TEXT)) {
                retVal.add((GDataXMLText) content);
            }
        }
        return retVal;
    }

    public List<GDataXMLText> allCDATANodes() {
        List<GDataXMLContent> allContent = wrapContents(element.getDescendants());
        List<GDataXMLText> retVal = new ArrayList<GDataXMLText>();
        for (GDataXMLContent content : allContent) {
            if (content.getContentType().equals(GDataXMLContent.ContentType.CDATA)) {
                retVal.add((GDataXMLText) content);
            }
        }
        return retVal;
    }
    /**
     * Drops text nodes that are empty or whitespace only, such as indentation between tags.
     */
    public List<GDataXMLText> allNonEmptyTextnodes() {
        List<GDataXMLText> allTextNodes = allTextnodes();
        List<GDataXMLText> nonEmptyTextNodes = new ArrayList<GDataXMLText>();
        for (GDataXMLText nonEmptyTextNode : allTextNodes) {
            if (StringUtils.isNotBlank(nonEmptyTextNode.textValue())) {
                nonEmptyTextNodes.add(nonEmptyTextNode);
            }
        }
        return nonEmptyTextNodes;
    }

    private List<GDataXMLText> allNonEmptyCDATANodes() {
        List<GDataXMLText> allTextNodes = allCDATANodes();
        List<GDataXMLText> nonEmptyTextNodes = new ArrayList<GDataXMLText>();
        for (GDataXMLText nonEmptyTextNode : allTextNodes) {
            if (StringUtils.isNotBlank(nonEmptyTextNode.textValue())) {
                nonEmptyTextNodes.add(nonEmptyTextNode);
            }
        }
        return nonEmptyTextNodes;
    }

    /**
     * Compares positions among the shared parent's element children. Returns null with a warning
     * when the parents differ or the indices are equal, which happens when both wrap the same
     * node. This element must have a parent.
     */
    public Boolean isBeforeElement(GDataXMLElement elemToBeSearched) {
        Element parent = element.getParentElement();
        if (parent.equals(elemToBeSearched.element.getParentElement())) {
            List<Element> children = parent.getChildren();
            int currentElemIndex = children.indexOf(element);
            int inputElemIndex = children.indexOf(elemToBeSearched.element);
            if (currentElemIndex < inputElemIndex) {
                return true;
            } else if (currentElemIndex > inputElemIndex) {
                return false;
            } else {
                // Equal indices under one parent mean both arguments are the same element.
                logger.warn("Cannot determin whether element is before other element. Indices of elements in list of children of parent: currentElemIndex = '" + currentElemIndex + "' " +
                        "inputElemIndex = '" + inputElemIndex + "'.");
                return null;
            }
        } else {
            logger.warn("Elements have not the same parent. Cannot determin whether element is before other element.");
            return null;
        }
    }

    /**
     * Mirror of isBeforeElement: true when this element comes later among the parent's element
     * children, and null in the same cases.
     */
    public Boolean isAfterElement(GDataXMLElement elemToBeSearched) {
        Element parent = element.getParentElement();
        if (parent.equals(elemToBeSearched.element.getParentElement())) {
            List<Element> children = parent.getChildren();
            int currentElemIndex = children.indexOf(element);
            int inputElemIndex = children.indexOf(elemToBeSearched.element);
            if (currentElemIndex > inputElemIndex) {
                return true;
            } else if (currentElemIndex < inputElemIndex) {
                return false;
            } else {
                logger.warn("Cannot determin whether element is after other element. Indices of elements in list of children of parent: currentElemIndex = '" + currentElemIndex + "' " +
                        "inputElemIndex = '" + inputElemIndex + "'.");
                return null;
            }
        } else {
            logger.warn("Elements have not the same parent. Cannot determin whether element is after other element.");
            return null;
        }
    }

    /**
     * Keeps only outermost elements. For [div, a p inside that div, a separate span] the result is
     * [div, span]. Each element is compared against the whole list, so the cost grows with the
     * square of the list size.
     */
    public static List<GDataXMLElement> removeElementsContainedInOtherElementsInList(List<GDataXMLElement> elementList) {

        List<GDataXMLElement> returnList = new ArrayList<GDataXMLElement>();
        for (GDataXMLElement elem : elementList) {
            if (!elem.isRecursivelyContainedInElementOfList(elementList)) {
                returnList.add(elem);
            }
        }
        return returnList;
    }


	/**
	 * Climbs one level per pass and adds that level's following siblings. It stops at the first
	 * level whose element has no following siblings, even if higher ancestors have some. If this
	 * element is the last child, the result is empty.
	 */
	public List<GDataXMLElement> highestLevelFollowingElements(List<Namespace> namespaces) {
		List<GDataXMLElement> highestLevelFollowingElements = new ArrayList<GDataXMLElement>();
		
		GDataXMLElement currentElementInTraversal = this;
		while (currentElementInTraversal.hasFollowingSiblings(namespaces)) {
            highestLevelFollowingElements.addAll(currentElementInTraversal.followingSiblings(namespaces));
			currentElementInTraversal = currentElementInTraversal.parent();
		}
		return highestLevelFollowingElements;
	}
	
    /**
     * Returns the next sibling element, or null. The first check is on following elements anywhere
     * in the document, so when such elements exist but no siblings do, the empty list leads to
     * null.
     */
    public GDataXMLElement firstSibling() {
        if (hasFollowingElements()) {
            List<GDataXMLElement> list = followingSiblings();
            if (list != null && list.size() > 0) {
                return list.get(0);
            }
        }
        return null;
    }

    /**
     * Unlike the namespaced variant, this loop continues while any element follows anywhere in the
     * document. Levels with no following siblings add nothing but do not stop the climb.
     */
    public List<GDataXMLElement> highestLevelFollowingElements() {
		List<GDataXMLElement> highestLevelFollowingElements = new ArrayList<GDataXMLElement>();
		
		GDataXMLElement currentElementInTraversal = this;
		while (currentElementInTraversal.hasFollowingElements()) {
			highestLevelFollowingElements.addAll(currentElementInTraversal.followingSiblings());
			currentElementInTraversal = currentElementInTraversal.parent();
		}
		return highestLevelFollowingElements;
	}

    private boolean hasFollowingElements(List<Namespace> namespaces) {
        List<GDataXMLElement> followingElements = followingElements(namespaces);
        return (followingElements != null && followingElements.isEmpty() == false);
    }

    private boolean hasFollowingElements() {
        List<GDataXMLElement> followingElements = followingElements();
        return (followingElements != null && followingElements.isEmpty() == false);
    }

	private boolean hasFollowingSiblings(List<Namespace> namespaces) {
		List<GDataXMLElement> followingSiblings = followingSiblings(namespaces);
		return (followingSiblings != null && followingSiblings.isEmpty() == false);
	}
	
	private boolean hasFollowingSiblings() {
		List<GDataXMLElement> followingSiblings = followingSiblings();
		return (followingSiblings != null && followingSiblings.isEmpty() == false);
	}


    /**
     * Element siblings after this one, in document order.
     */
    private List<GDataXMLElement> followingSiblings(List<Namespace> namespaces) {
        return nodesForXPath("following-sibling::*", namespaces);
	}

    /**
     * All elements after this element's end in document order, excluding its own descendants and
     * ancestors.
     */
    private List<GDataXMLElement> followingElements(List<Namespace> namespaces) {
        return nodesForXPath("following::*", namespaces);
    }

	private List<GDataXMLElement> followingSiblings() {
        return nodesForXPath("following-sibling::*");
	}

    private List<GDataXMLElement> followingElements() {
        return nodesForXPath("following::*");
    }

    /**
     * When the subtree holds any non-blank CDATA, only the concatenated CDATA text is returned and
     * ordinary text is ignored. Otherwise the serialized inner markup is returned.
     */
    public String retrieveTextOfElement() {
        StringBuilder retVal = new StringBuilder();
        if (containsCDataContent()) {
            retVal.append(getCDATAContentString());
        } else {
            retVal.append(asContentXMLText());
        }
        return retVal.toString();
    }

    /**
     * Builds the full CDATA string just to test it for non-blank content.
     */
    public boolean containsCDataContent() {
        return StringHelper.isNotBlank(getCDATAContentString());
    }

    /**
     * Each child element is inserted just before this one, so [a, b] keeps its order. This element
     * is then detached, taking its text and other content with it. Returns the former parent,
     * which must exist.
     */
    public GDataXMLElement peel_keepingOnlyChildrenElementNodes() {
        GDataXMLElement retVal = parent();
        List<GDataXMLElement> children = children();
        for (GDataXMLElement child : children) {
            child.detach();
            insertBefore(child);
        }
        this.detach();
        return retVal;
    }

    /**
     * Like the element-only variant, but text and CDATA move too: peeling p in
     * <div><p>x<b>y</b>z</p></div> gives <div>x<b>y</b>z</div>. Comments stay behind, because
     * content() does not wrap them.
     */
    public GDataXMLElement peel() {
        GDataXMLElement retVal = parent();
        // TODO ILP: need content also with this: <p>Properties of section<span>15</span> bla</p>
        List<GDataXMLContent> contents = content();
        for (GDataXMLContent content : contents) {
            content.detach();
            insertBefore(content);
        }
        this.detach();
        return retVal;
    }

    /**
     * The replacement takes this element's namespace and all wrapped content, which is moved
     * rather than copied, and then takes this element's place. Attributes are not carried over.
     */
    public GDataXMLElement replaceWith_preservingOldContentChildren(GDataXMLElement replacementElem) {
        Namespace oldNamespace = getNamespace();
        replacementElem.setNamespace(oldNamespace);
        replacementElem.addContent(content());
        return replaceWith(replacementElem);
    }

    /**
     * The new content is detached first so it can come from elsewhere in a tree. It lands at this
     * element's former position, and this element is then removed.
     */
    public GDataXMLContent replaceWith(GDataXMLContent newContent) {
        newContent.detach();
        insertBefore(newContent);
        this.detach();
        return newContent;
    }

    public GDataXMLElement replaceWith(GDataXMLElement newElement) {
        newElement.detach();
        insertBefore(newElement);
        this.detach();
        return newElement;
    }

    /**
     * Inserts the nodes in list order where this element was, then detaches it. Returns the former
     * parent, not the new content.
     */
    public GDataXMLElement replaceWith(List<GDataXMLContent> newContent) {
        GDataXMLElement retVal = parent();
        for (GDataXMLContent content : newContent) {
            content.detach();
            insertBefore(content);
        }
        this.detach();
        return retVal;
    }

    /**
     * Moves the new element's text, CDATA and child elements into this element's place. newElement
     * loses those nodes.
     */
    public GDataXMLElement replaceWithContentOfNewElement(GDataXMLElement newElement) {
        List<GDataXMLContent> contents = newElement.content();
        return replaceWith(contents);
    }

    /**
     * Returns null after logging any failure instead of throwing, so callers must check for null.
     */
    public static GDataXMLElement createXMLElemFromString(String elementAsTextContent) {
        GDataXMLElement retVal = null;
        try {
            retVal = GDataXMLElement.createXMLElementFromString(elementAsTextContent);
        } catch (Exception e) {
            logger.error("Could not create xml element from string.", e);
        }
        return retVal;
    }

    /**
     * Parses the string as a complete document, resolving entities through LocalEntityResolver,
     * and returns its root element.
     */
    public static GDataXMLElement createXMLElementFromString(String elementAsTextContent) throws GDataXMLException {
        GDataXMLDocument document = GDataXMLDocument.initWithString(elementAsTextContent, LocalEntityResolver.getInstance());
        return document.getRootElement();
    }

    /**
     * Creates an XML element from a html string. Note that some HTML tags may not work because of problems that are caused by the way the SAX Builder parser works.
     * Especially note that if plain text which is not embedded in a html tag is directly in the body then this won't be parsed as text, thus no text will be returned
     * from the document.
     * Example: <body> this will be ignored <b>hey ho continues to work</b></body>
     * @param htmlString
     * @return Root element of the document.
     * @throws GDataXMLException
     * @throws IOException
     */
    public static GDataXMLElement createXMLElementFromHtmlString(String htmlString) throws GDataXMLException, IOException {
        // Parsing goes through GDataXMLDocument's HTML path with the same entity resolver, and the
        // document's root element is returned.
        GDataXMLDocument gmlDocument = GDataXMLDocument.initWithHtmlString(htmlString, LocalEntityResolver.getInstance());
        return gmlDocument.getRootElement();
    }

    /**
     * Order the elements according to a preorder traversal of the descendants of the given parent.
     * Note that elements that are equal to each other will be contained only once.
     * @param parent Element whose descendants define the order.
     * @param elements Elements to be ordered.
     */
    public static List<GDataXMLElement> orderAccordingToPreorderTraversal(GDataXMLElement parent, List<GDataXMLElement> elements) {
        // Each element is keyed by its index in the preorder list of the parent's descendants, and
        // a TreeMap sorts the keys ascending. Example: descendants [a, b, c] with input [c, a]
        // gives keys 2 and 0, so the result is [a, c]. Elements outside the subtree all get key
        // -1, so only the last of them is kept, and it comes first.
        List<GDataXMLElement> allDescendants = parent.nodesForXPath("descendant::*");

        Map<Integer, GDataXMLElement> hashMap= new HashMap<Integer, GDataXMLElement>();

        for (int elementIndex = 0; elementIndex < elements.size(); elementIndex++) {
            GDataXMLElement currentElement = elements.get(elementIndex);
            int indexOfCurrentElementInAllDescendenatsList = allDescendants.indexOf(currentElement);
            hashMap.put(indexOfCurrentElementInAllDescendenatsList, currentElement);
        }

        Map<Integer, GDataXMLElement> sortedMap = new TreeMap<Integer, GDataXMLElement>(hashMap);
        return new ArrayList<GDataXMLElement>(sortedMap.values());
    }

    /**
     * Sets the namespace for this element and all of it's children recursively.
     * @param namespace
     */
    public void setNamespaceToAllElementsRecursively(Namespace namespace) {
        // Changes only element namespaces, for this element and every descendant element.
        // Attributes keep theirs.
        setNamespace(namespace);
        setNamespaceToAllChildrenRecursively(this, namespace);
    }

    /**
     * Note that the namespace is not determined recursively. Only the namespace of this element is used
     * in the replacement of the namespace in the descendants/children.
     * @param elementWithNamespace
     */
    public static void setNamespaceOfElementToAllChildrenRecursively(GDataXMLElement elementWithNamespace) {
        // Copies this element's namespace to every descendant element, without changing the
        // element itself.
        setNamespaceToAllChildrenRecursively(elementWithNamespace, elementWithNamespace.getNamespace());
    }

    /**
     * Depth-first over element children only. Text nodes have no namespace to set.
     */
    private static void setNamespaceToAllChildrenRecursively(GDataXMLElement element, Namespace namespace) {
        for (GDataXMLElement child : element.children()) {
            child.setNamespace(namespace);
            setNamespaceToAllChildrenRecursively(child, namespace);
        }
    }
}
