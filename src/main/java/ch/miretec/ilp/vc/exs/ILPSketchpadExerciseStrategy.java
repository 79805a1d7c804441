/*
 * Turns a stored sketchpad answer into an SVG string sized for a target display. The public entry
 * point checks the format of the answer text: JSON shape lists are converted here, and SVG text,
 * with or without a JSON comment, is handed to the annotation helper for resizing. The converter
 * opens an svg root, then sends each shape to the append method for its class name. All of these
 * methods write into one shared StringBuffer and use one horizontal and vertical scale factor, and
 * the converter closes the root afterwards.
 */
package ch.miretec.ilp.vc.exs;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.vc.img.ILPImageAnnotationHelper;

import java.util.Locale;

import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONException;
import org.json.ionesoft.JSONObject;

public class ILPSketchpadExerciseStrategy extends ILPSVGExerciseStrategy {
	
	private static ILogger logger = ILPLogManager.getLogger(ILPSketchpadExerciseStrategy.class);
	
	public ILPSketchpadExerciseStrategy() {
		super();
	}
	

	
	/**
	 * Chooses among three input forms: pure sketchpad JSON is converted, combined SVG+JSON has its
	 * JSON comment stripped before resizing, and anything else is treated as SVG and resized
	 * directly.
	 */
	@Override
	public String transformAnswerTextToSvg_scaledWidth_scaledHeight_originalWidth_originalHeight(String answerText,  float scaledWidth, float scaledHeight,  float originalWindowsWidth, float originalWindowsHeight) {
		if (ILPImageAnnotationHelper.isOnlySketchpadJson(answerText)) {
			return convertAnswerTextToSvg_scaledWidth_scaledHeight_originalWidth_originalHeight(answerText, scaledWidth, scaledHeight, originalWindowsWidth, originalWindowsHeight);
		} else if (ILPImageAnnotationHelper.isCombinedSvgJsonText(answerText)) {
			return ILPImageAnnotationHelper.adaptSizeOfSvgText_scaledWidth_scaledHeight_originalWidth_originalHeight( ILPImageAnnotationHelper.cleanSvgJsonComment(answerText), scaledWidth, scaledHeight, originalWindowsWidth, originalWindowsHeight);
		} else { // SVG only
			return ILPImageAnnotationHelper.adaptSizeOfSvgText_scaledWidth_scaledHeight_originalWidth_originalHeight(answerText, scaledWidth, scaledHeight, originalWindowsWidth, originalWindowsHeight);
		}
	}

	
	static String convertAnswerTextToSvg_scaledWidth_scaledHeight_originalWidth_originalHeight(String answerText, float scaledWidth, float scaledHeight, float originalWindowsWidth, float originalWindowsHeight) {
		StringBuffer svgString = new StringBuffer(1000);

		// Each factor is target size divided by original size; e.g. 400 over 800 gives 0.5, so a
		// point at x=100 lands at x=50.
		CGSize scale = new CGSize(scaledWidth / originalWindowsWidth, scaledHeight/ originalWindowsHeight);

		// The root width and height are truncated to whole pixels, so 399.7 becomes 399.
		svgString.append(String.format(Locale.ENGLISH, "<svg width=\"%d\" height=\"%d\" xmlns:xlink=\"http://www.w3.org/1999/xlink\" xmlns=\"http://www.w3.org/2000/svg\"><g>", (int) scaledWidth, (int) scaledHeight ));

		// A JSONException stops the loop, but the closing tags below still run, so shapes appended
		// before the failure stay in the output.
		try {
			JSONObject canvasSettings = new JSONObject(answerText);

			JSONArray json_shapes = canvasSettings.getJSONArray("shapes");

			for (int i = 0; i < json_shapes.length(); i++) {

				JSONObject json_shape = json_shapes.getJSONObject(i);

				// getString and getJSONObject throw when a key is missing, which ends the
				// conversion through the catch below.
				String className = json_shape.getString("className");
				JSONObject json_data = json_shape.getJSONObject("data");
				String identifier = json_shape.getString("id");

				if (className.equals("LinePath")) {
					appendLinePathTo_json_identifier(svgString, json_data, identifier, scale);
				} else if (className.equals("Line")) {
					appendLineTo_json_identifier(svgString, json_data, identifier, scale);
				} else if (className.equals("Text")) {
					appendTextTo_json_identifier(svgString, json_data, identifier, scale);
				} else if (className.equals("Image")) {
					appendImageTo_json_identifier(svgString, json_data, identifier, scale);
				} else if (className.equals("Rectangle")) {
					appendRectangleTo_json_identifier(svgString, json_data, identifier, scale);
				} else {
					// Unknown class names are logged and skipped, so one unsupported shape does
					// not stop the rest.
					logger.warn("Undefined sketchpad element, ignoring: " + className);
				}
			}

		} catch (JSONException e) {
			logger.error("Could not convert Literally Canvas to SVG", e);
		}

		svgString.append("</g></svg>");
		return svgString.toString();
	}
	
	
	
