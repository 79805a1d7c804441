/*
 * Persists an identity provider: its required identifier, an optional name, two image file names
 * and an auto-refreshed link to an image zip descriptor. The accounts that point to it are exposed
 * as an ORMLite foreign collection, which is created lazily when none was injected. Its order
 * systems are reached through ILPIdentityProvider_OrderSystem join rows. New links are written
 * through the join DAO, and reads go through the course manager.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.List;

@DatabaseTable(tableName = "ZILPIDENTITYPROVIDER")
public class ILPIdentityProvider extends AbstractCoreDataModel
{
	public static final String IDENTITY_PROVIDER_IDENTIFIER_FIELD_NAME = "ZILPIDENTITYPROVIDERIDENTIFIER";

	public static final String NAME_FIELD_NAME = "ZNAME";

	public static final String IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME = "ZIMAGEZIPDESCRIPTOR";

	public static final String IMAGES_ZIP_FILE_NAME_ON_FIELD_NAME = "ZIMAGESZIPFILENAMEON";

	public static final String IMAGES_ZIP_FILE_NAME_OFF_FIELD_NAME = "ZIMAGESZIPFILENAMEOFF";

	private static ILogger logger = ILPLogManager.getLogger(ILPIdentityProvider.class);

	/**
	 * Declared non-null, so a provider without an identifier fails when it is inserted.
	 */
	@DatabaseField(canBeNull = false, columnName = IDENTITY_PROVIDER_IDENTIFIER_FIELD_NAME)
	private String identityProviderIdentifier;

	@DatabaseField(canBeNull = true, columnName = NAME_FIELD_NAME)
	private String name;

	/**
	 * Refreshed automatically up to three levels deep when a provider is loaded; the getter still
	 * refreshes it again explicitly.
	 */
	@DatabaseField(columnName = IMAGE_ZIP_DESCRIPTOR_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true,
			maxForeignAutoRefreshLevel = 3)
	private ILPImageZipDescriptor imageZipDescriptor;

	@DatabaseField(canBeNull = true, columnName = IMAGES_ZIP_FILE_NAME_ON_FIELD_NAME)
	private String imageFileNameOn;

	@DatabaseField(canBeNull = true, columnName = IMAGES_ZIP_FILE_NAME_OFF_FIELD_NAME)
	private String imageFileNameOff;

	/**
	 * ORMLite fills this when it loads a provider from the database; for a provider built in code
	 * it stays null until getAccounts runs.
	 */
	@ForeignCollectionField
	private ForeignCollection<ILPAccount> accounts;

	public String getIdentityProviderIdentifier()
	{
		return identityProviderIdentifier;
	}

	public void setIdentityProviderIdentifier(final String identityProviderIdentifier)
	{
		this.identityProviderIdentifier = identityProviderIdentifier;
	}

	public String getName()
	{
		return name;
	}

	public void setName(final String name)
	{
		this.name = name;
	}

	/**
	 * When no collection exists yet, asks the DAO to inject an empty one into the field named
	 * "accounts" and then loads it. If that fails, the error is logged, an internal-error notice
	 * is shown, and whatever the field holds is returned, which may still be null.
	 */
	public ForeignCollection<ILPAccount> getAccounts()
	{
		if (this.accounts == null) {
			try {
				ILPPersistenceManager.instance().getIdentityProviderDao().assignEmptyForeignCollection(this, "accounts");
				this.accounts.refreshCollection();
			}
			catch (SQLException e) {
				logger.error("Could not create empty foreign collection for identityProvider.accounts", e);
				ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
			}
		}
		return this.accounts;
	}

	public void setAccounts(ForeignCollection<ILPAccount> accounts)
	{
		this.accounts = accounts;
	}

	public String getImageFileNameOn()
	{
		return imageFileNameOn;
	}

	public void setImageFileNameOn(String imageFileNameOn)
	{
		this.imageFileNameOn = imageFileNameOn;
	}

	public String getImageFileNameOff()
	{
		return imageFileNameOff;
	}

	public void setImageFileNameOff(String imageFileNameOff)
	{
		this.imageFileNameOff = imageFileNameOff;
	}

	/**
	 * Refreshes the descriptor before returning it, so its version and path fields reflect the
	 * stored row.
	 */
	public ILPImageZipDescriptor getImageZipDescriptor()
	{
		ILPPersistenceManager.instance().refreshImageDescriptor(imageZipDescriptor);
		return imageZipDescriptor;
	}

	public void setImageZipDescriptor(ILPImageZipDescriptor imageZipDescriptor)
	{
		this.imageZipDescriptor = imageZipDescriptor;
	}

	/**
	 * Inserts a join row at once, so the provider and order system should already have keys; an
	 * SQLException from the insert reaches the caller.
	 */
	public void addOrderSystemObject(ILPOrderSystem orderSystemObject) throws SQLException
	{
		ILPIdentityProvider_OrderSystem identityProvider_OrderSystem = new ILPIdentityProvider_OrderSystem(this, orderSystemObject);
		ILPPersistenceManager.instance().getIdentityProviderOrderSystemDao().create(identityProvider_OrderSystem);
	}

	/**
	 * Returns null, not an empty list, when the fetch throws anything, so callers must check for
	 * null.
	 */
	public List<ILPOrderSystem> getOrderSystems()
	{
		try {
			return ILPCourseManager.instance().fetchOrderSystemsByIdentityProvider(this);
		}
		catch (Exception e) {
			logger.error("Cold not fetch orderSystems of identityProvider: " + this, e);
		}
		return null;
	}
}
