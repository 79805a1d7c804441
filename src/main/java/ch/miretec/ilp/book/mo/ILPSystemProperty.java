/*
 * Stores one string key/value pair per row, with an indexed, non-null ZKEY column and a generated
 * Z_PK. intValue reads the value as a number.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("serial")
@DatabaseTable(tableName = ILPSystemProperty.TABLE_NAME)
public class ILPSystemProperty {

	private final static ILogger logger = ILPLogManager.getLogger(ILPSystemProperty.class);
	
	public final static String TABLE_NAME = "ZILPSYSTEMPROPERTY";

	public final static String KEY_FIELD_NAME = "ZKEY";
	public final static String VALUE_FIELD_NAME = "ZVALUE";
	@DatabaseField(columnName = KEY_FIELD_NAME, canBeNull = false, index = true)
	private String key;
	@DatabaseField(columnName = VALUE_FIELD_NAME)
	private String value;
	
	@SuppressWarnings("unused")
	@DatabaseField(columnName = PK_FIELD_NAME, generatedId = true)
	private Integer pk;
	public final static String PK_FIELD_NAME = "Z_PK";
	
	public ILPSystemProperty() {
	}

	public String getKey() {
		return key;
	}

	public void setKey(String key) {
		this.key = key;
	}

	public String getValue() {
		return value;
	}

	public void setValue(String value) {
		this.value = value;
	}
	
	/**
	 * Returns null for a null value and parses "42" to 42. Text that is not an int, such as "4.5",
	 * throws NumberFormatException.
	 */
	public Integer intValue() {
		if (value != null) {
			return Integer.parseInt(getValue());
		}
		return null;
	}
}