	/**
	 * Writes one SVG path from the point list: the first point opens the path with a move command
	 * and every later point adds a line segment.
	 */
	private static void appendLinePathTo_json_identifier(StringBuffer svgString, JSONObject json_data,  String identifier, CGSize scale) throws JSONException {

		boolean smooth = json_data.getBoolean("smooth");

		int order = json_data.getInt("order");
		int pointSize = json_data.getInt("pointSize");
		int tailSize = json_data.getInt("tailSize");

		String pointColor = json_data.getString("pointColor");
		
		JSONArray pointCoordinatePairs = json_data.getJSONArray("pointCoordinatePairs");
		boolean firstPoint = true;
		for (int i = 0; i < pointCoordinatePairs.length(); i++) {
			JSONArray coordinatePair = pointCoordinatePairs.getJSONArray(i);
			// Coordinates are read as ints and multiplied by the axis factor, then truncated;
			// (101, 60) at scale 0.5 gives (50, 30).
			int new_x = (int) (coordinatePair.getInt(0) * scale.width);
			int new_y = (int) (coordinatePair.getInt(1) * scale.height);

			if (firstPoint) {
				svgString.append(String.format(Locale.ENGLISH, "<path "));
				// Only the smooth flag adds a round line cap; the other read fields do not change
				// the output.
				if (smooth) {
					svgString.append(String.format(Locale.ENGLISH, " stroke-linecap=\"round\""));
				}

				svgString.append(String.format(Locale.ENGLISH, " d=\"M%d,%d ", new_x, new_y));
				firstPoint = false;
			} else {
				svgString.append(String.format(Locale.ENGLISH, "L%d,%d ", new_x, new_y));
			}
		}

		// The stroke width is pointSize as given, not multiplied by the scale.
		svgString.append(String.format(Locale.ENGLISH, "\" id=\"%s\"  stroke-width=\"%s\" stroke=\"%s\" fill=\"none\"/>", escapeXml(identifier), pointSize, escapeXml(pointColor) ));
	}
	
	
	
	/**
	 * Writes one SVG line with its scaled end points, and may add an arrow head at the second end
	 * point.
	 */
	private static void appendLineTo_json_identifier(StringBuffer svgString, JSONObject json_data, String identifier, CGSize scale) throws JSONException {
		
		int x1 = (int) (json_data.getInt("x1") * scale.width);
		int y1 = (int) (json_data.getInt("y1") * scale.height);
		int x2 = (int) (json_data.getInt("x2") * scale.width);
		int y2 = (int) (json_data.getInt("y2") * scale.height);

		// The stroke width uses the horizontal factor only, so it shrinks with width even when
		// height is scaled differently.
		int strokeWidth = (int) (json_data.getInt("strokeWidth") * scale.width);
		String color = json_data.getString("color");

		String capStyle = json_data.getString("capStyle");
		Object dash = json_data.get("dash");

		JSONArray endCapShapes = json_data.getJSONArray("endCapShapes");

		svgString.append(String.format(Locale.ENGLISH, "<line x1=\"%d\" y1=\"%d\" x2=\"%d\" y2=\"%d\" id=\"%s\"  stroke-width=\"%s\" stroke=\"%s\" fill=\"none\"", x1, y1, x2, y2, escapeXml(identifier), strokeWidth, escapeXml(color) ));
		// A dash value that is not an array, such as JSON null, adds no dash attribute; an array
		// needs at least two entries, and only the first two are used, unscaled.
		if (dash instanceof JSONArray) {
			JSONArray dashArray = (JSONArray) dash;
			if (dashArray.length() > 1) {
				int dashLengthX = dashArray.getInt(0);
				int dashLengthY = dashArray.getInt(1);

				svgString.append(String.format(Locale.ENGLISH, " stroke-dasharray=\"%d,%d\"", dashLengthX, dashLengthY));
			}
		}
		if (capStyle.equals("round")) {
			svgString.append(String.format(Locale.ENGLISH, " stroke-linecap=\"round\""));
		}
		svgString.append("/>");

		// Only the second end cap is checked, and only the value "arrow" draws anything.
		if (endCapShapes.length() > 1) {
			@SuppressWarnings("unused")
			String startEndCapShape = endCapShapes.optString(0);
			String endEndCapShape = endCapShapes.optString(1);

			if (endEndCapShape.equals("arrow")) {
				// The angle is measured from start to end in scaled coordinates; a line from (0,0)
				// to (10,10) gives π/4, so the head points down and to the right.
				drawArrowAt_x_y_angle_stroke_strokeWidth(svgString, x2, y2, (float) Math.atan2(y2 - y1, x2 - x1), color, strokeWidth, scale);
			}
		}
	}
	
	
	
