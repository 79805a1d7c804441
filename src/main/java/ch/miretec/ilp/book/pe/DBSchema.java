/*
 * Holds the column metadata of one table keyed by column name, and answers type lookups for
 * unknown names with DataType.UNKNOWN.
 */
package ch.miretec.ilp.book.pe;

import com.j256.ormlite.field.DataType;

import java.util.HashMap;
import java.util.Map;

public class DBSchema {
    
    private Map<String, DBFieldMetaType> fieldMap;
	
    public DBSchema() {
         this.fieldMap = new HashMap<String, DBFieldMetaType>();
    }
    
    public DataType fieldDataTypeForField(String fieldName) {
        DBFieldMetaType mt = this.fieldMap.get(fieldName);
        if(mt!=null) {
            return mt.getType();
        }
        return DataType.UNKNOWN;
    }
    
    public void addField(DBFieldMetaType fieldMetaType) {
        // A later field with the same name replaces the earlier one.
        this.fieldMap.put(fieldMetaType.getName(), fieldMetaType);
    }
    
    public boolean isFieldOfDataType(String fieldName, DataType dataType) {
        // Also true for a name that is not present when UNKNOWN is asked for.
        return dataType.equals(fieldDataTypeForField(fieldName));
    }
}
