/*
 * Base for entities stored with ORMLite: three int fields map to the Z_PK, Z_ENT and Z_OPT
 * columns, and the database generates Z_PK on insert. Subclasses inherit their identity from these
 * fields. pk alone tells whether a row exists yet, and pk with zEnt drives equality, hashing and
 * the unique key.
 */
package ch.miretec.ilp.book.mo;

import com.j256.ormlite.field.DatabaseField;

import java.io.Serializable;

import org.apache.commons.lang3.builder.ToStringBuilder;
import org.apache.commons.lang3.builder.ToStringStyle;

public class AbstractCoreDataModel
        implements
            Serializable {

    public static final String PK_FIELD_NAME   = "Z_PK";
    public static final String _ENT_FIELD_NAME = "Z_ENT";
    public static final String _OPT_FIELD_NAME = "Z_OPT";

    /**
     * Stays 0 until ORMLite inserts the row and writes back the generated key, which is the value
     * isInDatabase and notInDatabase test.
     */
    @DatabaseField(columnName = AbstractCoreDataModel.PK_FIELD_NAME, generatedId = true)
    protected int              pk;
    @DatabaseField(columnName = AbstractCoreDataModel._ENT_FIELD_NAME)
    protected int              zEnt;
    @DatabaseField(columnName = AbstractCoreDataModel._OPT_FIELD_NAME)
    protected int              zOpt;

    public AbstractCoreDataModel() {
    }

    public int getPk() {
        return this.pk;
    }

    public void setPk(final int pk) {
        this.pk = pk;
    }

    public int getzEnt() {
        return this.zEnt;
    }

    public void setzEnt(final int zEnt) {
        this.zEnt = zEnt;
    }

    public int getzOpt() {
        return this.zOpt;
    }

    public void setzOpt(final int zOpt) {
        this.zOpt = zOpt;
    }

    /**
     * Joins the two with no separator, so a subclass named Book with pk 7 gives "Book7", and an
     * unsaved one gives "Book0".
     */
    public String getUniqueKey() {
        return getClass().getSimpleName() + this.pk;
    }

    public boolean notInDatabase() {
        return this.pk == 0;
    }

    public boolean isInDatabase() {
        return this.pk != 0;
    }

    /**
     * Mixes pk and zEnt to match equals and leaves zOpt out of both. pk 5 and zEnt 2 give
     * 31*(31+5)+2 = 1118.
     */
    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + this.pk;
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
        // Requires the exact same class, so instances of different subclasses never compare equal,
        // even with the same pk and zEnt.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final AbstractCoreDataModel other = (AbstractCoreDataModel) obj;
        if (this.pk != other.pk) {
            return false;
        }
        return this.zEnt == other.zEnt;
    }

    @Override
    public String toString() {
        return ToStringBuilder.reflectionToString(this, ToStringStyle.MULTI_LINE_STYLE);
    }

}
