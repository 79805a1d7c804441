package ch.miretec.ilp.vc.img;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.CGSize;
import ch.miretec.ilp.base.fo.UIImage;
import ch.miretec.ilp.base.gdata.GDataXMLAttribute;
import ch.miretec.ilp.base.gdata.GDataXMLDocument;
import ch.miretec.ilp.base.gdata.GDataXMLElement;
import ch.miretec.ilp.base.gdata.GDataXMLException;
import ch.miretec.ilp.base.gdata.GDataXMLText;
import ch.miretec.ilp.base.he.ImageHelper;
import ch.miretec.ilp.base.he.StringHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

/**
 * Helpers for SVG image annotations whose sketchpad JSON is kept inside a "<!-- lc=... lc -->"
 * comment before "</svg>".
 */
public class ILPImageAnnotationHelper {

	private static ILogger logger = ILPLogManager.getLogger(ILPImageAnnotationHelper.class);


	public static boolean isOnlyContainingSVGText(String text) {
		boolean result = false;
		if (text != null) {
			// Leading whitespace or any other XML declaration makes this false.
			boolean is1 = text.startsWith("<svg") || text.startsWith("<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?>\n"
					+ "<svg");
			// True only when no sketchpad comment is embedded.
			boolean is2 = (extractSketchpadJsonFrom(text).length() < 1);
			if (is1 && is2) {
				result = true;
			}
		}
		return result;
	}

	public static boolean isOnlySketchpadJson(String json) {
		// json must not be null. The check is textual and does not parse the JSON.
		json = json.trim();
		boolean isJson = json.startsWith("{") && json.endsWith("}") && json.contains("\"shapes\":");
		return isJson;
	}

	public static boolean isCombinedSvgJsonText(String svg) {
		String paintJson = extractSketchpadJsonFrom(svg);
		boolean b1 = (svg != null);
		// An empty string counts as combined text even though it holds no JSON.
		boolean b2 = b1 && ((paintJson != null && paintJson.length() > 0) || svg.equals(""));
		return b1 && b2;
	}

	public static String extractSketchpadJsonFrom(String svg) {
		String paintJson = StringHelper.extractStringFrom_after_until(svg, "<!-- lc=", "lc -->");
		return paintJson;
	}

	public static String cleanSvgJsonComment(String strWithSvgJsonComment) {
		if (StringUtils.isBlank(strWithSvgJsonComment)) {
			return "";
		}
		String paintJson = extractSketchpadJsonFrom(strWithSvgJsonComment);
		// The comment is rebuilt from the extracted text so that only that exact comment is
		// removed and the rest of the SVG stays as it is.
		strWithSvgJsonComment = strWithSvgJsonComment.replace("<!-- lc=" + paintJson + "lc -->", "");
		return strWithSvgJsonComment;
	}

	private static String replaceJsonInSvgComment(String svg, String json) {
		String svgWithoutComment = cleanSvgJsonComment(svg);
		// The JSON is written with a space before "lc -->", and extraction keeps that space, so
		// cleanSvgJsonComment can later rebuild and remove the exact comment. Every "</svg>" in
		// the text gets a comment.
		svgWithoutComment = svgWithoutComment.replace("</svg>", "<!-- lc=" + json + " lc -->" + "</svg>");
		return svgWithoutComment;
	}

	static String replaceAposInTextNodes(String svgString) {
		try {
			GDataXMLDocument svg = new GDataXMLDocument(svgString);
			List<String> llist = new ArrayList<String>();
			List<GDataXMLText> elements = svg.getRootElement().allNonEmptyTextnodes();
			for (GDataXMLText elem : elements) {
				String elemString = elem.textValue();
				if (elemString.indexOf("\'") >= 0) {
					llist.add(elemString);
				}
			}
			for (String elemString : llist) {
				String cString = StringHelper.replaceAposWithAlphaNumValue(elemString);
				// Replaces the text everywhere in the raw string, including the same text inside
				// attributes or other nodes. The parsed document is used only to find the texts.
				// If parsing fails, the input is returned unchanged.
				svgString = svgString.replace(elemString, cString);
			}
		} catch (Exception e) {
			logger.warn("Could not get GDataXMLDocument of given svg or other exception.", e);
		}
		return svgString;
	}

