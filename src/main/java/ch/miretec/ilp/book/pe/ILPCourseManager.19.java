package ch.miretec.ilp.book.pe;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPAbstractProduct;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPAssetTypeDefinition;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPExerciseTypeDefinition;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPPermissionDefinition;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPPermissionTypeDefinition;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPSharingTransaction;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.mo.ILPTopicTypeDefinition;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.stmt.ColumnArg;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Query helpers over the ORMLite DAOs for mandant configs, type and permission definitions,
 * licenses and course content products. Methods that catch Exception log the failure and return
 * null rather than an empty list, so callers must check for null.
 */
public class ILPCourseManager {

	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

	/**
	 * This is bound to the persistence manager singleton when the instance is created.
	 */
	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

	public List<ILPMandantConfig> fetchAllUnsynchronizedMandantConfigsByMandant(ILPMandant mandant) {
		try {
			// Both the null check and the column comparison are needed: in SQL, ZCURRENTVERSION <>
			// ZLATESTVERSION is never true when ZCURRENTVERSION is NULL, so configs that were
			// never synced would otherwise be missed. ColumnArg compares the two columns of the
			// same row, not the column against a string.
			Where<ILPMandantConfig, Integer> where = persistenceManager.getMandantConfigDao().queryBuilder().where();
			where.isNull("ZCURRENTVERSION")
					.or()
					.ne("ZCURRENTVERSION", new ColumnArg("ZLATESTVERSION"))
					.and()
					.eq("ZMANDANT", mandant.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch all unsynchronized mandantConfigs.", e);
			return null;
		}
	}

	private QueryBuilder<ILPMandantConfig, Integer> getMandantConfigQueryBuilderForMandantId(String mandantIdentifier) throws PersistenceException {
		QueryBuilder<ILPMandantConfig, Integer> builder = persistenceManager.getMandantConfigDao().queryBuilder();
		// Selecting only Z_PK lets the returned builder be used as an in() subquery. The mandant
		// part is itself a subquery on ZMANDANTIDENTIFIER, so the mandant is resolved by
		// identifier inside the database.
		builder.selectColumns("Z_PK");
		QueryBuilder<ILPMandant, Integer> mandantBuilder = persistenceManager.getMandantDao().queryBuilder();
		try {
			mandantBuilder.selectColumns("Z_PK");
			mandantBuilder.where().eq("ZMANDANTIDENTIFIER", mandantIdentifier);
			builder.where().in("ZMANDANT", mandantBuilder);
		} catch (SQLException e) {
			logger.error("Could not query for mandantId: " + mandantIdentifier, e);
			// SQLException is wrapped so callers deal only with PersistenceException.
			throw new PersistenceException(e);
		}
		return builder;
	}

	public ILPAssetTypeDefinition fetchAssetTypeDefinitonByIdentifier(String identifier) {
		try {
			Where<ILPAssetTypeDefinition, Integer> where = persistenceManager.getAssetTypeDefinitionDao().queryBuilder().where();
			where.eq("ZASSETTYPEDEFINITIONIDENTIFIER", identifier);
			// If several rows share the identifier, a single one is picked by
			// firstObjectWithWarning.
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch assetTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public ILPExerciseTypeDefinition fetchExerciseTypeDefinitonByIdentifier(String identifier) {
		try {
			Where<ILPExerciseTypeDefinition, Integer> where = persistenceManager.getExerciseTypeDefinitionDao().queryBuilder().where();
			where.eq("ZEXERCISETYPEDEFINITIONIDENTIFIER", identifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch exerciseTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public ILPTopicTypeDefinition fetchTopicTypeDefinitonByIdentifier(String identifier) {
		try {
			Where<ILPTopicTypeDefinition, Integer> where = persistenceManager.getTopicTypeDefinitionDao().queryBuilder().where();
			where.eq("ZTOPICTYPEDEFINITIONIDENTIFIER", identifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch topicTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public ILPPermissionTypeDefinition fetchPermissionTypeDefinitonByIdentifier(String identifier) {
		try {
			Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
			where.eq("ZPERMISSIONTYPEDEFINITIONIDENTIFIER", identifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public ILPPermissionTypeDefinition fetchPermissionTypeDefinitonByScopeType_permissionKey(ILPPermissionTypeDefinition.ScopeType type, String permissionKey) {
		try {
			Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
			where.eq("ZPERMISSIONKEY", permissionKey).and().eq("ZSCOPETYPE", type.getCode());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionTypeDefinition by permissionKey: " + permissionKey + ", and scopeType: " + type, e);
			return null;
		}
	}

	public ILPPermissionTypeDefinition fetchPermissionTypeDefinitonByIdentifier_scopeType(String identifier, ILPPermissionTypeDefinition.ScopeType type) {
		try {
			Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
			where.eq("ZPERMISSIONTYPEDEFINITIONIDENTIFIER", identifier).and().eq("ZSCOPETYPE", type.getCode());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionTypeDefinition by identifier: " + identifier, e);
			return null;
		}
	}

	public List<ILPPermissionDefinition> fetchPermissionDefinitionsByPermissionKey_permissionKind_scopeType_scopeValue(String permissionKey, ILPPermissionTypeDefinition.PermissionKind kind, ILPPermissionTypeDefinition.ScopeType scopeType, String scopeValue) {
		try {
			Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
			where.eq("ZPERMISSIONKEY", permissionKey).and().eq("ZKIND", kind.getCode());
			// A null or UNDEFINED scope type leaves the scope type unfiltered, so definitions of
			// every scope type with this key and kind match.
			if (scopeType != null && !scopeType.equals(ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_UNDEFINED)) {
				where.and().eq("ZSCOPETYPE", scopeType.getCode());
			}
			Where<ILPPermissionDefinition, Integer> definitionWhere = persistenceManager.getPermissionDefinitionDao().queryBuilder().where();
			// The type definitions are loaded first and their rows passed to in(), which makes two
			// round trips rather than one nested query.
			definitionWhere.in("ZPERMISSIONTYPEDEFINITION", where.query());
			// A null scopeType passes this check, so scopeValue still filters. Only GLOBAL scope
			// or a null scopeValue skips the scope value condition.
			if (scopeType != ILPPermissionTypeDefinition.ScopeType.PERMISSION_SCOPE_GLOBAL && scopeValue != null) {
				definitionWhere.and().eq("ZPERMISSIONSCOPEVALUE", scopeValue);
			}
			return definitionWhere.query();
		} catch (Exception e) {
			logger.error("Could not fetch permission definitions by permissionKey: " + permissionKey + " permission kind: " + kind + " scopeType: " + scopeType + " and scope value: " + scopeValue, e);
			return null;
		}
	}

	public List<ILPPermissionDefinition> fetchPermissionDefinitionsOfPermissionProductByPermissionKey(ILPPermissionProduct product, String permissionKey) throws SQLException {
		// Unlike most fetch methods here, this and the following methods let SQLException
		// propagate instead of logging it and returning null.
		Where<ILPPermissionDefinition, Integer> where = persistenceManager.getPermissionDefinitionDao().queryBuilder().where();
		where.eq("ZPERMISSIONPRODUCT", product.getPk());
		List<ILPPermissionDefinition> list = where.query();

		// A null permissionKey returns every definition of the product unfiltered. The key match
		// is done in memory with a case-sensitive equals after the query, and removal goes through
		// the iterator so the list can be changed while it is walked.
		if (permissionKey != null && list != null) {
			Iterator<ILPPermissionDefinition> iterator = list.iterator();
			while (iterator.hasNext()) {
				if (!iterator.next().getPermissionTypeDefinition().getPermissionKey().equals(permissionKey)) {
					iterator.remove();
				}
			}
		}

		return list;
	}

	public ILPPermissionDefinition fetchPermissionDefinitionsOfPermissionProductByScopeValue_typeDefinition_value(ILPPermissionProduct product, String scopeValue, ILPPermissionTypeDefinition definition, String value) throws SQLException {
		Where<ILPPermissionDefinition, Integer> where = persistenceManager.getPermissionDefinitionDao().queryBuilder().where();
		where
				.eq("ZPERMISSIONPRODUCT", product.getPk())
				.and()
				.eq("ZPERMISSIONSCOPEVALUE", scopeValue)
				.and()
				.in("ZPERMISSIONTYPEDEFINITION", Integer.valueOf(definition.getPk()));

		// A blank or null value adds no ZPERMISSIONVALUE condition, so any permission value
		// matches.
		if (StringHelper.isNotBlank(value)) {
			where.and().eq("ZPERMISSIONVALUE", value);
		}
		return firstObjectWithWarning(where.query());
	}

	public List<ILPPermissionDefinition> fetchPermissionDefinitionsOfTransaction(ILPSharingTransaction transaction) throws SQLException {
		QueryBuilder<ILPSharing, Integer> builder = persistenceManager.getSharingDao().queryBuilder();
		// Only the ZPERMISSIONDEFINITION column is selected, so this builder works as the subquery
		// for the Z_PK match below. The whole lookup is one database query.
		builder.selectColumns("ZPERMISSIONDEFINITION").where().eq("ZSHARINGTRANSACTION", transaction.getPk());
		return persistenceManager.getPermissionDefinitionDao().queryBuilder().where().in("Z_PK", builder).query();
	}

	/**
	 * This matches fetchPermissionTypeDefinitonByIdentifier_scopeType, but SQLException propagates
	 * instead of null being returned.
	 */
	public ILPPermissionTypeDefinition fetchPermissionTypeDefinition(String identifier, ILPPermissionTypeDefinition.ScopeType scopeType) throws SQLException {
		Where<ILPPermissionTypeDefinition, Integer> where = persistenceManager.getPermissionTypeDefinitionDao().queryBuilder().where();
		where.eq("ZPERMISSIONTYPEDEFINITIONIDENTIFIER", identifier).and().eq("ZSCOPETYPE", scopeType.getCode());
		return firstObjectWithWarning(where.query());
	}

	public boolean deletePermissionDefinitonAndItsSharings(ILPPermissionDefinition definition) throws SQLException {
		// Sharings are deleted before the definition, so no sharing row is left pointing at a
		// removed definition. This goes through ILPPersistenceManager.instance() rather than the
		// persistenceManager field. The method returns true on every path that gets past the
		// deletes; failures surface only as SQLException.
		ForeignCollection<ILPSharing> sharings = definition.getSharings();
		ILPPersistenceManager.instance().getSharingDao().delete(sharings);
		ILPPersistenceManager.instance().getPermissionDefinitionDao().delete(definition);
		logger.info("Successfully deleted orphaned permissionDefinition with " + definition);
		return true;
	}

	public ILPLicense fetchLicenseByLicenseCode(String licenseCode) {
		try {
			Where<ILPLicense, Integer> where = persistenceManager.getLicenseDao().queryBuilder().where();
			where.eq("ZLICENSECODE", licenseCode);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch license by licensecode: " + StringHelper.obfuscate_afterLength(licenseCode, 5));
			return null;
		}
	}

	public ILPLicense fetchOrCreateLicenseByLicenseCode(String licenseCode) {
		ILPLicense license = fetchLicenseByLicenseCode(licenseCode);
		if (license != null) return license;
		else {
			// The new license is only built in memory, not saved. The caller must persist it.
			// Because the lookup also returns null when the query throws, a database error leads
			// here as well, just like a missing license.
			ILPLicense newLicense = new ILPLicense();
			newLicense.setLicenseCode(licenseCode);
			return newLicense;
		}
	}

	public List<ILPIssueProduct> fetchAllIssueProductsOfCourseProduct(ILPCourseProduct product) {
		try {
			Where<ILPIssueProduct, Integer> where = persistenceManager.getIssueProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch issueProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPIssueProduct> fetchAllUnloadedIssueProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllIssueProductsOfCourseProductContentState(product, getContentStateListNotLoaded());
	}

	public List<ILPIssueProduct> fetchAllLoadedOrPartiallyLoadedIssueProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllIssueProductsOfCourseProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	private List<ILPIssueProduct> fetchAllIssueProductsOfCourseProductContentState(ILPCourseProduct product, List<Integer> contentStates) {
		try {
			Where<ILPIssueProduct, Integer> where = persistenceManager.getIssueProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch issueProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPExerciseProduct> fetchAllExerciseProductsOfCourseProduct(ILPCourseProduct product) {
		try {
			Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exerciseProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPExerciseProduct> fetchAllUnloadedExerciseProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllExerciseProductsOfCourseProductContentState(product, getContentStateListNotLoaded());
	}

	public List<ILPExerciseProduct> fetchAllLoadedOrPartiallyExerciseProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllExerciseProductsOfCourseProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	private List<ILPExerciseProduct> fetchAllExerciseProductsOfCourseProductContentState(ILPCourseProduct product, List<Integer> contentStates) {
		try {
			Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exerciseProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPAssetProduct> fetchAllUnloadedAssetProductsOfCourseProduct(ILPCourseProduct product) {
		return fetchAllUnloadedAssetProductsOfCourseProductContentState(product, getContentStateListNotLoaded());
	}

	public List<ILPAssetProduct> fetchAllLoadedOrPartiallyLoadedAssetProductsOfCourseProduct(ILPCourseProduct product) {
		// Despite its name, the helper filters by whatever states it is given, so this returns
		// fully or partially loaded asset products.
		return fetchAllUnloadedAssetProductsOfCourseProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	/**
	 * Rows must match both the course product and one of the given content states.
	 */
	private List<ILPAssetProduct> fetchAllUnloadedAssetProductsOfCourseProductContentState(ILPCourseProduct product, List<Integer> contentStates) {
		try {
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch assetProducts of courseProduct: " + product, e);
			return null;
		}
	}

	/**
	 * The product's pk is matched against ZISSUEPRODUCT, so the argument should be an issue
	 * product even though any ILPAbstractProduct is accepted.
	 */
	public List<ILPTopicProduct> fetchAllLoadedOrPartiallyLoadedTopicProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllTopicProductsOfIssueProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	public List<ILPTopicProduct> fetchAllUnloadedTopicProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllTopicProductsOfIssueProductContentState(product, getContentStateListNotLoaded());
	}

	private List<ILPTopicProduct> fetchAllTopicProductsOfIssueProductContentState(ILPAbstractProduct product, List<Integer> contentStates) {
		try {
			Where<ILPTopicProduct, Integer> where = persistenceManager.getTopicProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZISSUEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch topicProducts of issueProduct: " + product, e);
			return null;
		}
	}

	public List<ILPExerciseProduct> fetchAllUnloadedExerciseProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllExerciseProductsOfIssueProductContentState(product, getContentStateListNotLoaded());
	}

	public List<ILPExerciseProduct> fetchAllLoadedOrPartiallyLoadedExerciseProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllExerciseProductsOfIssueProductContentState(product, getContentStateListFullyOrPartiallyLoaded());
	}

	private List<ILPExerciseProduct> fetchAllExerciseProductsOfIssueProductContentState(ILPAbstractProduct product, List<Integer> contentStates) {
		try {
			Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZISSUEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exerciseProducts of issueProduct: " + product, e);
			return null;
		}
	}

	public List<ILPAssetProduct> fetchAllUnloadedAssetProductsOfIssueProduct(ILPAbstractProduct product) {
		return fetchAllAssetProductsOfIssueProductContentState(product, getContentStateListNotLoaded());
	}

	/**
	 * This list holds FULLY_LOADED only, so partially loaded assets are excluded here, unlike in
	 * the other "Loaded" fetches.
	 */
	public List<ILPAssetProduct> fetchAllLoadedAssetProductsOfIssueProduct(ILPAbstractProduct product) {
		List<Integer> contentStates = new ArrayList<>();
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		return fetchAllAssetProductsOfIssueProductContentState(product, contentStates);
	}

	private List<ILPAssetProduct> fetchAllAssetProductsOfIssueProductContentState(ILPAbstractProduct product, List<Integer> contentStates) {
		try {
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			QueryBuilder<ILPEProduct, Integer> eProductQueryBuilderByContentStates = getEProductQueryBuilderByContentStates(contentStates);
			where.eq("ZISSUEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductQueryBuilderByContentStates.query());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch assetProducts of issueProduct: " + product, e);
			return null;
		}
	}

	/**
	 * PARTIALLY_LOADED is in both this list and getContentStateListFullyOrPartiallyLoaded. So a
	 * partially loaded product is returned by the "Unloaded" fetches and also by the
	 * "LoadedOrPartiallyLoaded" fetches. UNDEFINED counts as not loaded.
	 */
	private List<Integer> getContentStateListNotLoaded() {
		List<Integer> contentStates = new ArrayList<>();
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED.getType());
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType());
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_UNDEFINED.getType());
		return contentStates;
	}

	private List<Integer> getContentStateListFullyLoaded() {
		List<Integer> contentStates = new ArrayList<>();
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		return contentStates;
	}

	private List<Integer> getContentStateListFullyOrPartiallyLoaded() {
		List<Integer> contentStates = new ArrayList<>();
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		contentStates.add(ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType());
		return contentStates;
	}

	public List<ILPAssetProduct> fetchAllAssetProductsOfCourseProduct(ILPCourseProduct product) {
		try {
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch assetProducts of courseProduct: " + product, e);
			return null;
		}
	}

	public List<ILPPermissionProduct> fetchAllPermissionProductsOfCourseProduct(ILPCourseProduct product) {
		try {
			Where<ILPPermissionProduct, Integer> where = persistenceManager.getPermissionProductDao().queryBuilder().where();
			where.eq("ZCOURSEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch permissionProducts of courseProduct: " + product, e);
			return null;
		}
	}
}
