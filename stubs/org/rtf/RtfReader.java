// Stand-in for org.rtf (no served package has it): parses RTF text into a tree of groups, control words and text for RtfHtml.
package org.rtf;

import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;

public class RtfReader {

	/** A {...} group: its children are Group, ControlWord and String (text). */
	public static class Group {
		public final List<Object> children = new ArrayList<Object>();
	}

	/** A control word (\b, \par, \fs24 ...) or symbol (\*) with its optional number. */
	public static class ControlWord {
		public final String word;
		public final Integer param;

		ControlWord(String word, Integer param) {
			this.word = word;
			this.param = param;
		}
	}

	private static final Charset ANSI = Charset.forName("windows-1252");

	/** The outermost group, after parse. */
	public Group root;

	private final List<Group> stack = new ArrayList<Group>();
	private final StringBuilder text = new StringBuilder();

	public void parse(String rtf) throws RtfParseException {
		if (rtf == null || !rtf.trim().startsWith("{\\rtf")) {
			throw new RtfParseException("Not RTF text");
		}
		stack.clear();
		text.setLength(0);
		root = null;
		int n = rtf.length();
		try {
			read(rtf, n);
		} catch (NumberFormatException | IndexOutOfBoundsException e) {
			throw new RtfParseException("Invalid number or escape: " + e.getMessage());
		}
		if (!stack.isEmpty()) {
			throw new RtfParseException("Unbalanced '{'");
		}
	}

	private void read(String rtf, int n) throws RtfParseException {
		int uc = 1;
		for (int i = rtf.indexOf('{'); i < n; i++) {
			char c = rtf.charAt(i);
			if (c == '{' || c == '}') {
				flush();
			}
			if (c == '{') {
				Group g = new Group();
				if (!stack.isEmpty()) {
					stack.get(stack.size() - 1).children.add(g);
				} else if (root != null) {
					throw new RtfParseException("Text after the end of the document");
				} else {
					root = g;
				}
				stack.add(g);
			} else if (c == '}') {
				if (stack.isEmpty()) {
					throw new RtfParseException("Unbalanced '}' at " + i);
				}
				stack.remove(stack.size() - 1);
			} else if (c == '\\') {
				if (++i >= n) {
					throw new RtfParseException("Backslash at end");
				}
				char d = rtf.charAt(i);
				if (Character.isLetter(d)) {
					int start = i;
					while (i < n && Character.isLetter(rtf.charAt(i))) i++;
					String word = rtf.substring(start, i);
					int numStart = i;
					if (i < n && rtf.charAt(i) == '-') i++;
					while (i < n && Character.isDigit(rtf.charAt(i))) i++;
					Integer param = i > numStart && !(i == numStart + 1 && rtf.charAt(numStart) == '-') ? Integer.valueOf(rtf.substring(numStart, i)) : null;
					if (i >= n || rtf.charAt(i) != ' ') i--;
					if (word.equals("uc") && param != null) {
						uc = param;
					} else if (word.equals("u") && param != null) {
						text.append((char) (param < 0 ? param + 65536 : param));
						// skips the fallback characters of readers without Unicode
						for (int k = 0; k < uc && i + 1 < n; k++) {
							if (rtf.startsWith("\\'", i + 1)) {
								i += 4;
							} else if ("{}\\".indexOf(rtf.charAt(i + 1)) < 0) {
								i++;
							}
						}
					} else {
						add(new ControlWord(word, param));
					}
				} else if (d == '\'') {
					if (i + 2 >= n) {
						throw new RtfParseException("Incomplete \\' at " + i);
					}
					text.append(new String(new byte[] { (byte) Integer.parseInt(rtf.substring(i + 1, i + 3), 16) }, ANSI));
					i += 2;
				} else if (d == '\\' || d == '{' || d == '}') {
					text.append(d);
				} else if (d == '~') {
					text.append('\u00A0');
				} else if (d == '_') {
					text.append('\u2011');
				} else if (d == '\n' || d == '\r') {
					add(new ControlWord("par", null));
				} else if (d != '-') {
					add(new ControlWord(String.valueOf(d), null));
				}
			} else if (c != '\n' && c != '\r') {
				text.append(c);
			}
		}
	}

	private void flush() throws RtfParseException {
		if (text.length() > 0) {
			String t = text.toString();
			text.setLength(0);
			add(t);
		}
	}

	/** Adds to the current group, after the text read before. */
	private void add(Object child) throws RtfParseException {
		if (!(child instanceof String)) {
			flush();
		}
		if (stack.isEmpty()) {
			throw new RtfParseException("Content outside of a group");
		}
		stack.get(stack.size() - 1).children.add(child);
	}
}