	/**
	 * Replaces single quotation marks in the attribute values of all descendants with the given string.
	 */
	static String replaceAposInAttributes(String svgString, String replaceString) {
		try {
			GDataXMLDocument svg = new GDataXMLDocument(svgString);
			GDataXMLElement rootElement = svg.getRootElement();
			List<GDataXMLAttribute> attributes = getAttributesOfDescendants(rootElement);
			for (GDataXMLAttribute attr : attributes) {
				String attrString = attr.stringValue();
				if (attrString.indexOf("\'") >= 0) {
					attrString = attrString.replace("'", replaceString);
					attr.setValue(attrString);
				}
			}
			// The result is serialized from the root element, so the values changed through
			// setValue appear in the output.
			svgString = rootElement.asXMLText();
		} catch (Exception e) {
			logger.warn("Could not get GDataXMLDocument of given svg or other exception.", e);
		}
		return svgString;
	}

	private static List<GDataXMLAttribute> getAttributesOfDescendants(GDataXMLElement element) {
		return getAttributesOfDescendants(element, new ArrayList<GDataXMLAttribute>());
	}

	private static List<GDataXMLAttribute> getAttributesOfDescendants(GDataXMLElement element, List<GDataXMLAttribute> attr) {
		List<GDataXMLElement> list = element.children();
		// Collection starts with the children, so the root element's own attributes are never
		// collected or changed.
		for (GDataXMLElement e : list) {
			List<GDataXMLAttribute> att1 = e.getAttributes();
			attr.addAll(att1);
			attr = getAttributesOfDescendants(e, attr);
		}
		return attr;
	}

	public static String resetTransformG(String xmlString) {
		// Only a translate made of digits, commas and spaces matches, and only the first match is
		// reset. For example, <g transform="translate(12, 34) scale(2)"> becomes translate(0,0)
		// scale(2), while negative or decimal offsets are left as they are.
		String strPattern = "(<g [.]*transform=[\"|\'].*translate\\()[\\d, ]+(\\)[\\w\\d\\s\\(\\)\\.,;]*[\"|\'])";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(xmlString);
		if (m.find()) {
			xmlString = xmlString.replaceFirst(strPattern, m.group(1) + "0,0" + m.group(2));
		}
		return xmlString;
	}

	static float calculateScale(String imageUrlString, CGSize viewAreaSize) {
		float scale = 1;
		try {
			if (StringUtils.isNotBlank(imageUrlString)) {
				CGSize imageSize = ImageHelper.imageSizeOfImageWithUrlString(imageUrlString);
				// Fits the image into 90% of the view area along the tighter side and never
				// enlarges it. An image of 2000x1000 in a 1000x800 area gives sw 0.5, sh 0.8 and
				// scale 0.45. A blank url gives 1.
				float sw = viewAreaSize.width / imageSize.width;
				float sh = viewAreaSize.height / imageSize.height;
				if (sw < sh) {
					scale = sw * 0.9F;// a bit smaller than the view area
				} else {
					scale = sh * 0.9F;
				}
			}
			if (scale > 1) {
				scale = 1;
			}
		} catch (Exception e) {
			logger.warn(String.format("Could get scale of image with url: %s. Reason: %s", imageUrlString, e));
		}
		return scale;
	}


