/*
 * Adds a nullable sharing-type code and a collection of ILPSharing rows to the base entity. The
 * raw Integer sits in the indexed ZSHARINGTYPE column and is turned into a SharingType on read,
 * with null read as SHARING_TYPE_NONE; isReceived and isSent build on that. Subclasses supply the
 * collection through the abstract getSharings, and the add, remove and lookup helpers here call
 * that getter rather than the field.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.dao.CloseableIterator;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;

import java.io.IOException;

public abstract class AbstractSharingModel extends AbstractCoreDataModel
        implements
            SharingModel {

    public static final String        SHARINGTYPE_FIELD_NAME = "ZSHARINGTYPE";
    public static final String        SHARING_FK_FIELD_NAME  = "ZSHARING";

    private static ILogger            logger                 = ILPLogManager.getLogger(AbstractSharingModel.class);

    @DatabaseField(columnName = AbstractSharingModel.SHARINGTYPE_FIELD_NAME, canBeNull = true, index = true)
    protected Integer                 sharingType;
    /**
     * ORMLite fills this with the rows whose foreign key points at this entity, sorted ascending
     * by ZCREATIONDATE. The first match in sharingInTransaction is therefore the earliest by that
     * column.
     */
    @ForeignCollectionField(orderColumnName = "ZCREATIONDATE")
    protected ForeignCollection<ILPSharing> sharings;

    @Override
    public Integer getSharingType() {
        return this.sharingType;
    }

    @Override
    public void setSharingType(final Integer sharingType) {
        this.sharingType = sharingType;
    }

    @Override
    public SharingType getSharingTypeEnum() {
        if (sharingType != null) {
            return SharingType.get(this.sharingType);
        }
        return SharingType.SHARING_TYPE_NONE;
    }

    /**
     * type must not be null, because getCode is called on it directly.
     */
    @Override
    public void setSharingTypeEnum(final SharingType type) {
        this.sharingType = type.getCode();
    }

    @Override
    public abstract ForeignCollection<ILPSharing> getSharings();

    @Override
    public void setSharings(final ForeignCollection<ILPSharing> sharings) {
        this.sharings = sharings;
    }

    /**
     * With an ORMLite foreign collection, add and remove also insert or delete the row in the
     * database, not only in memory.
     */
    @Override
    public void addSharingsObject(final ILPSharing value) {
        getSharings().add(value);
    }

    @Override
    public void removeSharingsObject(final ILPSharing value) {
        getSharings().remove(value);
    }

    /**
     * Returns the first sharing of this model that is part of the given
     * transaction, or null if there is none.
     */
    @Override
    public ILPSharing sharingInTransaction(final ILPSharingTransaction transaction) {
        ILPSharing sharing;
        // try-with-resources closes the database cursor even on the early return. The IOException
        // caught below is the one close may throw; it is logged and the result becomes null, even
        // if a match had already been found.
        try (CloseableIterator<ILPSharing> iter = getSharings().closeableIterator()) {
            while (iter.hasNext()) {
                sharing = iter.next();
                if (transaction.getSharings().contains(sharing)) {
                    return sharing;
                }
            }
        } catch (final IOException e) {
            logger.error("Could not iterate over sharings:", e);
        }
        return null;
    }

    @Override
    public boolean isReceived() {
        return getSharingTypeEnum() == SharingType.SHARING_TYPE_RECEIVED;
    }

    @Override
    public boolean isSent() {
        return getSharingTypeEnum() == SharingType.SHARING_TYPE_SENT;
    }

}
