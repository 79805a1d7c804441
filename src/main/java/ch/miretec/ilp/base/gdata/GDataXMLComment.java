/*
 * Wraps a JDOM Comment so it can be handled as GDataXMLContent. The constructor stores the same
 * Comment in the comment field and in the inherited content field, so detach and getAbsoluteXPath
 * from the base class act on it. commentNodesForXPath evaluates a path with the wrapped comment as
 * its context and wraps each matching Comment in a new GDataXMLComment. Both getName and
 * nodesForXPath return null here.
 */
package ch.miretec.ilp.base.gdata;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jdom2.Comment;
import org.jdom2.Namespace;
import org.jdom2.filter.Filters;
import org.jdom2.xpath.XPathExpression;
import org.jdom2.xpath.XPathFactory;

/**
 * Wrapper for an XML comment.
 */
public class GDataXMLComment extends GDataXMLContent {

	private Comment comment;

	public GDataXMLComment(Comment comment) {
		super();
		// Both fields must point at the same Comment, because the inherited detach and
		// getAbsoluteXPath read content and not comment.
		setComment(comment);
		this.content = comment;
	}

	public GDataXMLComment(String comment) {
		this(new Comment(comment));
	}

	public List<GDataXMLComment> commentNodesForXPath(String path, List<Namespace> namespaces) {
		XPathFactory xPathFactory = XPathFactory.instance();
		XPathExpression<Comment> expr;
		// With namespaces, the path is compiled with no variables and those namespaces; without
		// them, prefixed names in the path cannot be resolved.
		if (namespaces != null) {
			expr = xPathFactory.compile(path, Filters.comment(), null, namespaces);
		} else {
			expr = xPathFactory.compile(path, Filters.comment());
		}
		// The context node is the wrapped comment itself, so relative paths start from it and not
		// from the document root.
		List<Comment> list = expr.evaluate(this.getComment());
		return wrapElements(list.iterator());
	}

	protected List<GDataXMLComment> wrapElements(Iterator<Comment> iterator) {
		List<GDataXMLComment> comments = new ArrayList<GDataXMLComment>();
		while (iterator.hasNext()) {
			Comment comment = iterator.next();
			comments.add(new GDataXMLComment(comment));
		}
		return comments;
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLContent#getContentType()
	 */
	@Override
	public ContentType getContentType() {
		return ContentType.COMMENT;
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLContent#textValue()
	 */
	@Override
	public String textValue() {
		return getComment().getText();

	}

	/**
	 * @param toAppend
	 */
	public void appendText(String toAppend) {
		// Concatenates the current value with the new text; for example "abc" followed by "def"
		// gives "abcdef".
		comment.setText(comment.getValue() + toAppend);
	}

	public Comment getComment() {
		return comment;
	}

	/**
	 * Changes only this field, not the inherited content field, so the two can point at different
	 * comments after this call.
	 */
	public void setComment(Comment comment) {
		this.comment = comment;
	}

	/**
	 * @see java.lang.Object#toString()
	 */
	@Override
	public String toString() {
		return comment.toString();
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLNode#getName()
	 */
	@Override
	public String getName() {
		return null; // Comment has no name
	}

	/**
	 * @see ch.miretec.ilp.base.gdata.GDataXMLNode#nodesForXPath(java.lang.String,
	 *      java.util.List)
	 */
	@Override
	public List<GDataXMLElement> nodesForXPath(String path, List<Namespace> namespaces) {
		return null;
	}

}