	static float calculateScaleForPreview(String imageUrlString, CGSize viewAreaSize) {
		float scale;
		try {
			CGSize imageSize = ImageHelper.imageSizeOfImageWithUrlString(imageUrlString);
			// Unlike calculateScale, this has no margin and no cap at 1, so small images are
			// enlarged: 400x300 in 800x900 gives 2. Any failure gives 1.
			float sw = viewAreaSize.width / imageSize.width;
			float sh = viewAreaSize.height / imageSize.height;
			if (sw < sh) {
				scale = sw;
			} else {
				scale = sh;
			}
		} catch (Exception e) {
			logger.error("Could not calculate scale of url: " + imageUrlString);
			scale = 1;
		}
		return scale;
	}
	
	
	static float calculateScaleForPreview(UIImage uiImage, CGSize viewAreaSize) {
		float scale;
		try {
			CGSize imageSize = ImageHelper.imageSizeOfImage(uiImage);
			float sw = viewAreaSize.width / imageSize.width;
			float sh = viewAreaSize.height / imageSize.height;
			if (sw < sh) {
				scale = sw;
			} else {
				scale = sh;
			}
		} catch (Exception e) {
			logger.error("Could not calculate scale of url: " + uiImage);
			scale = 1;
		}
		return scale;
	}

	/**
	 * Set viewBox and scale the content inside accordingly if no viewBox was present.
	 * 
	 * @param xmlString
	 *            The svg string.
	 * @param svgWidth
	 *            The SVG's width.
	 * @param svgHeight
	 *            The SVG's height.
	 * @return The svg string.
	 */
	private static String setViewBox(String xmlString, float svgWidth, float svgHeight) {
		// Only a viewBox made of digits, dots and spaces is matched. It is overwritten with "0 0 w
		// h" using Float.toString, for example "0 0 800.0 600.0".
		String strPattern = "(<svg [\\w\\d=:'\"/\\.\\s]*viewBox=[\"|\'])[\\d\\. ]+([\"|\'])";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(xmlString);
		if (m.find()) {// has viewBox
			String viewBoxString = "0 0 " + svgWidth + " " + svgHeight;
			xmlString = xmlString.replaceFirst(strPattern, m.group(1) + viewBoxString + m.group(2));
		} else {// no viewBox -> set it first
			// Inserted after the first "<svg ". Locale.ENGLISH keeps a dot as the decimal
			// separator. The content is then scaled by svgWidth over the width attribute (800 when
			// missing), and only a bare "<g>" with no attributes receives the transform: svgWidth
			// 400 with width="800" gives scale(0.500000).
			xmlString = xmlString.replaceFirst("<svg ",
					String.format(java.util.Locale.ENGLISH, "<svg viewBox=\"0 0 %f %f\" ", svgWidth, svgHeight));
			CGSize realSvgSize = getSVGSize(xmlString);
			float scale = svgWidth / realSvgSize.width;

			xmlString = xmlString.replaceFirst("<g>",
					String.format(java.util.Locale.ENGLISH, "<g transform=\"scale(%f)\">", scale));
		}
		return xmlString;
	}

	private static int[] getViewBoxNumbers(String viewBoxStr) {
		int[] numbers = new int[4];
		String[] viewBoxSepStrings = viewBoxStr.split(" ");
		// Needs exactly four parts split on single spaces. Otherwise, for example with commas or
		// double spaces, all four numbers stay 0.
		if (viewBoxSepStrings.length != 4) {
			return numbers;
		}
		for (int i = 0; i < viewBoxSepStrings.length; i++) {
			numbers[i] = StringHelper.parseInt(viewBoxSepStrings[i]);
		}
		return numbers;
	}

	/**
	 * Set svg width and height attributes.
	 * 
	 * @param xmlString
	 *            The svg string.
	 * @param svgWidth
	 *            The SVG's width.
	 * @param svgHeight
	 *            The SVG's height.
	 * @return The svg string.
	 */
	private static String setSVGSize(String xmlString, float svgWidth, float svgHeight) {
		String strPattern = "(<svg [\\w\\d=:#\\-'\"/\\.\\s]*width=[\"|\'])[\\d\\.]+([\"|\'])";
		Pattern p = Pattern.compile(strPattern);
		Matcher m = p.matcher(xmlString);
		// Width and height are only replaced when present and are never added.
		if (m.find()) {
			xmlString = xmlString.replaceFirst(strPattern, m.group(1) + svgWidth + m.group(2));
		}
		strPattern = "(<svg [\\w\\d=:#\\-'\"/\\.\\s]*height=[\"|\'])[\\d\\.]+([\"|\'])";
		p = Pattern.compile(strPattern);
		m = p.matcher(xmlString);
		if (m.find()) {
			xmlString = xmlString.replaceFirst(strPattern, m.group(1) + svgHeight + m.group(2));
		}
		return xmlString;
	}

