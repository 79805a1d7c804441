/*
 * Holds a color as three integer channels meant for 0–255 plus a float alpha that defaults to 1,
 * and converts it to and from many text and numeric forms. Float inputs are scaled by 255 and
 * rounded on the way in, and red(), green() and blue() divide by 255 on the way out, so several
 * parsers build a color from 0–1 floats and several writers read it back through those accessors.
 * Named colors come from two static maps filled together on first use: uppercase hex to name for
 * htmlName, and lowercase name to hex for colorWithHTMLName. Instances can be changed through
 * setters. Most parsers return null for malformed input, though some number parsing throws
 * instead.
 */
package ch.miretec.ilp.base.fo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class UIColor {
	private static ILogger logger = ILPLogManager.getLogger(UIColor.class);

	/**
	 * Neither the int constructors nor the setters clamp, so out-of-range channel values reach the
	 * formatters unchanged.
	 */
	private int red;
	private int green;
	private int blue;

	/**
	 * The three-argument constructors leave alpha at this fully opaque default.
	 */
	private float alpha = 1.0f;

	/**
	 * Each float channel is multiplied by 255 and rounded, so 0.5 becomes Math.round(127.5) = 128
	 * and 1.0 becomes 255.
	 */
	public UIColor(float red, float green, float blue) {
		super();
		this.red = Math.round(red * 255);
		this.green = Math.round(green * 255);
		this.blue = Math.round(blue * 255);
	}

	public UIColor(float red, float green, float blue, float alpha) {
		super();
		this.red = Math.round(red * 255);
		this.green = Math.round(green * 255);
		this.blue = Math.round(blue * 255);

		this.alpha = alpha;
	}

	public UIColor(int red, int green, int blue) {
		super();
		this.red = red;
		this.green = green;
		this.blue = blue;
	}

	public UIColor(int red, int green, int blue, float alpha) {
		super();
		this.red = red;
		this.green = green;
		this.blue = blue;

		this.alpha = alpha;
	}

	/**
	 * Builds a new color with the same channels and the given alpha; the receiver is left
	 * unchanged.
	 */
	public UIColor colorWithAlphaComponent(float alpha) {
		return new UIColor(this.getRed(), this.getGreen(), this.getBlue(),
				alpha);
	}

	public static UIColor blackColor() {
		return new UIColor(0, 0, 0, 1f);
	}

	public static UIColor whiteColor() {
		return new UIColor(255, 255, 255, 1f);
	}

	public static UIColor yellowColor() {
		return new UIColor(255, 255, 0, 1f);
	}

	/**
	 * Reads the braced, comma-separated form: a float, then comma-and-float pairs until the
	 * closing brace. Returns null when the brace or a number is missing, a separator is not a
	 * comma, more than four numbers appear, or text follows the brace. trim runs first, so a null
	 * string throws.
	 */
	public static UIColor colorWithString(String colorString) {

		float[] color = new float[4];

		colorString = colorString.trim();

		NSScanner scanner = new NSScanner(colorString);

		int componentCount;

		if (!scanner.scanString_intoString("{", null))
			return null;

		NSScanner.FloatWrapper ret = new NSScanner.FloatWrapper();
		boolean unscannedStuff = true;

		unscannedStuff = scanner.scanFloat(ret);
		color[0] = ret.value;

		if (!unscannedStuff)
			return null;

		componentCount = 1;
		// The four-component check runs before a fifth number is scanned, so the array is never
		// overrun; "{1,2,3,4,5}" returns null here.
		while (!scanner.scanString_intoString("}", null)) {

			if (componentCount >= 4) {
				return null;
			}

			if (!scanner.scanString_intoString(",", null))
				return null;

			unscannedStuff = scanner.scanFloat(ret);
			color[componentCount] = ret.value;

			if (!unscannedStuff) {
				return null;
			}

			componentCount++;
		}

		if (!scanner.isAtEnd())
			return null;

		UIColor answer = null;

		// The count picks the meaning: "{0.5,1}" is an opaque gray of 128, three numbers are RGB
		// and four are RGBA. A single number falls to the default case and yields null.
		switch (componentCount) {
		case 2: // White, Alpha
			answer = UIColor.colorWithWhite_alpha(color[0], color[1]);
			break;
		case 3: // RGB

			answer = UIColor.colorWithRed_green_blue(color[0], color[1],
					color[2]);
			break;
		case 4: // RGBA
			answer = UIColor.colorWithRed_green_blue_alpha(color[0], color[1],
					color[2], color[3]);
			break;

		default:
			break;
		}
		return answer;
	}

	/**
	 * Needs exactly four comma-separated parts, the form asString writes. Another count returns
	 * null, while a part that is not a number makes Float.parseFloat throw.
	 */
	public static UIColor colorFromString(String backgroundSVG) {

		if (backgroundSVG == null || backgroundSVG.length() == 0) {
			logger.warn("Empty color, defaulting to white");
			return UIColor.whiteColor();
		}

		String[] colors = backgroundSVG.split(",");
		if (colors.length != 4)
			return null;

		float red = Float.parseFloat(colors[0]);
		float green = Float.parseFloat(colors[1]);
		float blue = Float.parseFloat(colors[2]);
		float alpha = Float.parseFloat(colors[3]);

		// If any channel exceeds 1, all three are read on the 0–255 scale, so "255,128,0,1" gives
		// 1.0, 0.502 and 0, stored as 255, 128 and 0. A value of exactly 1 stays on the 0–1 scale.
		if (red > 1.0 || green > 1.0 || blue > 1.0) {
			red = (float) (red / 255.0);
			green = (float) (green / 255.0);
			blue = (float) (blue / 255.0);
		}

		// Alpha is scaled on its own, so "0,0,0,128" gives alpha 128/255 ≈ 0.502 with the channels
		// left at 0.
		if (alpha > 1.0) {
			alpha = (float) (alpha / 255.0);
		}

		return UIColor.colorWithRed_green_blue_alpha(red, green, blue, alpha);
	}

	/**
	 * Formats at least six lowercase hex digits, so 0x336699 becomes "336699". A negative value or
	 * one above 0xFFFFFF gives more digits, which colorWithHexString rejects with null.
	 */
	public static UIColor colorWithNumber(Integer number) {
		if (number == null)
			return null;

		String hex = String.format(Locale.ENGLISH, "%06x", (int) number);

		return colorWithHexString(hex);
	}

	/**
	 * Any exception inside the try ends in null, so bad digits and a wrong length look the same to
	 * callers. The result is always opaque.
	 */
	public static UIColor colorWithHexString(String hexString) {
		if (hexString == null) {
			return null;
		}
		try {

			if (hexString.length() > 0 && hexString.charAt(0) == '#') {
				hexString = hexString.substring(1);
			}

			if (hexString.length() != 6 && hexString.length() != 3) {
				return null;
			}

			// length is the number of digits per channel. One-digit channels divide by 15, so
			// "F80" gives 15/15, 8/15 and 0, which the float constructor rounds to 255, 136 and 0,
			// the same as "FF8800".
			int length = hexString.length() / 3;
			float divisor;
			if (length == 1) {
				divisor = 15f;
			} else {
				divisor = 255f;
			}
			float red = Integer.parseInt(hexString.substring(0, length), 16)
					/ divisor;
			float green = Integer.parseInt(hexString.substring(length,
					length * 2), 16)
					/ divisor;
			float blue = Integer.parseInt(hexString.substring(length * 2,
					length * 3), 16)
					/ divisor;
			return new UIColor(red, green, blue);
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Only the low 24 bits are read as RR GG BB. Any higher byte is dropped and alpha is fixed at
	 * 1, so 0x80FF0000 gives opaque red.
	 */
	public static UIColor colorWithRGBHex(int hex) {
		int r = (hex >> 16) & 0xFF;
		int g = (hex >> 8) & 0xFF;
		int b = (hex) & 0xFF;

		return new UIColor(r, g, b, 1f);
	}

	public static UIColor colorWithRed_green_blue_alpha(float red,
			float green, float blue, float alpha) {
		return new UIColor(red, green, blue, alpha);
	}

	public static UIColor colorWithRed_green_blue(float red, float green,
			float blue) {
		return new UIColor(red, green, blue);
	}

	/**
	 * Uses one value for all three channels, so white 0.5 gives a gray of 128, 128, 128.
	 */
	public static UIColor colorWithWhite_alpha(float white, float alpha) {
		return new UIColor(white, white, white, alpha);
	}

	/**
	 * Accepts "#" hex, "rgba(...)", "rgb(...)" or a color name. The first three branches return
	 * directly, so only an unknown name reaches the warning. A null input is treated as the empty
	 * name and ends there with null.
	 */
	public static UIColor colorWithHTMLName(String color) {
		if (color == null)
			color = "";

		if (color.startsWith("#")) {
			return UIColor.colorWithHexString(color.substring(1));
		} else if (color.startsWith("rgba")) {
			// replaceChars removes every r, g, b, a, parenthesis and space, so "rgba(10, 20, 30,
			// 0.5)" becomes "10,20,30,0.5". Channels are taken as unscaled 0–255 integers. Fewer
			// than four parts or a non-integer channel throws.
			color = StringUtils.replaceChars(color, "rgba() ", null);
			String[] parts = color.split(",");
			return new UIColor(Integer.parseInt(parts[0]), Integer
					.parseInt(parts[1]), Integer.parseInt(parts[2]), Float
					.parseFloat(parts[3]));
		} else if (color.startsWith("rgb")) {
			color = StringUtils.replaceChars(color, "rgb() ", null);
			String[] parts = color.split(",");
			return new UIColor(Integer.parseInt(parts[0]), Integer
					.parseInt(parts[1]), Integer.parseInt(parts[2]), 1f);
		} else {

			// nameLookup is empty until this call fills both tables.
			initColorLookup();

			String lowerColor = color.toLowerCase();
			// Matches the lowercased input against the names, aliases included.
			String hexColor = nameLookup.get(lowerColor);
			if (hexColor != null) {
				return colorWithHexString(hexColor);
			}
		}
		logger.warn("No color found for html name: " + color);
		return null;
	}

	/**
	 * The stored integer is divided by 255, so 128 reads back as about 0.502.
	 */
	public float red() {
		return (float) getRed() / 255.0f;
	}

	public float green() {
		return (float) getGreen() / 255.0f;
	}

	public float blue() {
		return (float) getBlue() / 255.0f;
	}

	public float alpha() {
		return alpha;
	}

	/**
	 * Writes lowercase "#rrggbb" and leaves alpha out. Rounding red() times 255 returns the stored
	 * integer, so 255, 128, 0 gives "#ff8000". %02x sets only a minimum width, so each channel
	 * gives exactly two digits only within 0–255.
	 */
	public String htmlHexString() {
		float red = red(), green = green(), blue = blue(), a = alpha();

		float[] rgba = { red, green, blue, a };
		return String.format(Locale.ENGLISH, "#%02x%02x%02x", Math
				.round(rgba[0] * 255), Math.round(rgba[1] * 255), Math
				.round(rgba[2] * 255));
	}

	/**
	 * Reads the "r…g…b…" form that asDataRgbString writes, trimming each piece and parsing it as
	 * an integer, so "r255g128b0" gives 255, 128 and 0 with alpha 1. A piece that is not a plain
	 * integer makes Integer.parseInt throw.
	 */
	public static UIColor colorFromDataRgbString(String rgbString) {
		String red = StringHelper.extractStringFrom_after_until(rgbString, "r",
				"g");
		String green = StringHelper.extractStringFrom_after_until(rgbString,
				"g", "b");
		String blue = StringHelper.extractStringFrom_after(rgbString, "b");

		return colorWithRed_green_blue_alpha((float) (Integer.parseInt(red
				.trim()) / 255.0), (float) (Integer.parseInt(green.trim()) / 255.0), (float) (Integer
				.parseInt(blue.trim()) / 255.0), 1f);
	}

	/**
	 * Alpha is not written, so a round trip through colorFromDataRgbString comes back opaque.
	 */
	public String asDataRgbString() {
		return String.format("r%dg%db%d", getRed(), getGreen(), getBlue());
	}

	/**
	 * Gives the uppercase form without '#', so 255, 128, 0 gives "FF8000", the same key form
	 * colorLookup uses.
	 */
	public String hexString() {

		String hexString = htmlHexString();
		hexString = hexString != null ? hexString.toUpperCase() : hexString;

		return hexString != null ? hexString.substring(1) : hexString;
	}

	/**
	 * Puts alpha first as "#aarrggbb". Half-transparent red gets Math.round(127.5) = 128 for
	 * alpha, which gives "#80ff0000".
	 */
	public String hexStringAlpha() {
		float red = red(), green = green(), blue = blue(), a = alpha();

		float[] rgba = { red, green, blue, a };
		return String.format(Locale.ENGLISH, "#%02x%02x%02x%02x", Math
				.round(rgba[3] * 255), Math.round(rgba[0] * 255), Math
				.round(rgba[1] * 255), Math.round(rgba[2] * 255));
	}

	/**
	 * Writes all four components as 0–1 values with three decimals inside braces, the four-number
	 * shape that colorWithString maps to RGBA.
	 */
	public String stringFromColor() {
		return String.format(Locale.ENGLISH, "{%.3f, %.3f, %.3f, %.3f}",
				(float) getRed() / 255, (float) getGreen() / 255, (float) getBlue()
						/ 255, alpha());
	}

	/**
	 * Writes the four-part form that colorFromString reads. Locale.ENGLISH keeps '.' as the
	 * decimal point, because a comma there would break that method's comma split. Three decimals
	 * keep every channel: 128/255 prints as 0.502, and 0.502 × 255 = 128.01 rounds back to 128.
	 */
	public String asString() {
		return String.format(Locale.ENGLISH, "%.3f,%.3f,%.3f,%.3f", red(), green(), blue(), alpha());
	}

	public String asStringWithoutAlpha() {
		return String.format(Locale.ENGLISH, "%.3f,%.3f,%.3f", red(), green(), blue());
	}

	/**
	 * Parses the six hex digits in base 16, so 255, 128, 0 gives 0xFF8000 = 16744448. Alpha is
	 * dropped, and colorWithNumber reverses the conversion.
	 */
	public Integer asNumber() {
		String hex = hexString();
		return Integer.parseInt(hex, 16);
	}

	/**
	 * Channels are cast to int from the float accessors and alpha uses %f, so opaque red gives
	 * "rgba(255,0,0,1.000000)", which colorWithHTMLName parses back.
	 */
	public String asRGBAString() {
		return String.format(Locale.ENGLISH, "rgba(%d,%d,%d,%f)", ((int) (red() * 255f)), ((int) (green() * 255f)), ((int) (blue() * 255f)), alpha());

	}
	public String asRGBString() {
		return String.format(Locale.ENGLISH,"rgb(%d,%d,%d)", ((int) (red() * 255f)), ((int) (green() * 255f)), ((int) (blue() * 255f)));
	}

	public UIColor asRGBWithoutAlpha() {
		UIColor white = UIColor.whiteColor();
		return asRGBWithoutAlphaAndBackground(white);
	}

	/**
	 * Each channel blends as background × (1 − alpha) + foreground × alpha, then rounds. Red at
	 * alpha 0.5 over white gives 255, 127.5 → 128 and 128. The background's alpha is ignored, the
	 * result is opaque, and a null background throws.
	 */
	public UIColor asRGBWithoutAlphaAndBackground(UIColor background) {
		int rb = background.getRed();
		int gb = background.getGreen();
		int bb = background.getBlue();

		int rf = this.getRed();
		int gf = this.getGreen();
		int bf = this.getBlue();

		float red = (rb * (1 - alpha) + rf * alpha);
		float green = (gb * (1 - alpha) + gf * alpha);
		float blue = (bb * (1 - alpha) + bf * alpha);

		// The rounded value is divided by 255 for the float factory, whose constructor multiplies
		// by 255 and rounds back to the same integer.
		red = Math.round(red) / 255f;
		green = Math.round(green) / 255f;
		blue = Math.round(blue) / 255f;

		return UIColor.colorWithRed_green_blue(red, green, blue);
	}

	/**
	 * Sums the absolute differences of the four 0–1 components, so opaque black against opaque
	 * white gives 3. A null color gives 4, the largest sum while every component stays within 0–1.
	 */
	public float deltaTo(UIColor color2) {
		if (color2 == null) {
			return 4;
		} else {

			float r = getAbsoluteDelta(red(), color2.red());
			float g = getAbsoluteDelta(green(), color2.green());
			float b = getAbsoluteDelta(blue(), color2.blue());
			float a = getAbsoluteDelta(alpha(), color2.alpha());

			return r + g + b + a;

		}
	}

	/**
	 * Max minus min is already non-negative, so this is the plain distance between the two values.
	 */
	public float getAbsoluteDelta(float r1, float r2) {
		return Math.abs(Math.max(r1, r2) - Math.min(r1, r2));
	}

	/**
	 * Packs one ARGB int with alpha in the top byte, and each mask keeps eight bits per channel.
	 * Alpha is cut rather than rounded, so 0.5 gives 127. Opaque red gives 0xFFFF0000, which is
	 * negative as an int.
	 */
	public int asIntColor() {
		int a = 0xFF << 24 & ((int) (alpha() * 255.0f)) << 24;
		int r = 0xFF << 16 & getRed() << 16;
		int g = 0xFF << 8 & getGreen() << 8;
		int b = 0xFF & getBlue();
		return a | r | g | b;
	}

	/**
	 * Stays null until initColorLookup builds it; htmlName reads it.
	 */
	private static Map<String, String> colorLookup = null;
	/**
	 * Filled only as a side effect of colorLookup.put, so it stays empty until initColorLookup has
	 * run.
	 */
	private static Map<String, String> nameLookup = new HashMap<String, String>();

	/**
	 * The table is built on first use and reused afterwards. Keys are uppercase hex without '#'. A
	 * hex key added again replaces the earlier name, so 00FFFF ends up as "cyan"; every name, alias
	 * or not, stays in the name table.
	 */
	public static void initColorLookup() {
		if (colorLookup == null) {
			// Overriding put lets the one list below fill both tables. Each entry also stores its
			// name with the uppercase six-digit hex, which colorWithHexString accepts.
			colorLookup = new HashMap<String, String>() {
				@Override
				public String put(String hex, String name) {
					nameLookup.put(name, hex);
					return super.put(hex, name);
				}
			};

			colorLookup.put("F0F8FF", "aliceblue");
			colorLookup.put("FAEBD7", "antiquewhite");
			colorLookup.put("00FFFF", "aqua");
			colorLookup.put("7FFFD4", "aquamarine");
			colorLookup.put("F0FFFF", "azure");
			colorLookup.put("F5F5DC", "beige");
			colorLookup.put("FFE4C4", "bisque");
			colorLookup.put("000000", "black");
			colorLookup.put("FFEBCD", "blanchedalmond");
			colorLookup.put("0000FF", "blue");
			colorLookup.put("8A2BE2", "blueviolet");
			colorLookup.put("A52A2A", "brown");
			colorLookup.put("DEB887", "burlywood");
			colorLookup.put("5F9EA0", "cadetblue");
			colorLookup.put("7FFF00", "chartreuse");
			colorLookup.put("D2691E", "chocolate");
			colorLookup.put("FF7F50", "coral");
			colorLookup.put("6495ED", "cornflowerblue");
			colorLookup.put("FFF8DC", "cornsilk");
			colorLookup.put("DC143C", "crimson");
			colorLookup.put("00FFFF", "cyan");
			colorLookup.put("00008B", "darkblue");
			colorLookup.put("008B8B", "darkcyan");
			colorLookup.put("B8860B", "darkgoldenrod");
			colorLookup.put("A9A9A9", "darkgray");
			colorLookup.put("A9A9A9", "darkgrey");
			colorLookup.put("006400", "darkgreen");
			colorLookup.put("BDB76B", "darkkhaki");
			colorLookup.put("8B008B", "darkmagenta");
			colorLookup.put("556B2F", "darkolivegreen");
			colorLookup.put("FF8C00", "darkorange");
			colorLookup.put("9932CC", "darkorchid");
			colorLookup.put("8B0000", "darkred");
			colorLookup.put("E9967A", "darksalmon");
			colorLookup.put("8FBC8F", "darkseagreen");
			colorLookup.put("483D8B", "darkslateblue");
			colorLookup.put("2F4F4F", "darkslategray");
			colorLookup.put("2F4F4F", "darkslategrey");
			colorLookup.put("00CED1", "darkturquoise");
			colorLookup.put("9400D3", "darkviolet");
			colorLookup.put("FF1493", "deeppink");
			colorLookup.put("00BFFF", "deepskyblue");
			colorLookup.put("696969", "dimgray");
			colorLookup.put("696969", "dimgrey");
			colorLookup.put("1E90FF", "dodgerblue");
			colorLookup.put("B22222", "firebrick");
			colorLookup.put("FFFAF0", "floralwhite");
			colorLookup.put("228B22", "forestgreen");
			colorLookup.put("FF00FF", "fuchsia");
			colorLookup.put("DCDCDC", "gainsboro");
			colorLookup.put("F8F8FF", "ghostwhite");
			colorLookup.put("FFD700", "gold");
			colorLookup.put("DAA520", "goldenrod");
			colorLookup.put("808080", "gray");
			colorLookup.put("808080", "grey");
			colorLookup.put("008000", "green");
			colorLookup.put("ADFF2F", "greenyellow");
			colorLookup.put("F0FFF0", "honeydew");
			colorLookup.put("FF69B4", "hotpink");
			colorLookup.put("CD5C5C", "indianred");
			colorLookup.put("4B0082", "indigo");
			colorLookup.put("FFFFF0", "ivory");
			colorLookup.put("F0E68C", "khaki");
			colorLookup.put("E6E6FA", "lavender");
			colorLookup.put("FFF0F5", "lavenderblush");
			colorLookup.put("7CFC00", "lawngreen");
			colorLookup.put("FFFACD", "lemonchiffon");
			colorLookup.put("ADD8E6", "lightblue");
			colorLookup.put("F08080", "lightcoral");
			colorLookup.put("E0FFFF", "lightcyan");
			colorLookup.put("FAFAD2", "lightgoldenrodyellow");
			colorLookup.put("D3D3D3", "lightgray");
			colorLookup.put("D3D3D3", "lightgrey");
			colorLookup.put("90EE90", "lightgreen");
			colorLookup.put("FFB6C1", "lightpink");
			colorLookup.put("FFA07A", "lightsalmon");
			colorLookup.put("20B2AA", "lightseagreen");
			colorLookup.put("87CEFA", "lightskyblue");
			colorLookup.put("778899", "lightslategray");
			colorLookup.put("778899", "lightslategrey");
			colorLookup.put("B0C4DE", "lightsteelblue");
			colorLookup.put("FFFFE0", "lightyellow");
			colorLookup.put("00FF00", "lime");
			colorLookup.put("32CD32", "limegreen");
			colorLookup.put("FAF0E6", "linen");
			colorLookup.put("FF00FF", "magenta");
			colorLookup.put("800000", "maroon");
			colorLookup.put("66CDAA", "mediumaquamarine");
			colorLookup.put("0000CD", "mediumblue");
			colorLookup.put("BA55D3", "mediumorchid");
			colorLookup.put("9370D8", "mediumpurple");
			colorLookup.put("3CB371", "mediumseagreen");
			colorLookup.put("7B68EE", "mediumslateblue");
			colorLookup.put("00FA9A", "mediumspringgreen");
			colorLookup.put("48D1CC", "mediumturquoise");
			colorLookup.put("C71585", "mediumvioletred");
			colorLookup.put("191970", "midnightblue");
			colorLookup.put("F5FFFA", "mintcream");
			colorLookup.put("FFE4E1", "mistyrose");
			colorLookup.put("FFE4B5", "moccasin");
			colorLookup.put("FFDEAD", "navajowhite");
			colorLookup.put("000080", "navy");
			colorLookup.put("FDF5E6", "oldlace");
			colorLookup.put("808000", "olive");
			colorLookup.put("6B8E23", "olivedrab");
			colorLookup.put("FFA500", "orange");
			colorLookup.put("FF4500", "orangered");
			colorLookup.put("DA70D6", "orchid");
			colorLookup.put("EEE8AA", "palegoldenrod");
			colorLookup.put("98FB98", "palegreen");
			colorLookup.put("AFEEEE", "paleturquoise");
			colorLookup.put("D87093", "palevioletred");
			colorLookup.put("FFEFD5", "papayawhip");
			colorLookup.put("FFDAB9", "peachpuff");
			colorLookup.put("CD853F", "peru");
			colorLookup.put("FFC0CB", "pink");
			colorLookup.put("DDA0DD", "plum");
			colorLookup.put("B0E0E6", "powderblue");
			colorLookup.put("800080", "purple");
			colorLookup.put("FF0000", "red");
			colorLookup.put("BC8F8F", "rosybrown");
			colorLookup.put("4169E1", "royalblue");
			colorLookup.put("8B4513", "saddlebrown");
			colorLookup.put("FA8072", "salmon");
			colorLookup.put("F4A460", "sandybrown");
			colorLookup.put("2E8B57", "seagreen");
			colorLookup.put("FFF5EE", "seashell");
			colorLookup.put("A0522D", "sienna");
			colorLookup.put("C0C0C0", "silver");
			colorLookup.put("87CEEB", "skyblue");
			colorLookup.put("6A5ACD", "slateblue");
			colorLookup.put("708090", "slategray");
			colorLookup.put("708090", "slategrey");
			colorLookup.put("FFFAFA", "snow");
			colorLookup.put("00FF7F", "springgreen");
			colorLookup.put("4682B4", "steelblue");
			colorLookup.put("D2B48C", "tan");
			colorLookup.put("008080", "teal");
			colorLookup.put("D8BFD8", "thistle");
			colorLookup.put("FF6347", "tomato");
			colorLookup.put("40E0D0", "turquoise");
			colorLookup.put("EE82EE", "violet");
			colorLookup.put("F5DEB3", "wheat");
			colorLookup.put("FFFFFF", "white");
			colorLookup.put("F5F5F5", "whitesmoke");
			colorLookup.put("FFFF00", "yellow");
			colorLookup.put("9ACD32", "yellowgreen");
		}
	}

	/**
	 * Looks up the exact hex of the channels and ignores alpha, so a color with no exact entry
	 * gives null. Shared hex values resolve to the later name, so 808080 gives "grey" and FF00FF
	 * gives "magenta".
	 */
	public String htmlName() {
		initColorLookup();
		String hex = this.htmlHexString();

		if (hex == null) {
			logger.warn("no color found for: " + this);
			hex = "#DDDDDD";
		}

		// Drops the '#' and uppercases to match the colorLookup key form.
		String hexColor = hex.substring(1).toUpperCase();
		return colorLookup.get(hexColor);
	}

	public int getRed() {
		return red;
	}

	public void setRed(int red) {
		this.red = red;
	}

	public int getGreen() {
		return green;
	}

	public void setGreen(int green) {
		this.green = green;
	}

	public int getBlue() {
		return blue;
	}

	public void setBlue(int blue) {
		this.blue = blue;
	}

	public void setAlpha(float alpha) {
		this.alpha = alpha;
	}

	@Override
	public String toString() {
		return "UIColor [red=" + red + ", green=" + green + ", blue=" + blue
				+ ", alpha=" + alpha + "]";
	}

	/**
	 * true keeps alpha in the rgba form. false flattens the color onto white first, so a
	 * translucent color yields the opaque rgb it would show over white.
	 */
	public String rgbColorFrom(boolean prefersAlpha) {
		if (prefersAlpha) {
			return this.asRGBAString();
		} else {
			return this.asRGBWithoutAlpha().asRGBString();
		}
	}

}
