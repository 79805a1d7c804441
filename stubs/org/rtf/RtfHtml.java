// Stand-in for org.rtf (no served package has it): turns the tree of RtfReader into HTML paragraphs with bold, italic and underline runs.
package org.rtf;

import java.util.Arrays;
import java.util.List;

public class RtfHtml {

	/** Destinations that hold no document text. */
	private static final List<String> SKIPPED = Arrays.asList("*", "fonttbl", "colortbl", "stylesheet", "info", "pict", "header", "footer",
			"headerl", "headerr", "footerl", "footerr", "object", "listtable", "listoverridetable", "rsidtbl", "generator", "xmlnstbl",
			"themedata", "datastore", "latentstyles", "colorschememapping", "filetbl", "revtbl", "fldinst");

	private final StringBuilder html = new StringBuilder();
	private final StringBuilder paragraph = new StringBuilder();

	/**
	 * @param asFragment only the paragraphs, without html, head and body
	 */
	public String format(RtfReader.Group root, boolean asFragment) {
		html.setLength(0);
		paragraph.setLength(0);
		walk(root, new boolean[3]);
		endParagraph();
		return asFragment ? html.toString() : "<html><head><meta charset=\"UTF-8\"/></head><body>" + html + "</body></html>";
	}

	/** style: bold, italic, underline; a group's changes end with the group. */
	private void walk(RtfReader.Group group, boolean[] style) {
		if (!group.children.isEmpty() && group.children.get(0) instanceof RtfReader.ControlWord
				&& SKIPPED.contains(((RtfReader.ControlWord) group.children.get(0)).word)) {
			return;
		}
		for (Object child : group.children) {
			if (child instanceof RtfReader.Group) {
				walk((RtfReader.Group) child, style.clone());
			} else if (child instanceof String) {
				text((String) child, style);
			} else {
				RtfReader.ControlWord cw = (RtfReader.ControlWord) child;
				boolean on = cw.param == null || cw.param != 0;
				switch (cw.word) {
				case "b": style[0] = on; break;
				case "i": style[1] = on; break;
				case "ul": style[2] = on; break;
				case "ulnone": style[2] = false; break;
				case "plain": Arrays.fill(style, false); break;
				case "par": endParagraph(); break;
				case "line": paragraph.append("<br/>"); break;
				case "tab": paragraph.append("&#9;"); break;
				default:
				}
			}
		}
	}

	private void text(String text, boolean[] style) {
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
		paragraph.append(style[0] ? "<b>" : "").append(style[1] ? "<i>" : "").append(style[2] ? "<u>" : "").append(escaped)
				.append(style[2] ? "</u>" : "").append(style[1] ? "</i>" : "").append(style[0] ? "</b>" : "");
	}

	private void endParagraph() {
		if (paragraph.length() > 0) {
			html.append("<p>").append(paragraph).append("</p>");
			paragraph.setLength(0);
		}
	}
}
