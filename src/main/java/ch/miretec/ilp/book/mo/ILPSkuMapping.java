/*
 * Stores a mapping from an e-product and an order system to an external SKU string, with an
 * optional integer target type and a URL. Both foreign objects are auto-refreshed up to three
 * levels deep when a row is read. The target type is kept as a raw code: getTarget and setTarget
 * work with the Integer, while getTargetType and setTargetType convert it to and from
 * ILPBaseTypes.TargetType.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseTypes;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@SuppressWarnings("serial")
@DatabaseTable(tableName = "ZILPSKUMAPPING")
public class ILPSkuMapping extends AbstractCoreDataModel {

    public final static String EPRODUCT_FK_FIELD_NAME = "ZEPRODUCT";
    public final static String EXTERNAL_SKU_FIELD_NAME = "ZEXTERNALSKU";
    public final static String ORDER_SYSTEM_FK_FIELD_NAME = "ZORDERSYSTEM";
    public final static String TARGET_TYPE_FK_FIELD_NAME = "ZTARGETTYPE";
    public final static String URL_FK_FIELD_NAME = "ZURL";

    private final static ILogger logger = ILPLogManager.getLogger(ILPSkuMapping.class);

    /**
     * Because of canBeNull = false, a mapping can only be written with a product set, and the
     * order system below has the same rule.
     */
    @DatabaseField(columnName = EPRODUCT_FK_FIELD_NAME, foreign = true, foreignAutoRefresh=true,
        index = true, canBeNull = false, maxForeignAutoRefreshLevel=3)
    private ILPEProduct eProduct;
    
    @DatabaseField(columnName = EXTERNAL_SKU_FIELD_NAME, index = true, canBeNull = false)
    private String externalSku;
    
    @DatabaseField(columnName = ORDER_SYSTEM_FK_FIELD_NAME, foreign = true, foreignAutoRefresh=true,
        index = true, canBeNull = false, maxForeignAutoRefreshLevel=3)
    private ILPOrderSystem orderSystem;

    @DatabaseField(columnName = TARGET_TYPE_FK_FIELD_NAME, index = true, canBeNull = true)
    private Integer targetType;

    @DatabaseField(columnName = URL_FK_FIELD_NAME, canBeNull = true)
    private String url;

    public ILPEProduct getEProduct() {
        return eProduct;
    }

    public void setEProduct(ILPEProduct eProduct) {
        this.eProduct = eProduct;
    }

    public String getExternalSku() {
        return externalSku;
    }

    public void setExternalSku(String externalSku) {
        this.externalSku = externalSku;
    }

    public ILPOrderSystem getOrderSystem() {
        return orderSystem;
    }

    public void setOrderSystem(ILPOrderSystem orderSystem) {
        this.orderSystem = orderSystem;
    }

    public Integer getTarget() {
        return targetType;
    }

    public void setTarget(Integer targetType) {
        this.targetType = targetType;
    }

    /**
     * Needs a stored code, because a null targetType throws NullPointerException when it is
     * unboxed. Otherwise the result is whatever TargetType.get returns for the code.
     */
    public ILPBaseTypes.TargetType getTargetType() {
        return ILPBaseTypes.TargetType.get(targetType.intValue());
    }

    public void setTargetType(ILPBaseTypes.TargetType targetType) {
        // Only the code is stored, so passing null throws NullPointerException.
        this.targetType = targetType.getCode();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }
    
}
