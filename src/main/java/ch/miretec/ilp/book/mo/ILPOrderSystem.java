/*
 * Maps one order system row: its identifier, name, flags, image zip file names and a link to an
 * image zip descriptor, plus the SKU mappings that reference it as an ORMLite foreign collection.
 * When still null, the SKU mapping collection and the image zip descriptor are created on first
 * access through ILPPersistenceManager's DAOs. Identity providers are not held in a field; each
 * call fetches them from ILPCourseManager.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "ZILPORDERSYSTEM")
public class ILPOrderSystem extends AbstractCoreDataModel {

	public static final String IMAGES_ZIP_FILE_NAME_OFF_FIELD_NAME = "ZIMAGESZIPFILENAMEOFF",
			 				   IMAGES_ZIP_FILE_NAME_ON_FIELD_NAME = "ZIMAGESZIPFILENAMEON",
			 				   IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME = "ZIMAGEZIPDESCRIPTOR",
			 				   MANAGE_COUPONS_FIELD_NAME = "ZMANAGECOUPONS",
			 				   ORDER_SYSTEM_IDENTIFIER_FIELD_NAME = "ZORDERSYSTEMIDENTIFIER",
			 				   NAME_FIELD_NAME = "ZNAME",
			 				   LOCAL_FIELD_NAME = "ZLOCAL";
	private static ILogger logger = ILPLogManager.getLogger( ILPOrderSystem.class );
	/**
	 * Indexed and required, so every stored order system must have an identifier before it is
	 * created.
	 */
	@DatabaseField( columnName = ORDER_SYSTEM_IDENTIFIER_FIELD_NAME, index = true, canBeNull = false )
	private String orderSystemIdentifier;
	@DatabaseField( columnName = NAME_FIELD_NAME )
	private String name;
	/**
	 * Filled by ORMLite from ILPSkuMapping rows whose foreign key points here; it stays null on
	 * objects built in code until getSkuMappings assigns one.
	 */
	@ForeignCollectionField
	private ForeignCollection<ILPSkuMapping> skuMappings;
	@DatabaseField( columnName = LOCAL_FIELD_NAME )
	private Boolean local;

	@DatabaseField( columnName = IMAGES_ZIP_FILE_NAME_OFF_FIELD_NAME )
	private String imageFileNameOff;

	@DatabaseField( columnName = IMAGES_ZIP_FILE_NAME_ON_FIELD_NAME )
	private String imageFileNameOn;

	/**
	 * Auto-refreshed on load, so reading an order system also loads its descriptor, following at
	 * most three foreign levels.
	 */
	@DatabaseField( columnName = IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3 )
	private ILPImageZipDescriptor imageZipDescriptor;

	@DatabaseField( columnName = MANAGE_COUPONS_FIELD_NAME )
	private boolean manageCoupons;

	public String getOrderSystemIdentifier() {
		return this.orderSystemIdentifier;
	}

	public void setOrderSystemIdentifier( final String orderSystemIdentifier ) {
		this.orderSystemIdentifier = orderSystemIdentifier;
	}

	public String getName() {
		return this.name;
	}

	public void setName( final String name ) {
		this.name = name;
	}

	/**
	 * Lazily attaches an empty DAO-backed collection so callers can add mappings to an object that
	 * was not loaded with one. If the DAO call fails, the error is logged, an internal-error
	 * notice is shown and null may be returned.
	 */
	public ForeignCollection<ILPSkuMapping> getSkuMappings() {
		if( this.skuMappings == null ) {
			try {
				ILPPersistenceManager.instance().getOrderSystemDao().assignEmptyForeignCollection( this, "skuMappings" );
				// assignEmptyForeignCollection sets the skuMappings field by its name, so the name
				// passed above must match the field.
				this.skuMappings.refreshCollection();
			}
			catch( final SQLException e ) {
				logger.error( "Could not create empty foreign collection for orderSystem.skuMappings", e );
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode( "message.internalError" );
			}
		}
		return this.skuMappings;
	}

	public void setSkuMappings( final ForeignCollection<ILPSkuMapping> skuMappings ) {
		this.skuMappings = skuMappings;
	}

	/**
	 * Queries on every call and returns null, not an empty list, when the fetch fails.
	 */
	public List<ILPIdentityProvider> getIdentityProviders() {
		try {
			return ILPCourseManager.instance().fetchIdentityProvidersOfOrderSystem( this );
		}
		catch( final PersistenceException e ) {
			logger.error( "Could not fetch identitProvider of orderSystem: " + this, e );
		}
		return null;
	}

	public boolean isManageCoupons() {
		return this.manageCoupons;
	}

	public void setManageCoupons( final boolean manageCoupons ) {
		this.manageCoupons = manageCoupons;
	}

	/**
	 * Creates and links a descriptor on first access, so callers always get one while the database
	 * is reachable.
	 */
	public ILPImageZipDescriptor getImageZipDescriptor() {
		if( this.imageZipDescriptor == null ) {
			try {
				final ILPImageZipDescriptor descriptor = new ILPImageZipDescriptor();
				// The descriptor row is created first so it exists in the database before this
				// object refers to it.
				ILPPersistenceManager.instance().getImageZipDescriptorDao().create( descriptor );
				this.imageZipDescriptor = descriptor;
				// Only an order system that already has a row is updated to store the new foreign
				// key. An unsaved one writes the key when it is created later. If create throws,
				// the field stays null; if only update throws, the link exists in memory but not
				// in the row.
				if( !this.notInDatabase() ) {
					ILPPersistenceManager.instance().getOrderSystemDao().update( this );
				}
			}
			catch( final SQLException e ) {
				logger.error( "Could not create imageZipDiscriptor of orderSystem: " + this, e );
			}
		}
		return this.imageZipDescriptor;
	}

	public void setImageZipDescriptor( final ILPImageZipDescriptor imageZipDescriptor ) {
		this.imageZipDescriptor = imageZipDescriptor;
	}

	public String getImageFileNameOn() {
		return this.imageFileNameOn;
	}

	public void setImageFileNameOn( final String imageFileNameOn ) {
		this.imageFileNameOn = imageFileNameOn;
	}

	public String getImageFileNameOff() {
		return this.imageFileNameOff;
	}

	public void setImageFileNameOff( final String imageFileNameOff ) {
		this.imageFileNameOff = imageFileNameOff;
	}

	public Boolean getLocal() {
		return this.local;
	}

	public void setLocal( final Boolean local ) {
		this.local = local;
	}

	@Override
	public String toString() {
		return "ILPOrderSystem [orderSystemIdentifier=" + this.orderSystemIdentifier + ", name=" + this.name + "]";
	}
}
