/*
 * Models a character set as the plain string of its characters. The factories build it from
 * literal characters, union concatenates the two strings without removing duplicates, and toString
 * returns the string itself.
 */
package ch.miretec.ilp.base.fo;

import java.util.Locale;

public class NSCharacterSet {

	private String	format;

	public NSCharacterSet(String format) {
		this.format = format;
	}

	public static NSCharacterSet characterSetWithCharactersInString(String string) {
		return new NSCharacterSet(string);
	}

	@Override
	public String toString() {
		return this.format;
	}

	public static NSCharacterSet whitespaceAndNewlineCharacterSet() {
		// Space, tab, newline and carriage return, followed by four further code points inserted
		// with %C.
		return characterSetWithCharactersInString(String.format(Locale.ENGLISH, " \t\n\r%C%C%C%C", 0x0085, 0x000C, 0x2028, 0x2029));
	}

	public static NSCharacterSet punctuationCharacterSet() {
		return characterSetWithCharactersInString(".,;-?:(){}[]/'\"");
	}

	public NSCharacterSet formUnionWithCharacterSet(NSCharacterSet characterSet) {
		return characterSetWithCharactersInString(this.format + characterSet.format);
	}

}
