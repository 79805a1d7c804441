/*
 * ORMLite mapping for the Z_PRIMARYKEY table. zEnt is the generated row id, zName a name, and
 * zSuper and zMax non-null ints. Identity rests on zEnt alone, so equals and hashCode ignore the
 * other three columns.
 */
package ch.miretec.ilp.book.mo;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = "Z_PRIMARYKEY")
public class CoreDataPrimaryKey {

    public static final String ENT_FIELD_NAME   = "Z_ENT";
    public static final String NAME_FIELD_NAME  = "Z_NAME";
    public static final String SUPER_FIELD_NAME = "Z_SUPER";
    public static final String MAX_FIELD_NAME   = "Z_MAX";

    @DatabaseField(columnName = ENT_FIELD_NAME, generatedId = true)
    private int                zEnt;
    @DatabaseField(columnName = NAME_FIELD_NAME)
    private String             zName;
    /**
     * canBeNull = false adds a NOT NULL constraint when ORMLite creates the table; as primitive
     * ints, these are written as 0 if never set.
     */
    @DatabaseField(columnName = SUPER_FIELD_NAME, canBeNull = false)
    private int                zSuper;
    @DatabaseField(columnName = MAX_FIELD_NAME, canBeNull = false)
    private int                zMax;

    public CoreDataPrimaryKey() {
        super();
    }

    public int getzEnt() {
        return this.zEnt;
    }

    public void setzEnt(final int zEnt) {
        this.zEnt = zEnt;
    }

    public String getzName() {
        return this.zName;
    }

    public void setzName(final String zName) {
        this.zName = zName;
    }

    public int getzSuper() {
        return this.zSuper;
    }

    public void setzSuper(final int zSuper) {
        this.zSuper = zSuper;
    }

    public int getzMax() {
        return this.zMax;
    }

    public void setzMax(final int zMax) {
        this.zMax = zMax;
    }

    /**
     * Uses only zEnt, as equals does: zEnt 3 gives 31*1+3 = 34. Objects not yet inserted all have
     * zEnt 0, so they compare equal to each other.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        return prime * result + this.zEnt;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final CoreDataPrimaryKey other = (CoreDataPrimaryKey) obj;
        return this.zEnt == other.zEnt;
    }

}