	/**
	 * Gets the size of SVG by using width and height in the SVG. If the SVG's size can't be found, return default size CGSize(800, 600).
	 * 
	 * @param svgString
	 *            The svg string.
	 * @return The size of SVG.
	 */
	public static CGSize getSVGSize(String svgString) {
		if (StringUtils.isEmpty(svgString)) {
			return new CGSize(800, 600);
		}
		String strPattern1 = "<svg [\\w\\d=:#\\-'\"/\\.\\s]*width=[\"|\']([\\d\\.]+)[\"|\']";
		Pattern pWidth = Pattern.compile(strPattern1);
		Matcher mWidth = pWidth.matcher(svgString);
		String strPattern2 = "<svg [\\w\\d=:#\\-'\"/\\.\\s]*height=[\"|\']([\\d\\.]+)[\"|\']";
		Pattern pHeight = Pattern.compile(strPattern2);
		Matcher mHeight = pHeight.matcher(svgString);
		// Values with units such as "100px" or "50%" do not match and give the 800x600 default.
		if (mWidth.find() && mHeight.find()) {
			return new CGSize(Float.parseFloat(mWidth.group(1)), Float.parseFloat(mHeight.group(1)));
		} else {
			logger.warn("Could not get svgSize");
			return new CGSize(800, 600);
		}
	}

	/**
	 * Set a viewBox "0 0 width height" on the root element when no viewBox is set but a width or height attribute is.
	 */
	static String setViewBoxAsWidthHeight(String svgString) {
		GDataXMLDocument doc = null;
		try {
			doc = new GDataXMLDocument(svgString);
		} catch (GDataXMLException e) {
			logger.warn("Could not parse svg.");
		}
		// If parsing fails, the input is returned unchanged.
		if (doc != null) {
			GDataXMLElement root = doc.getRootElement();
			int width = root.attributeIntForName_defaultValue("width", -1);
			int height = root.attributeIntForName_defaultValue("height", -1);
			String viewBox = root.attributeForName_defaultValue("viewBox", "");
			if ((width >= 0 || height >= 0) && StringHelper.isEmpty(viewBox)) {
				// A missing side stays -1, so width="300" with no height gives the viewBox "0 0
				// 300 -1".
				String viewBoxString = String.format("0 0 %d %d", width, height);
				GDataXMLAttribute viewBoxAttribute = new GDataXMLAttribute("viewBox", viewBoxString);
				root.addAttribute(viewBoxAttribute);
			}
			svgString = root.asXMLText();
		}
		return svgString;
	}

	/**
	 * Set a width and height attribute when width or height is missing but a viewBox "minX minY width height" is set. The width will be
	 * set to the viewBox width, the height to the viewBox height.
	 */
	static String setSVGWidthHeightAsViewBox(String svgString) {
		GDataXMLDocument doc = null;
		try {
			doc = new GDataXMLDocument(svgString);
		} catch (GDataXMLException e) {
			logger.warn("Could not parse svg.");
		}
		// If parsing fails, the input is returned unchanged.
		if (doc != null) {
			GDataXMLElement root = doc.getRootElement();
			int width = root.attributeIntForName_defaultValue("width", -1);
			int height = root.attributeIntForName_defaultValue("height", -1);
			String viewBox = root.attributeForName_defaultValue("viewBox", "");
			if ((width < 0 || height < 0) && !StringHelper.isEmpty(viewBox)) {
				int[] viewBoxNumbers = getViewBoxNumbers(viewBox);
				// Takes the third viewBox number as width and the fourth as height. For example,
				// viewBox "10 20 300 200" yields width 300 and height 200, and a malformed viewBox
				// yields 0 and 0.
				int width2 = viewBoxNumbers[2];
				int height2 = viewBoxNumbers[3];
				GDataXMLAttribute widthAttribute = new GDataXMLAttribute("width", "" + width2);
				GDataXMLAttribute heightAttribute = new GDataXMLAttribute("height", "" + height2);
				root.addAttribute(widthAttribute);
				root.addAttribute(heightAttribute);
			}
			svgString = root.asXMLText();
		}
		return svgString;
	}

