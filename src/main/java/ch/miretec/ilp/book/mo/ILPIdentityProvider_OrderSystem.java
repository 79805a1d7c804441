/*
 * Maps one join row linking an identity provider to an order system through two indexed foreign
 * keys and a generated key. ILPIdentityProvider.addOrderSystemObject creates these rows. Each
 * getter refreshes its linked entity through the persistence manager before returning it, so the
 * caller gets a full object and not one that holds only a key.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

@DatabaseTable(tableName = ILPIdentityProvider_OrderSystem.TABLE_NAME)
public class ILPIdentityProvider_OrderSystem
{
	public static final String TABLE_NAME = "Z_IDENTITYPROVIDER_ORDERSYSTEM";

	public static final String PK_ID_FIELD_NAME = "Z_PK";

	public static final String IDENTITY_PROVIDER_FK_FIELD_NAME = "Z_IDENTITYPROVIDERFK";

	public static final String ORDER_SYSTEM_FK_FIELD_NAME = "Z_4ORDERSYSTEMS2";

	private static ILogger logger = ILPLogManager.getLogger(ILPIdentityProvider_OrderSystem.class);

	/**
	 * Assigned by the database on insert, so it stays null until the row exists.
	 */
	@DatabaseField(generatedId = true, index = true, columnName = PK_ID_FIELD_NAME)
	private Integer pk;

	@DatabaseField(foreign = true, index = true, columnName = IDENTITY_PROVIDER_FK_FIELD_NAME)
	private ILPIdentityProvider identityProvider;

	@DatabaseField(foreign = true, index = true, columnName = ORDER_SYSTEM_FK_FIELD_NAME)
	private ILPOrderSystem orderSystem;

	/**
	 * ORMLite builds rows read from this table through this constructor.
	 */
	public ILPIdentityProvider_OrderSystem()
	{

	}

	public ILPIdentityProvider_OrderSystem(ILPIdentityProvider identityProvider, ILPOrderSystem orderSystem)
	{
		this.identityProvider = identityProvider;
		this.orderSystem = orderSystem;
	}

	/**
	 * Reloads the provider on every call, which costs one read per access.
	 */
	public ILPIdentityProvider getIdentityProvider()
	{
		ILPPersistenceManager.instance().refreshIdentityProvider(this.identityProvider);
		return identityProvider;
	}

	public void setIdentityProvider(ILPIdentityProvider identityProvider)
	{
		this.identityProvider = identityProvider;
	}

	/**
	 * Reloads the order system on every call, in the same way as getIdentityProvider.
	 */
	public ILPOrderSystem getOrderSystem()
	{
		ILPPersistenceManager.instance().refreshOrderSystem(this.orderSystem);
		return orderSystem;
	}

	public void setOrderSystem(ILPOrderSystem orderSystem)
	{
		this.orderSystem = orderSystem;
	}
}
