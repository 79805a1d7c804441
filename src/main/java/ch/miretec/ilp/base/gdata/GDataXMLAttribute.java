package ch.miretec.ilp.base.gdata;

import ch.miretec.ilp.base.he.StringHelper;

import java.util.List;

import org.jdom2.Attribute;
import org.jdom2.AttributeType;
import org.jdom2.Namespace;

/**
 * Wrapper for XMLAttribute. This might be unnecessary, since XMLAttributes are
 * just a string. Use as wrapper class for all xml related stuff. Do NOT use the
 * XML classes itself.
 */
public class GDataXMLAttribute extends GDataXMLNode {
	private Attribute attribute;

	public GDataXMLAttribute(String name, String value) {
		super();
		attribute = new Attribute(name, value);
	}

	public GDataXMLAttribute(String name, String value, Namespace namespace) {
		attribute = new Attribute(name, value, namespace);
	}

	public GDataXMLAttribute(Attribute attribute) {
		super();
		this.attribute = attribute;
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLNode#getName()
	 */
	@Override
	public String getName() {
		return attribute.getName();
	}

	public String getValue() {
		return attribute.getValue();
	}

	public void setValue(String value) {
		this.attribute.setValue(value);
	}

	public String stringValue() {
		if (attribute != null) {
			return attribute.getValue();
		} else {
			return "";
		}
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLNode#hashCode()
	 */
	@Override
	public int hashCode() {
		return attribute.hashCode();
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLNode#equals(java.lang.Object)
	 */
	@Override
	public boolean equals(Object obj) {
		if (obj instanceof GDataXMLAttribute) {
			GDataXMLAttribute attribute = (GDataXMLAttribute) obj;
			return this.attribute.equals(attribute.attribute);
		} else {
			return false;
		}
	}

	/**
	 * Detach a attribute from its parent element so it can be added to another.
	 */
	public void detach() {
		attribute.detach();
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLNode#nodesForXPath(java.lang.String,
	 *      java.util.List)
	 */
	@Override
	public List<GDataXMLElement> nodesForXPath(String path, List<Namespace> namespaces) {
		return null;
	}

	public void setNamespace(Namespace namespace) {
		this.attribute.setNamespace(namespace);
	}

	public Namespace getNamespace() {
		return attribute.getNamespace();
	}

	public void asCDATA() {
		this.attribute.setAttributeType(AttributeType.CDATA);
	}

	/**
	 * Create an xml attribute from format xml attribute name =
	 * "xml_attribute_value" or xml_attribute_name="xml_attribute_value"
	 * 
	 * @param attrString
	 * @param namespace
	 * @return
	 */
	public static GDataXMLAttribute createAttributeFromString(String attrString, Namespace namespace) {
		String key = attrString;
		String value = "";

		if (key == null) {
			return null;
		}

		if (key.contains("=")) {
			key = StringHelper.extractStringFrom_until(key, "=");
			value = StringHelper.extractString_after(attrString, "=");
			value = StringHelper.normalizeQuotedString(value);
		}

		if (namespace != null && !StringHelper.isEmpty(namespace.getPrefix())) {
			return new GDataXMLAttribute(key, value, namespace);
		} else {
			return new GDataXMLAttribute(key, value);
		}
	}

	/**
	 * Create an xml attribute from format xml attribute name =
	 * "xml_attribute_value" or xml_attribute_name="xml_attribute_value"
	 * 
	 * @param attrString
	 * @return
	 */
	public static GDataXMLAttribute createAttributeFromString(String attrString) {
		return createAttributeFromString(attrString, null);
	}

}
