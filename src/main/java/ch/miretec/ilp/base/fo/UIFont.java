/*
 * Holds a font's name, style and point size, and infers the style from keywords in the font name.
 * Instances compare and hash by value over all three fields, so they can serve as map keys or be
 * deduplicated.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.he.StringHelper;

public class UIFont {
	public enum FontStyle {
		Italics, Bold, Normal, BoldItalics;
	}

	private String fontName;
	private FontStyle style;
	private float pointSize;

	public UIFont(String fontName, FontStyle style, float pointSize) {
		this.fontName = fontName;
		this.style = style;
		this.pointSize = pointSize;
	}

	/**
	 * Style is derived from the lowercased name. "Helvetica-BoldOblique" contains both "oblique"
	 * and "bold", so it gives BoldItalics, while "Arial-Bold" gives Bold. A name with none of the
	 * keywords stays Normal. The name is stored as passed in.
	 */
	public static UIFont fontWithName_size(String name, float pointSize) {
		if (name.toLowerCase().contains("oblique") || name.toLowerCase().contains("italics")
				|| name.toLowerCase().contains("bold") || name.toLowerCase().endsWith("normal")) {
			StringHelper.removePostfixAfter(name, "-");
		}

		// The italic test runs before the bold test so that a name holding both keywords lands in
		// BoldItalics rather than Bold.
		FontStyle style = FontStyle.Normal;
		if (name.toLowerCase().contains("oblique") || name.toLowerCase().contains("italics")) {
			if (name.toLowerCase().contains("bold")) {
				style = FontStyle.BoldItalics;
			} else {
				style = FontStyle.Italics;
			}
		} else if (name.toLowerCase().contains("bold")) {
			style = FontStyle.Bold;
		}
		return new UIFont(name, style, pointSize);
	}

	public String getFontName() {
		return fontName;
	}

	public void setFontName(String fontName) {
		this.fontName = fontName;
	}

	public FontStyle getStyle() {
		return style;
	}

	public void setStyle(FontStyle style) {
		this.style = style;
	}

	public float getPointSize() {
		return pointSize;
	}

	public void setPointSize(float pointSize) {
		this.pointSize = pointSize;
	}

	@Override
	public String toString() {
		return "UIFont [fontName=" + fontName + ", style=" + style + ", pointSize=" + pointSize + "]";
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((fontName == null) ? 0 : fontName.hashCode());
		// Float.floatToIntBits keeps this consistent with equals: 0.0f and -0.0f hash differently,
		// and NaN hashes the same as NaN.
		result = prime * result + Float.floatToIntBits(pointSize);
		result = prime * result + ((style == null) ? 0 : style.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		UIFont other = (UIFont) obj;
		if (fontName == null) {
			if (other.fontName != null)
				return false;
		} else if (!fontName.equals(other.fontName))
			return false;
		// Comparing bit patterns instead of using == means two NaN sizes count as equal and 0.0f
		// differs from -0.0f.
		if (Float.floatToIntBits(pointSize) != Float.floatToIntBits(other.pointSize))
			return false;
		if (style != other.style)
			return false;
		return true;
	}

}
