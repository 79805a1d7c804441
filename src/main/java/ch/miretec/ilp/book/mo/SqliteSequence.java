package ch.miretec.ilp.book.mo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

/**
 * A row of SQLite's own sqlite_sequence table (name of an AUTOINCREMENT table and its last key).
 * The table has no key column, so the row is addressed by its rowid.
 */
@DatabaseTable(tableName = "sqlite_sequence")
public class SqliteSequence {

	@DatabaseField(columnName = "rowid", generatedId = true)
	private Integer rowid;
	@DatabaseField(columnName = "name")
	private String name;
	@DatabaseField(columnName = "seq")
	private int seq;

	public SqliteSequence() {
	}

	public void setName(final String name) {
		this.name = name;
	}

	public void setSeq(final int seq) {
		this.seq = seq;
	}
}