	/**
	 * To make the SVG display in the right size, we have to adjust SVG's size so that it can be displayed with the original size and
	 * view box size.
	 * 
	 * @param svgString
	 *            The svg string.
	 * @param svgScaledWidth
	 *            The scaled SVG's width.
	 * @param svgScaledHeight
	 *            The scaled SVG's height.
	 * @param viewBoxWidth
	 *            The viewBox's width.
	 * @param viewBoxHeight
	 *            The viewBox's height.
	 * @return The edited svg string.
	 */
	public static String adaptSizeOfSvgText_scaledWidth_scaledHeight_originalWidth_originalHeight(String svgString, float svgScaledWidth,
			float svgScaledHeight, float viewBoxWidth, float viewBoxHeight) {
		svgString = setViewBox(svgString, viewBoxWidth, viewBoxHeight);
		svgString = setSVGSize(svgString, svgScaledWidth, svgScaledHeight);
		return svgString;
	}

	public static String extractGeneralImagePath(String imagePath) {
		imagePath = imagePath.trim().replaceAll("^http[s]*://localhost(:\\d+/|/)", "");
		imagePath = imagePath.replaceAll("imageresource/", "");
		imagePath = imagePath.replaceAll("userData://", "");
		imagePath = imagePath.replace("\\", "/");
		return imagePath;
	}

	public static String extractImagePath(String accessPath) {
		// For example, "x?imagePath=img/a.png&id=3" gives "img/a.png".
		String imagePath = StringHelper.extractStringFrom_after_until(accessPath, "imagePath=", "&");
		if (StringHelper.isBlank(imagePath)) {
			logger.warn("No image path in given accessPath: " + accessPath + ". Returning empty string.");
			return "";
		}
		return imagePath;
	}

	/**
	 * Transforms an accessPath containing an "imagePath=...&" parameter into a local image url: the localhost url followed by the
	 * image path.
	 */
	public static String formatImageSrc(String accessPath) {
		return ILPBaseTypes.localhostUrlString() + extractImagePath(accessPath);
	}

	public static String mergeImageAnnotationsSVG(String svgBase, String svgToMergeIn) {
		try {
			GDataXMLDocument svgBaseDoc = new GDataXMLDocument(svgBase);
			GDataXMLElement svgBaseElement = svgBaseDoc.getRootElement();
			GDataXMLDocument svgMergeDoc = new GDataXMLDocument(svgToMergeIn);
			GDataXMLElement svgMergeElement = svgMergeDoc.getRootElement();
			if (svgBaseElement.hasChildren() && svgMergeElement.hasChildren()) {
				GDataXMLElement svgBaseGComponent = svgBaseElement.children().get(0);
				// Adds the children of each top-level child of the merge SVG, not the child
				// itself, into the base's first child. Direct <title> children and hidden rects
				// are dropped first.
				for (GDataXMLElement svgMergeGElement : svgMergeElement.children()) {
					GDataXMLElement copy = removeChildElementsWithName(svgMergeGElement, "title");
					svgBaseGComponent.addChildren(removeHiddenElements(copy).children());
				}
				return svgBaseElement.asXMLText();
			} else {
				logger.warn("Merge image annotations failed. No children nodes found. Return svgBase string.");
				return svgBase;
			}
		} catch (Exception e) {
			logger.error(String.format(java.util.Locale.ENGLISH,
					"Exception when trying to merge two svg. Returning svgBase. svgBase: %s; svgToMergeIn: %s", svgBase,
					svgToMergeIn), e);
			// Any failure, including a parse failure, returns the base unchanged.
			return svgBase;

		}
	}

