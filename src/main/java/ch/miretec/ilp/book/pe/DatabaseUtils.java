package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.dao.BaseDaoImpl;
import com.j256.ormlite.dao.DaoManager;
import com.j256.ormlite.dao.GenericRawResults;
import com.j256.ormlite.dao.RawRowMapper;
import com.j256.ormlite.field.DataType;
import com.j256.ormlite.support.ConnectionSource;

import java.util.Iterator;

public class DatabaseUtils<T> {
	/* ====================================================================================================
	 * STATICS
	 * ====================================================================================================
	 */
    private static ILogger logger = ILPLogManager.getLogger(DatabaseUtils.class);
	
	public DBSchema readDatabaseSchema(ConnectionSource connectionSource, Class<T> entityClass ,String tableName) {
        try {
            final String query = "PRAGMA table_info("+tableName+")";
            
            @SuppressWarnings("unchecked")
            BaseDaoImpl<T, Long> dao = (BaseDaoImpl<T, Long>) DaoManager.createDao(connectionSource, entityClass);
            
            // The existence check covers the table that entityClass maps to, so tableName must name
            // that same table.
            if(dao.isTableExists()) {
                GenericRawResults<DBFieldMetaType> rawResults = dao.queryRaw(query,
                        new RawRowMapper<DBFieldMetaType>() {
                            @Override
                            public DBFieldMetaType mapRow(String[] columnNames, String[] resultColumns) {
                                
                                // columns of PRAGMA table_info: cid, name, type, notnull, dflt_value, pk
                                DataType dataType = DataType.UNKNOWN;
                                // Each value is taken only when the result column at its position
                                // has the expected header; otherwise it falls back to -1, null,
                                // UNKNOWN or false.
                                long cid = columnNames[0].equals("cid") ? Long.parseLong(resultColumns[0]) : -1;
                                String name = columnNames[1].equals("name") ? resultColumns[1] : null;
                                if(columnNames[2].equals("type")) {
                                    String type = resultColumns[2];
                                    
                                    // Maps three SQLite type names onto DataType constant names:
                                    // BIGINT to BIG_INTEGER, SMALLINT to INTEGER, VARCHAR to
                                    // STRING. Any other type must match a constant exactly, so
                                    // "INTEGER" or "DATE" convert, while "TEXT", "VARCHAR(255)" or
                                    // lower-case names fail valueOf.
                                    if("BIGINT".equals(type)) {
                                      type = "BIG_INTEGER";
                                    }
                                    if("SMALLINT".equals(type)) {
                                        type = "INTEGER";
                                    }
                                    if("VARCHAR".equals(type)) {
                                        type = "STRING";
                                    }
                                    
                                    try {
                                       dataType = DataType.valueOf(type);
                                    }
                                    catch (Exception e) {
                                       // A failed conversion is only logged, and the column is
                                       // still returned with UNKNOWN as its type.
                                       logger.error("Cannot convert dataType: "+type+" to ormDataType: ", e);
                                    }
                                }
                                // notnull is true only when SQLite reports exactly "1".
                                boolean notnull = columnNames[3].equals("notnull") && resultColumns[3].equals("1");
                                String dflt_value = columnNames[4].equals("dflt_value") ? resultColumns[4] : null;
                                // SQLite reports 0 for columns outside the primary key and their
                                // position within the key otherwise.
                                long pk = columnNames[5].equals("pk") ? Long.parseLong(resultColumns[5]) : -1;
                                
                                return new DBFieldMetaType(cid, name, dataType, notnull, dflt_value, pk);
                            }
                        });
                
                DBSchema schema = new DBSchema();

                try {
                Iterator<DBFieldMetaType> iterator = rawResults.closeableIterator();

                while (iterator.hasNext()) {
                    DBFieldMetaType fieldMetaType = iterator.next();
                    schema.addField(fieldMetaType);              
                }
                } finally {
                    // The raw results are closed even when building the schema throws.
                    rawResults.close();
                }
                
                return schema;
            }
            // Reached only when the table is missing; execution then falls through to return null.
            logger.error("Database table: "+tableName+" does not exist");
        }
        catch (Exception e) {
            logger.error("Could not extract databaseSchema from table: "+tableName, e);
        }
        return null;
    }
    
}
