package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.FileHelper;
import ch.miretec.ilp.book.co.ILPBookSettingsHelper;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPExercise_Resource;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPPermissionProduct;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.mo.ILPTopic_Resource;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Looks up and deletes book data through the ORMLite DAOs of the persistence manager. Fetch
 * methods log any exception and return null, so null can mean a failed query as well as no match.
 */
public class ILPCourseManager {

	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);
	private static ILPCourseManager instance = new ILPCourseManager();
	/**
	 * Taken once when this object is built. The synchronized blocks instead call
	 * ILPPersistenceManager.instance() each time.
	 */
	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();
	
	/**
	 * Two round trips. The inner query runs first, and its result list is passed to IN, so only
	 * issue-type e-products with this reference match.
	 */
	public ILPIssueProduct fetchIssueProductByIssueProductReference(String issueProductReference) {
		try {
			Where<ILPEProduct, Integer> eproductSubQuery = persistenceManager
					.getEProductDao().queryBuilder().where();
			eproductSubQuery
					.eq("ZPRODUCTTYPE",
							ILPEProduct.ProductType.PRODUCT_TYPE_ISSUE_PRODUCT
									.getType()).and().eq("ZPRODUCTREFERENCE",
							issueProductReference);
			Where<ILPIssueProduct, Integer> where = persistenceManager
					.getIssueProductDao().queryBuilder().where();
			where.in("ZEPRODUCT", eproductSubQuery.query());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch issueProduct by issueProductReference: "+issueProductReference);
		}
		return null;
	}

	public ILPTopicProduct fetchTopicProductByTopicReference(
			String topicProductReference) {
		try {
			Where<ILPTopicProduct, Integer> where = persistenceManager
					.getTopicProductDao().queryBuilder().where();
			where.eq("ZTOPICREFERENCE", topicProductReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch topicProduct by topicReference: "+topicProductReference);
		}
		return null;
	}

	/**
	 * Joins issue products to e-products through their foreign key and filters on the reference.
	 * Unlike the lookup by issue product reference, the product type is not checked. With no
	 * match, a new unsaved ILPIssueProduct without a reference is returned. On an exception the
	 * result is null, not a new object.
	 */
	public ILPIssueProduct fetchOrCreateIssueProductByProductReference(
			String productReference) {

		try {
			QueryBuilder<ILPIssueProduct, Integer> qBuilder = persistenceManager.getIssueProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPIssueProduct> list = qBuilder.join(eProdBuilder).query();

			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPIssueProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch issueProduct by productReference"+ productReference);
		}
		return null;
	}

	/**
	 * Same join and fallback as the issue variant: a new unsaved object when nothing matches, null
	 * on an exception.
	 */
	public ILPExerciseProduct fetchOrCreateExerciseProductByProductReference(
			String productReference) {
		try {
			QueryBuilder<ILPExerciseProduct, Integer> qBuilder = persistenceManager.getExerciseProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPExerciseProduct> list = qBuilder.join(eProdBuilder).query();
			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPExerciseProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch exerciseProduct by productReference"+ productReference);
		}
		return null;
	}

	/**
	 * Same join and fallback as the issue variant: a new unsaved object when nothing matches, null
	 * on an exception.
	 */
	public ILPAssetProduct fetchOrCreateAssetProductByProductReference(
			String productReference) {
		try {
			QueryBuilder<ILPAssetProduct, Integer> qBuilder = persistenceManager.getAssetProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPAssetProduct> list = qBuilder.join(eProdBuilder).query();

			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPAssetProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch assetProduct by productReference"+ productReference);
		}
		return null;
	}

	/**
	 * Same join and fallback as the issue variant: a new unsaved object when nothing matches, null
	 * on an exception.
	 */
	public ILPPermissionProduct fetchOrCreatePermissionProductByProductReference(
			String productReference) {
		try {
			QueryBuilder<ILPPermissionProduct, Integer> qBuilder = persistenceManager.getPermissionProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPPermissionProduct> list = qBuilder.join(eProdBuilder).query();
			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPPermissionProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch permissionProduct by productReference"+ productReference);
		}
		return null;
	}

	/**
	 * Same join and fallback as the issue variant: a new unsaved object when nothing matches, null
	 * on an exception.
	 */
	public ILPTopicProduct fetchorCreateTopicProductByProductReference(
			String productReference) {
		try {
			QueryBuilder<ILPTopicProduct, Integer> qBuilder = persistenceManager.getTopicProductDao().queryBuilder();
			QueryBuilder<ILPEProduct, Integer> eProdBuilder = persistenceManager.getEProductDao().queryBuilder();
			eProdBuilder.where().eq("ZPRODUCTREFERENCE", productReference);
			List<ILPTopicProduct> list = qBuilder.join(eProdBuilder).query();
			if (list != null && !list.isEmpty()) {
				return firstObjectWithWarning(list);
			} else {
				return new ILPTopicProduct();
			}
		} catch (Exception e) {
			logger.error("Could not fetch topicProduct by productReference"+ productReference);
		}
		return null;
	}

	public ILPAssetProduct fetchAssetProductByAssetReference(String assetReference) {
		try {
			Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
			where.eq("ZASSETREFERENCE", assetReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch topicProduct by assetReference: "+assetReference);
		}
		return null;
	}

	public ILPPermissionProduct fetchPermissionProductByPermissionProductReference(String permissionProductReference) {
		try {
			Where<ILPPermissionProduct, Integer> where = persistenceManager.getPermissionProductDao().queryBuilder().where();
			where.eq("ZPERMISSIONREFERENCE", permissionProductReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionProduct by permissionReference: "+permissionProductReference);
		}
		return null;
	}

	/**
	 * Two steps: first the e-product with this reference, then the permission product whose
	 * ZEPRODUCT holds its key. Any exception along the chain is logged and returns null.
	 */
	public ILPPermissionProduct fetchPermissionProductByPermissionReference(String permissionReference) {
		try {
			Where<ILPPermissionProduct, Integer> where = persistenceManager.getPermissionProductDao().queryBuilder().where();
			Where<ILPEProduct, Integer> ePWhere = persistenceManager
					.getEProductDao().queryBuilder()
					.where();
			ePWhere.eq("ZPRODUCTREFERENCE", permissionReference);
			where.eq("ZEPRODUCT", firstObjectWithWarning(ePWhere.query()).getPk());
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch permissionProduct by permissionReference: "+permissionReference);
		}
		return null;
	}

	/**
	 * Returns null when the product has no issue product or no issue, and also when a query fails.
	 */
	public ILPIssueDef fetchIssueByProductReference(String productReference) {
		try {
			Where<ILPEProduct, Integer> where = persistenceManager
					.getEProductDao().queryBuilder()
					.where();
			where.eq("ZPRODUCTREFERENCE", productReference);
			ILPEProduct pr = firstObjectWithWarning(where.query());
			if (pr.getIssueProduct() != null && pr.getIssueProduct().getIssue() != null) {
				return pr.getIssueProduct().getIssue();
			} else {
				return null;
			}
		} catch (Exception e) {
			logger.error("Could not fetch topicProduct by productReference: "+productReference);
		}
		return null;
	}

	/**
	 * A new definition is returned unsaved and without the file reference, unlike the asset
	 * variant.
	 */
	public ILPExerciseDefinition fetchOrCreateExerciseDefinitionByFileReference(
			String exerciseFileReference) {
		ILPExerciseDefinition def = fetchExerciseDefinitionByFileReference(exerciseFileReference);
		if (def == null) {
			return new ILPExerciseDefinition();
		} else {
			return def;
		}
	}

	public ILPExerciseDefinition fetchExerciseDefinitionByFileReference(
			String exerciseFileReference) {
		try {
			Where<ILPExerciseDefinition, Integer> where = persistenceManager
					.getExerciseDefinitionDao().queryBuilder().where();
			where.eq("ZFILEREFERENCE", exerciseFileReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch exerciseDefinition by fileReference: "+exerciseFileReference);
		}
		return null;
	}

	/**
	 * The new definition is not saved here. Only its file reference is filled in.
	 */
	public ILPAssetDefinition fetchOrCreateAssetDefinitionByFileReference(String assetFileReference) {
		ILPAssetDefinition def = fetchAssetDefinitionByFileReference(assetFileReference);
		if (def == null) {
			def = new ILPAssetDefinition();
			
			// remember the filereference on the new definition
			def.setFileReference(assetFileReference);
		}
		return def;
	}

	public ILPAssetDefinition fetchAssetDefinitionByFileReference(
			String assetFileReference) {
		try {
			Where<ILPAssetDefinition, Integer> where = persistenceManager
					.getAssetDefinitionDao().queryBuilder().where();
			where.eq("ZFILEREFERENCE", assetFileReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch assetDefinition by fileReference: "+assetFileReference);
		}
		return null;
	}

	/**
	 * A new definition is returned unsaved and without the file reference.
	 */
	public ILPTopicDefinition fetchOrCreateTopicDefinitionByFileReference(
			String topicFileReference) {
		ILPTopicDefinition def = fetchTopicDefinitionByFileReference(topicFileReference);
		if (def == null) {
			return new ILPTopicDefinition();
		} else {
			return def;
		}
	}

	public ILPTopicDefinition fetchTopicDefinitionByFileReference(
			String topicFileReference) {
		try {
			Where<ILPTopicDefinition, Integer> where = persistenceManager
					.getTopicDefinitionDao().queryBuilder().where();
			where.eq("ZFILEREFERENCE", topicFileReference);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch topicDefinition by fileReference: "+topicFileReference, e);
		}
		return null;
	}

	public ILPOrderSystem fetchOrderSystemByIdentifier(String orderSystemIdentifier) {
		try {
			Where<ILPOrderSystem, Integer> where = persistenceManager
					.getOrderSystemDao().queryBuilder().where();
			where.eq("ZORDERSYSTEMIDENTIFIER", orderSystemIdentifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch Order system by id: "+orderSystemIdentifier, e);
		}
		return null;
	}

	/**
	 * @return the local order system or null in case of error
	 */
	public ILPOrderSystem fetchLocalOrderSystem() {
		try {
			Where<ILPOrderSystem, Integer> where = persistenceManager
					.getOrderSystemDao().queryBuilder().where();
			where.eq("ZLOCAL", true);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch local order system. ", e);
		}
		return null;
	}

	/**
	 * Only e-products whose license is not null, sorted by title ascending. Returns null on error
	 * rather than an empty list.
	 */
	public List<ILPEProduct> fetchAllEProductsWithLicense() {
		try {
			QueryBuilder<ILPEProduct, Integer> builder = persistenceManager
					.getEProductDao().queryBuilder();
			builder.orderBy("ZTITLE", true);
			builder.where().isNotNull("ZLICENSE");
			return builder.query();
		} catch (Exception e) {
			logger.error("Could not fetch eProducts with License. ", e);
		}
		return null;
	}

	/**
	 * topicProduct must not be null, because its key selects the definitions. Returns an empty
	 * list when none match and null on error.
	 */
	public List<ILPTopicDefinition> fetchAllTopicDefinitionsOfTopicProduct(
			ILPTopicProduct topicProduct) {
		try {
			Where<ILPTopicDefinition, Integer> where = persistenceManager
					.getTopicDefinitionDao().queryBuilder().where();
			where.eq("ZTOPICPRODUCT", topicProduct.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch topicDefinitions of topicProduct: " +topicProduct, e);
		}
		return null;
	}

	/**
	 * product must not be null. Returns null on error.
	 */
	public List<ILPExerciseDefinition> fetchAllExerciseDefinitionsOfExerciseProduct(ILPExerciseProduct product) {
		try {
			Where<ILPExerciseDefinition, Integer> where = persistenceManager
					.getExerciseDefinitionDao().queryBuilder().where();
			where.eq("ZEXERCISEPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exerciseDefinitions of exerciseProduct: " +product, e);
		}
		return null;
	}

	private List<ILPAssetDefinition> fetchAllAssetDefinitionsOfAssetProduct(
    		ILPAssetProduct product) {
    	try {
			Where<ILPAssetDefinition, Integer> where = persistenceManager
					.getAssetDefinitionDao().queryBuilder().where();
			where.eq("ZASSETPRODUCT", product.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch assetDefinitions of assetProduct: " +product, e);
		}
		return null;
	}

	public List<ILPTopic> fetchAllTopicsOfTopicDefinition(
			final ILPTopicDefinition def) {
		try {
			Where<ILPTopic, Integer> where = persistenceManager.getTopicDao()
					.queryBuilder().where();
			where.eq("ZTOPICDEFINITION", def.getPk());
			List<ILPTopic> list = where.query();
			return list;
		} catch (Exception e) {
			logger.error("Could not fetch topics of topicDefinition: "+def, e);
		}
		return null;
	}

	public List<ILPExercise> fetchAllExercisesOfExerciseDefinition(
			final ILPExerciseDefinition def) {
		try {
			Where<ILPExercise, Integer> where = persistenceManager
					.getExerciseDao().queryBuilder().where();
			where.eq("ZTOPICDEFINITION", def.getPk());
			return where.query();
		} catch (Exception e) {
			logger.error("Could not fetch exercises of exerciseDefinition: "+def, e);
		}
		return null;
	}

	public List<ILPOrderSystem> fetchAllOrderSystems() {
		try {
			return persistenceManager.getOrderSystemDao().queryBuilder().query();
		} catch (Exception e) {
			logger.error("Could not fetch ordersystems. ", e);
		}
		return null;
	}

    /**
     * For the given topic product, and all it's topic definitions: delete all
     * related topics and resources, Only keep the definitions if keepDefinitions is set to true
     * @param topicProduct
     * @throws SQLException
     */
    public void uninstallTopicProduct(final ILPTopicProduct topicProduct, final boolean keepDefinitions) throws SQLException {
    	// Each definition is cleared in its own transaction, so an exception part way through
    	// leaves earlier definitions already cleared. A failed fetch returns null, and the loop
    	// then throws NullPointerException.
    	List<ILPTopicDefinition> topicDefinitions = fetchAllTopicDefinitionsOfTopicProduct(topicProduct);
    	for (ILPTopicDefinition topicDefinition : topicDefinitions) {
    		deleteDataOfTopicDefinition(topicDefinition, keepDefinitions);
    	}
    }

    /**
     * delete all topics and resources of given topicDefinition
     * 
     * keep the topicDefinition (marked as not loaded) if keepDefinitions is true, delete it otherwise
     * @param topicDefinition
     * @throws SQLException
     */
	public void deleteDataOfTopicDefinition(
			final ILPTopicDefinition topicDefinition, final boolean keepDefinitions) throws SQLException {
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			// Everything in the callable commits together, and rolls back only when an exception
			// leaves the callable. The exception is then rethrown as SQLException.
			TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					// Both helpers log and swallow their own errors, so a failed resource or topic
					// delete does not stop the definition update or delete below.
					deleteAllResourcesOfTopicDefinition(topicDefinition);
					deleteAllTopicsOfTopicDefinition(topicDefinition);

					// With keepDefinitions the definition row and its key stay, flagged as not
					// loaded. Otherwise the row is removed.
					if (keepDefinitions) {
						topicDefinition.setContentLoaded(false);
						persistenceManager.getTopicDefinitionDao().update(topicDefinition);
					} else {
						persistenceManager.getTopicDefinitionDao().delete(topicDefinition);
					}
					return null;
				}
			});
		}
	}

	private void deleteAllResourcesOfTopicDefinition(
			final ILPTopicDefinition def) {
		try {
			DeleteBuilder<ILPResource, Integer> builder = persistenceManager
					.getResourceDao().deleteBuilder();
			builder.where().eq("ZTOPICDEFINITION", def.getPk());
			builder.delete();
		} catch (Exception e) {
			logger.error("Could not delete resources of topicDefinition: "+def, e);
		}
	}

	private void deleteAllTopicsOfTopicDefinition(
			final ILPTopicDefinition def) {
		try {
			DeleteBuilder<ILPTopic, Integer> builder = persistenceManager
					.getTopicDao().deleteBuilder();
			builder.where().eq("ZTOPICDEFINITION", def.getPk());
			builder.delete();
		} catch (Exception e) {
			logger.error("Could not delete topics of topicDefinition: "+def, e);
		}
	}

	/**
     * For the given exercise product, and all it's exercise definitions: delete all
     * related exercises and resources. Only keep the definitions if keepDefinitions is set to true
     * @param exerciseProduct
     * @throws SQLException
     */
    public void uninstallExerciseProduct(ILPExerciseProduct exerciseProduct, boolean keepDefinitions) throws SQLException {
    	// Same per-definition transactions as for topic products. A null list from a failed fetch
    	// ends in NullPointerException here.
    	List<ILPExerciseDefinition> exerciseDefinitions = fetchAllExerciseDefinitionsOfExerciseProduct(exerciseProduct);
    	for (ILPExerciseDefinition exerciseDefinition : exerciseDefinitions) {
    		deleteDataOfExerciseDefinition(exerciseDefinition, keepDefinitions);
    	}
    }

	private void deleteDataOfExerciseDefinition(final ILPExerciseDefinition exerciseDefinition, final boolean keepDefinitions) throws SQLException {
		// Same locking and transaction rules as deleteDataOfTopicDefinition.
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {

				@Override
				public Void call() throws Exception {
					// These helpers also swallow their own errors, so only a failing update or
					// delete rolls back.
					deleteAllResourcesOfExerciseDefinition(exerciseDefinition);
					deleteAllExercisesOfExerciseDefinition(exerciseDefinition);
					
					if (keepDefinitions) {
						exerciseDefinition.setContentLoaded(false);
						persistenceManager.getExerciseDefinitionDao().update(exerciseDefinition);
					} else {
						persistenceManager.getExerciseDefinitionDao().delete(exerciseDefinition);
					}
					return null;
				}
			});
		}
	}


	private void deleteAllResourcesOfExerciseDefinition(
			final ILPExerciseDefinition def) {
		try {
			DeleteBuilder<ILPResource, Integer> builder = persistenceManager
					.getResourceDao().deleteBuilder();
			builder.where().eq("ZEXERCISEDEFINITION", def.getPk());
			builder.delete();
		} catch (Exception e) {
			logger.error("Could not delete resources of exerciseDefinition: "+def, e);
		}
	}

	private void deleteAllExercisesOfExerciseDefinition(
			final ILPExerciseDefinition def) {
		try {
			DeleteBuilder<ILPExercise, Integer> builder = persistenceManager
					.getExerciseDao().deleteBuilder();
			builder.where().eq("ZTOPICDEFINITION", def.getPk());
			builder.delete();
		} catch (Exception e) {
			logger.error("Could not delete exercise of exerciseDefinition: "+def, e);
		}
	}

	/**
	 * Only the blob directory on disk is removed. A failure is logged as a warning and the
	 * database is not touched.
	 */
	protected void deleteBlobsOfIssue(final ILPIssueDef issue) {
		try {
			FileHelper.removeFileAtPath(ILPBookSettingsHelper.instance().blobsDirForIssue(issue));
		} catch (Exception e) {
			logger.warn("Could not remove blob resources of issue: "+issue, e);
		}
	}

	@SuppressWarnings("unchecked")
	public void deleteAllResourcesOfIssue(final ILPIssueDef issue) {
		// A null issue is ignored without logging.
		if (issue == null) {
			return;
		}
		
		try {
			// Holding this lock serializes the transaction with other code that locks the same
			// connection source. It gives no exclusion against callers that skip the lock.
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {

					@Override
					public Void call() throws Exception {
						// Exceptions are caught inside the callable, so the transaction still
						// commits whatever was deleted before the failure instead of rolling back.
						try {
							QueryBuilder drB = getResourceQueryBuilderForIssue(issue);
							
							// Link rows go before the resources they refer to, because the IN
							// subquery selects the issue's resources that are still present.
							// Deleting the resources first would leave these link rows behind.
							DeleteBuilder<ILPTopic_Resource, Integer> dbTop = persistenceManager.getTopicResourceDao().deleteBuilder();
							dbTop.where().in("Z_RESOURCES", drB).prepare();
							dbTop.delete();
							
							DeleteBuilder<ILPExercise_Resource, Integer> dbEx = persistenceManager.getExerciseResourceDao().deleteBuilder();
							dbEx.where().in("Z_RESOURCES", drB).prepare();
							dbEx.delete();
							
							DeleteBuilder<ILPResource, Integer> db = persistenceManager.getResourceDao().deleteBuilder();
							db.where().eq("ZISSUE", issue.getPk()).prepare();
							db.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all resources of issue: "+issue.getIssueId()+": "+e.getMessage());
						}
						return null;
					}
					
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete resources of issue: "+issue, e);
		}
	}
    
    
}
