/*
 * Links an ILPUser to an identity provider together with the external ID and optional login name
 * used there, stored in table ZILPACCOUNT through ORMLite. Reading an account also loads its user
 * and provider, nesting such loads up to three levels.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import org.apache.commons.lang3.StringUtils;

/**
 * ILPAccount: information about the identity provider and the external ID used there
 */
@DatabaseTable(tableName = "ZILPACCOUNT")
public class ILPAccount extends AbstractCoreDataModel {

	private static ILogger logger = ILPLogManager.getLogger(ILPAccount.class);
	
	public static final String USER_FK_FIELD_NAME = "ZUSER";
	public static final String IDENTITY_PROVIDER_FK_FIELD_NAME = "ZIDENTITYPROVIDER";
	public static final String EXTERNAL_ID_FIELD_NAME = "ZEXTERNALID";
	public static final String LOGIN_NAME_FIELD_NAME = "ZLOGINNAME";

	/**
	 * foreignAutoRefresh fills the referenced user when the account is read, following further
	 * foreign references at most three levels deep.
	 */
	@DatabaseField(columnName = USER_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPUser user;

	@DatabaseField(columnName = IDENTITY_PROVIDER_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 3)
	private ILPIdentityProvider identityProvider;

	/**
	 * Non-null column, so an account cannot be stored before its external ID is set.
	 */
	@DatabaseField(columnName = EXTERNAL_ID_FIELD_NAME, canBeNull = false)
	private String externalId;
	
	@DatabaseField(columnName = LOGIN_NAME_FIELD_NAME)
	private String loginName;

	public ILPUser getUser() {
		return user;
	}

	public void setUser(ILPUser user) {
		this.user = user;
	}

	public String getExternalId() {
		return externalId;
	}

	public void setExternalId(String externalId) {
		this.externalId = externalId;
	}

	public String getLoginName() {
		return loginName;
	}
	
	/**
	 * Prefers the login name unless it is null, empty or whitespace only; for example a login name
	 * of "  " falls back to the external ID.
	 */
	public String getLoginNameOrExternalId() {
		if (StringUtils.isNotBlank(getLoginName())) {
			return getLoginName();
		} else {
			return getExternalId();
		}
	}

	public void setLoginName(String loginName) {
		this.loginName = loginName;
	}

	public ILPIdentityProvider getIdentityProvider() {
		return identityProvider;
	}

	public void setIdentityProvider(ILPIdentityProvider provider) {
		this.identityProvider = provider;
	}

}
