/*
 * Holds the outcome of a service call: a state, a result code, a localizable message key, an
 * internal message and string attributes. ResultState maps the state strings, and
 * parseResultAttributes turns a JSON object string into the attribute map. Results are built from
 * raw strings, from an enum state, or from an exception, which yields an INTERNAL_ERROR error
 * result.
 */
package ch.miretec.ilp.book.ia;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.osc.ApiException;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONObject;

public class IAAbstractResult {

  public enum ResultState {
    ResultStateOk("OK"), ResultStateWarning("WARNING"), ResultStateError("ERROR");

    /**
     * Filled once in the static block from each constant's code, giving OK, WARNING and ERROR as
     * keys.
     */
    private static final Map<String, ResultState> codeLookup = new HashMap<String, ResultState>();

    static {
      for (ResultState rs : EnumSet.allOf(ResultState.class)) {
        codeLookup.put(rs.code, rs);
      }
    }

    private String code;

    private ResultState(String code) {
      this.code = code;
    }

    /**
     * Only "WARN" is matched case-insensitively. For example, "warn" becomes "WARNING" and maps to
     * ResultStateWarning, while "ok" returns null because the lookup is exact-case. A null code
     * throws NullPointerException.
     */
    public static ResultState get(String code) {
      if (code.toUpperCase().equals("WARN")) {
        code = "WARNING";
      }
      return codeLookup.get(code);
    }

    public String getCode() {
      return code;
    }
  }

  private static ILogger logger = ILPLogManager.getLogger(IAAbstractResult.class);
  protected ResultState resultState = null;
  protected String resultCode = null;
  private String localizableCode = null;
  protected String internalResultMessage = null;
  protected Map<String, String> resultAttributes;

  /**
   * A null or empty input returns null, not an empty map. For example, {"a":"1"} becomes a map
   * holding a=1. Any exception during parsing is logged and null is returned, so callers must
   * handle null.
   */
  public static Map<String, String> parseResultAttributes(String resultAttributesString) {
    if (StringUtils.isEmpty(resultAttributesString)) {
      return null;
    }
    try {
      JSONObject resultAttributes = new JSONObject(resultAttributesString);
      @SuppressWarnings("unchecked")
      Iterator<String> keys = resultAttributes.keys();
      Map<String, String> result = new HashMap<>();
      while (keys.hasNext()) {
        String key = keys.next();
        result.put(key, resultAttributes.getString(key));
      }
      return result;
    } catch (Exception e) {
      logger.error("Could not parse resultAttributesString into map", e);
      return null;
    }
  }

  public IAAbstractResult() {
    this.resultAttributes = new HashMap<String, String>();
  }

  public IAAbstractResult(ResultState resultState, String resultCode, String localizableCode, String internalResultMessage, Map<String, String> resultAttributes) {
    this.resultAttributes = new HashMap<String, String>();
    this.resultState = resultState;
    this.resultCode = resultCode;
    this.localizableCode = localizableCode;
    this.internalResultMessage = internalResultMessage;
    // The caller's map is stored as is, even if null, replacing the map allocated above.
    this.resultAttributes = resultAttributes;
  }

  public IAAbstractResult(String resultState, String resultCode, String localizableCode, String internalResultMessage, Map<String, String> resultAttributes) {
    // An unrecognised state string gives a null resultState rather than an error.
    this(ResultState.get(resultState), resultCode, localizableCode, internalResultMessage, resultAttributes);
  }

  public IAAbstractResult(ApiException e) {
    // The exception's message may be null, and the attribute map starts as null.
    this(ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError", e.getMessage(), null);
  }

  public IAAbstractResult(Exception e) {
    this(ResultState.ResultStateError, "INTERNAL_ERROR", "message.internalError", e.getMessage(), null);
  }

  public ResultState getResultState() {
    return resultState;
  }

  public void setResultState(ResultState resultState) {
    this.resultState = resultState;
  }

  public String getInternalResultMessage() {
    return internalResultMessage;
  }

  public void setInternalResultMessage(String resultMessage) {
    this.internalResultMessage = resultMessage;
  }

  public String getResultCode() {
    return resultCode;
  }

  public void setResultCode(String resultCode) {
    this.resultCode = resultCode;
  }

  /**
   * The default is returned when the map is null, when the key is absent, or when the key maps to
   * null.
   */
  public String getResultAttribute(String key, String defaultValue) {
    if (this.resultAttributes == null) {
      return defaultValue;
    }

    String result = this.resultAttributes.get(key);
    if (result == null) {
      result = defaultValue;
    }
    return result;
  }

  /**
   * A null map is replaced by an empty one on first access. The live field is returned, so changes
   * to it alter this result.
   */
  public Map<String, String> getResultAttributes() {
    if (this.resultAttributes == null) {
      this.resultAttributes = new HashMap<>();
    }
    return resultAttributes;
  }

  public void setResultAttributes(Map<String, String> resultAttributes) {
    this.resultAttributes = resultAttributes;
  }

  public String getLocalizableCode() {
    return localizableCode;
  }

  public void setLocalizableCode(String localizableCode) {
    this.localizableCode = localizableCode;
  }

  @Override
  public String toString() {
    // localizableCode and the attributes are left out of this text.
    return "IAAbstractResult [resultState=" + resultState + ", resultCode=" + resultCode + ", internalResultMessage=" + internalResultMessage + "]";
  }

}