	/**
	 * Removes all children from the element with the given name.
	 * 
	 * @param copy
	 *            element from which all children shall be removed
	 * @param name
	 *            name of children to remove. Must be an exact match.
	 * @return the given element with all children of the given name removed.
	 */
	private static GDataXMLElement removeChildElementsWithName(GDataXMLElement copy, String name) {
		List<GDataXMLElement> children = copy.elementsForName(name);
		for (GDataXMLElement child : children) {
			copy.removeElement(child);
		}
		return copy;
	}

	private static GDataXMLElement removeHiddenElements(GDataXMLElement copy) {
		List<GDataXMLElement> children = copy.children();
		// Only direct children are checked, so nested hidden elements stay.
		for (GDataXMLElement child : children) {
			if (isHiddenElement(child)) {
				copy.removeElement(child);
			}
		}
		return copy;
	}

	/**
	 * @param element
	 * @return <code>true</code> for every rectangle element in the svg image which is found to be a hidden element. <code>false</code>
	 * if it is no rectangle or not a hidden element.
	 */
	private static boolean isHiddenElement(GDataXMLElement element) {
		// Hidden elements are recognised only by this exact marker: a rect with stroke-width 5,
		// fill #FF0000 in any case, opacity 0 and y -300. The defaults make a missing attribute
		// fail the test.
		return element.getName().equalsIgnoreCase("rect")
				&& element.attributeIntForName_defaultValue("stroke-width", 0) == 5 && element.attributeForName_defaultValue("fill", "").equalsIgnoreCase("#FF0000")
				&& element.attributeFloatForName_defaultValue("opacity", -1f) == 0 && element.attributeIntForName_defaultValue("y", 0) == -300;
	}

	/**
	 * Method which merges 2 combined svgJsonTexts, whose sketchpad json is embedded in an "&lt;!-- lc=... lc --&gt;" comment.
	 */
	public static String mergeImageAnnotationsSvgJson(String svgJsonBase, String svgJsonToMergeIn) {
		// Both texts must be combined, otherwise the base is returned unchanged. Empty strings
		// count as combined but fail at JSON parsing below, which also returns the base.
		if (isCombinedSvgJsonText(svgJsonBase) && isCombinedSvgJsonText(svgJsonToMergeIn)) {
			String svgBase = cleanSvgJsonComment(svgJsonBase);
			String svgToMergeIn = cleanSvgJsonComment(svgJsonToMergeIn);
			String mergedSvg = mergeImageAnnotationsSVG(svgBase, svgToMergeIn);
			try {
				String jsonBase = extractSketchpadJsonFrom(svgJsonBase);
				String jsonToMergeIn = extractSketchpadJsonFrom(svgJsonToMergeIn);
				JSONObject baseJsonObj = new JSONObject(jsonBase);
				JSONObject jsonObjectToAdd = new JSONObject(jsonToMergeIn);
				JSONArray baseShapes = baseJsonObj.getJSONArray("shapes");
				JSONArray jsonToAdd = jsonObjectToAdd.getJSONArray("shapes");
				// Shapes to merge in are appended after the base shapes, in their original order.
				for (int i = 0; i < jsonToAdd.length(); ++i) {
					baseShapes.put(jsonToAdd.get(i));
				}
				// The merged SVG carries no comment, so exactly one comment with the merged JSON
				// is written.
				return replaceJsonInSvgComment(mergedSvg, baseJsonObj.toString());
			} catch (Exception e) {
				logger.error(String.format(java.util.Locale.ENGLISH,
						"Could not merge image annotation svgJson. Returning svgJsonBase. svgJsonBase: %s; svgJsonToMergeIn: %s", svgJsonBase,
						svgJsonToMergeIn), e);
				return svgJsonBase;
			}
		}
		return svgJsonBase;
	}

}
