/*
 * Parses CSS transform strings and builds the 3×3 homogeneous matrices used for 2D transforms.
 * translate offsets are read from the first "translate(" function found. Rotation and matrix()
 * parameters become double[][] in row-major layout with a fixed last row of 0, 0, 1. Parsing
 * helpers return null for null or blank input, but throw NumberFormatException for non-decimal
 * text.
 */
package ch.miretec.ilp.base.he;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import org.apache.commons.lang3.StringUtils;

public class CSSTranformationHelper {

    public static ILogger logger = ILPLogManager.getLogger(CSSTranformationHelper.class);

    /**
     * The transform is split on runs of spaces that are not inside parentheses, so "rotate(45deg)
     * translate(10px, 20px)" yields "rotate(45deg)" and "translate(10px, 20px)". Only a token
     * starting exactly with "translate(" is read, which excludes translateX and translateY. For
     * "top", the second coordinate "20px" is used. A blank transform, a missing translate or an
     * omitted y value gives 0. Any exception, including an invalid topLeft, is logged and yields
     * null.
     */
    public static Float detectTranslateValueForTopOrLeftFromTransform(String topLeft, String transform) {
        try {
            if (StringUtils.isBlank(transform)) {
                return 0f;
            }
            for (String singleTransform : transform.split(" +(?![^(]*\\))")) {
                if (singleTransform.startsWith("translate(")) {
                    String extracted = StringHelper.extractString_after(singleTransform, "translate(");
                    extracted = StringHelper.extractStringFrom_until(extracted, ")");
                    String[] coordinates = extracted.split("\\s*,\\s*");
                    /* left or top */
                    int coordinateIndex = coordinateIndex(topLeft);
                    /* An omitted y value of translate means 0 */
                    if (coordinateIndex >= coordinates.length) {
                        return 0f;
                    }
                    extracted = StringHelper.extractPrefixNumber(coordinates[(coordinateIndex)]);
                    extracted = StringHelper.trimAll(extracted);
                    /* Cater for plain px notations */
                    if (StringUtils.isBlank(extracted)) {
                        // When extractPrefixNumber yields nothing, the text before "px" is parsed
                        // instead.
                        extracted = StringHelper.extractStringFrom_until(coordinates[(coordinateIndex)], "px");
                        extracted = StringHelper.trimAll(extracted);
                    }
                    return Float.parseFloat(extracted);
                }
            }
            /* If no translate was found, the translate value is 0 */
            return 0f;
        } catch (Exception ex) {
            logger.error("Could not detect translate value for '" + topLeft + "', css transform value '" + transform + "'.");
        }
        return null;
    }

    /**
     * Maps "left" to x (0) and "top" to y (1). Any other string throws, and the caller logs that
     * and returns null.
     */
    public static int coordinateIndex(String topLeft) throws Exception {
        if (topLeft.equals("left")) {
            return 0;
        }
        if (!topLeft.equals("top")) {
            throw new Exception("Could not return coordinate index for String '" + topLeft + "'. Should be 'top' or 'left'.");
        }
        return 1;
    }

    /**
     * Standard 2D rotation matrix. Rounding removes floating noise, so 90 degrees gives
     * {{0,-1,0},{1,0,0},{0,0,1}} instead of cos values like 6.1e-17.
     */
    public static double[][] rotationArrayMatrixForRotationByDegree(double degree) {
        double[][] mydouble = null;
        double rad = Math.toRadians(degree);

        mydouble = new double[][] {
                { roundToFourDecimals(Math.cos(rad)), -roundToFourDecimals(Math.sin(rad)), 0 },
                { roundToFourDecimals(Math.sin(rad)), roundToFourDecimals(Math.cos(rad)), 0 },
                { 0, 0, 1 } };
        return mydouble;
    }

    /**
     * Exact string comparison only. Other spellings with the same meaning, or extra whitespace,
     * return false.
     */
    public static boolean cssTransformOriginValueIsTopLeftCorner(String cssTransformOriginValue) {
        if (cssTransformOriginValue.equals("0% 0%") || cssTransformOriginValue.equals("top left")
                || cssTransformOriginValue.equals("left top")) {
            return true;
        }
        return false;
    }

    /**
     * Example: 0.70710678 times 10000 is 7071.0678, which rounds to 7071 and gives 0.7071.
     */
    public static double roundToFourDecimals(double in) {
        long l = Math.round(in * 10000);
        double res = l / 10000.0;
        return res;
    }

    public static Double doubleFromString(String stringValue) {
        if (stringValue == null) {
            return null;
        }
        stringValue = StringHelper.trimAll(stringValue);
        if (!StringHelper.isDecimalString(stringValue)) {
            throw new NumberFormatException("Could not parse '" + stringValue + "' as Double. Is not decimal.");
        } else {
            return Double.valueOf(stringValue);
        }
    }

    /**
     * CSS matrix(a,b,c,d,e,f) maps to [[a,c,e],[b,d,f],[0,0,1]]. At least six parameters are
     * required.
     */
    public static double[][] arrayMatrixFromCssTransformationMatrixParams(String[] cssParameters) {
        return new double[][] {
                { doubleFromString(cssParameters[0]), doubleFromString(cssParameters[2]), doubleFromString(cssParameters[4]) },
                { doubleFromString(cssParameters[1]), doubleFromString(cssParameters[3]), doubleFromString(cssParameters[5]) },
                { 0, 0, 1 } };
    }

    public static Float floatFromString(String stringValue) {
        if (stringValue == null) {
            return null;
        }
        stringValue = StringHelper.trimAll(stringValue);
        if (!StringHelper.isDecimalString(stringValue)) {
            throw new NumberFormatException("Could not parse '" + stringValue + "' as Float. Is not decimal.");
        } else {
            return Float.valueOf(stringValue);
        }
    }

    /**
     * Example: "(10px, 20px)" loses its parentheses, splits into "10px" and " 20px", drops the
     * "px" suffixes and returns [10.0, 20.0]. Blank input returns null. A non-numeric part throws
     * NumberFormatException.
     */
    public static Float[] createFloatArray(String parameterString) {
        if (StringUtils.isBlank(parameterString)) {
            return null;
        }
        if (parameterString.startsWith("(")) {
            parameterString = StringHelper.extractString_after(parameterString, "(");
        }
        if (parameterString.endsWith(")")) {
            parameterString = StringHelper.extractStringFrom_until(parameterString, ")");
        }
        String[] params = parameterString.split(",");
        Float[] floatArray = new Float[params.length];
        int counter = 0;
        for (String param : params) {
            if (param.endsWith("px")) {
                param = StringHelper.extractStringFrom_until(param, "px").trim();
            }
            floatArray[counter] = Float.parseFloat(StringHelper.trimAll(param));
            counter++;
        }
        return floatArray;
    }
}