	/**
	 * Writes one rectangle, with x and width scaled horizontally and y and height vertically; the
	 * colours go into an inline style.
	 */
	private static void appendRectangleTo_json_identifier(StringBuffer svgString, JSONObject json_data, String identifier, CGSize scale) throws JSONException {
		

		int x1 = (int) (json_data.getInt("x") * scale.width);
		int y1 = (int) (json_data.getInt("y") * scale.height);
		int width = (int) (json_data.getInt("width") * scale.width);
		int height = (int) (json_data.getInt("height") * scale.height);

		int strokeWidth = (int) (json_data.getInt("strokeWidth") * scale.width);

		String strokeColor = json_data.getString("strokeColor");
		String fillColor = json_data.getString("fillColor");

		svgString.append(String.format(Locale.ENGLISH, "<rect x=\"%d\" y=\"%d\" width=\"%d\" height=\"%d\" id=\"%s\" style=\"stroke-width:%s;stroke:%s;fill:%s\" />" , x1, y1, width, height, escapeXml(identifier), strokeWidth, escapeXml(strokeColor), escapeXml(fillColor)));
	}
	
	/**
	 * Writes one text element; the font string, e.g. "bold italic 18px Arial", supplies the
	 * weight, the style, a size of 18 and the family "Arial".
	 */
	private static void appendTextTo_json_identifier(StringBuffer svgString, JSONObject json_data, String identifier, CGSize scale) throws JSONException {
		int x1 = (int) (json_data.getInt("x") * scale.width);
		int y1 = (int) (json_data.getInt("y") * scale.height);
		String text = json_data.getString("text");
		String color = json_data.getString("color");
		String font = json_data.getString("font");
		String fontWeight = font.contains("bold")?"bold":"normal";
		String fontStyle = font.contains("italic")?"italic":"normal";
		// Bold and italic are removed first so that the remaining text starts with the size and
		// then names the family after "px".
		String fontSize_fontFamily = font.replace("italic", "").replace("bold", "");
		// 10 is passed as the fallback size for extractPrefixNumber; the font size is not
		// multiplied by the scale.
		float fontSize = StringHelper.extractPrefixNumber(fontSize_fontFamily, 10.0f);
		String fontFamily = StringHelper.extractString_after(fontSize_fontFamily, "px");
		fontFamily = StringHelper.trim(fontFamily);
		// The stroke is fixed at width 0 and black, so the visible colour comes from fill.
		svgString.append(String.format(Locale.ENGLISH, "<text xml:space=\"preserve\" text-anchor=\"left\" font-family=\"%s\" font-weight=\"%s\"  font-style=\"%s\"  font-size=\"%s\" id=\"%s\" x=\"%s\" y=\"%s\" stroke-width=\"%s\" stroke=\"%s\" fill=\"%s\">%s</text>" , escapeXml(fontFamily), fontWeight, fontStyle, fontSize, escapeXml(identifier), x1, y1, "0", "#000", escapeXml(color), escapeXml(text)));
	}
	
	/**
	 * Replaces the five XML special characters with entities so that values cannot break attribute
	 * quoting or markup; e.g. a"b becomes a&quot;b, and null becomes an empty string.
	 */
	private static String escapeXml(String value) {
		if (value == null) {
			return "";
		}
		StringBuilder result = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
				case '&': result.append("&amp;"); break;
				case '<': result.append("&lt;"); break;
				case '>': result.append("&gt;"); break;
				case '"': result.append("&quot;"); break;
				case '\'': result.append("&apos;"); break;
				default: result.append(c);
			}
		}
		return result.toString();
	}
	
	private static void appendImageTo_json_identifier(StringBuffer svgString, JSONObject json_data, String identifier, CGSize scale) throws JSONException {
	}
	
	
	/**
	 * Draws a closed triangle whose base lies across the line at the end point and whose tip lies
	 * ahead along the angle; e.g. angle 0, end (100,50) and size 10 give base corners (100,55) and
	 * (100,45) and the tip at (100 + headPrecede, 50).
	 */
	private static void drawArrowAt_x_y_angle_stroke_strokeWidth(StringBuffer svgString, float endx, float endy, float angle,  String stroke, float strokeWidth, CGSize scale ) {

		// strokeWidth arrives already scaled from the line method and is multiplied by the
		// horizontal factor once more here.
		float size = scale.width * strokeWidth;

		// The head is 2.2 times that size but at least 5; e.g. scale 0.5 and strokeWidth 4 give 2,
		// then max(4.4, 5) = 5, and headPrecede = 0.5 × 5 = 2.5.
		size = Math.max(2.2f * size, 5);

		float headPrecede = scale.width * size;

		// Coordinates are written as floats through %f with the English locale, so the decimal
		// separator is always a dot.
		svgString.append(String.format(Locale.ENGLISH, "<path d=\"M%f,%f ", endx + Math.cos(angle + (float) Math.PI / 2) * size / 2,
						endy + Math.sin(angle + (float) Math.PI / 2) * size / 2));
		svgString.append(String.format(Locale.ENGLISH, "L%f,%f ", endx + Math.cos(angle) * headPrecede , endy+ Math.sin(angle) * headPrecede));
		svgString.append(String.format(Locale.ENGLISH, "L%f,%f ", endx + Math.cos(angle - (float) Math.PI / 2) * size / 2, endy + Math.sin(angle - (float) Math.PI / 2) * size / 2));
		svgString.append(String.format(Locale.ENGLISH, "Z\" stroke=\"%s\" stroke-width=\"%f\"/>", escapeXml(stroke), size));
	}
	

}
