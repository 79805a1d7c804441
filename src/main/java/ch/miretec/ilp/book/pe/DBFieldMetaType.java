/*
 * Holds one column's metadata, set once in the constructor and never changed. Only the name and
 * the type have getters; the other values show up only in toString.
 */
package ch.miretec.ilp.book.pe;

import com.j256.ormlite.field.DataType;

/**
 * One column of a table as reported by PRAGMA table_info: cid, name, type, notnull, dflt_value, pk.
 */
public class DBFieldMetaType {

	private final long cid;
	private final String name;
	private final DataType type;
	private final boolean notnull;
	private final String dfltValue;
	private final long pk;

	public DBFieldMetaType(long cid, String name, DataType type, boolean notnull, String dfltValue, long pk) {
		this.cid = cid;
		this.name = name;
		this.type = type;
		this.notnull = notnull;
		this.dfltValue = dfltValue;
		this.pk = pk;
	}

	public String getName() {
		return name;
	}

	public DataType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "DBFieldMetaType[" + cid + ", " + name + ", " + type + ", notnull=" + notnull + ", dflt=" + dfltValue + ", pk=" + pk + "]";
	}
}
