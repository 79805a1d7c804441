/*
 * Base for wrappers around JDOM Content nodes. Each subclass stores its wrapped node in content,
 * and detach and getAbsoluteXPath act on that node. ContentType pairs each of the four supported
 * kinds with its JDOM CType.
 */
package ch.miretec.ilp.base.gdata;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jdom2.Content;
import org.jdom2.Content.CType;
import org.jdom2.Namespace;
import org.jdom2.xpath.XPathHelper;

public abstract class GDataXMLContent extends GDataXMLNode {
	/**
	 * Subclasses must set this before detach or getAbsoluteXPath, since both dereference it.
	 */
	protected Content content;

	public Content getContentNode() {
		return content;
	}

	public void setContentNode(Content content) {
		this.content = content;
	}

	public abstract ContentType getContentType();

	public void detach() {
		content.detach();
	}

	public enum ContentType {
		ELEMENT(CType.Element), TEXT(CType.Text), CDATA(CType.CDATA), COMMENT(CType.Comment);
		/**
		 * Filled once, when the enum class is initialised, from all four constants. It maps each
		 * CType back to its ContentType.
		 */
		private static final Map<CType, ContentType> keyMap = new HashMap<CType, ContentType>();
		static {
			for (ContentType type : EnumSet.allOf(ContentType.class))
				keyMap.put(type.getCType(), type);
		}
		CType cType;

		private ContentType(CType cType) {
			this.cType = cType;
		}

		public CType getCType() {
			return cType;
		}

	}

	public String getAbsoluteXPath() {
		// JDOM's XPathHelper builds the path from the document root down to this node.
		return XPathHelper.getAbsolutePath(getContentNode());
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLNode#getName()
	 */
	@Override
	public abstract String getName();

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLNode#nodesForXPath(java.lang.String,
	 *      java.util.List)
	 */
	@Override
	public abstract List<GDataXMLElement> nodesForXPath(String path, List<Namespace> namespaces);

	public abstract String textValue();

}
