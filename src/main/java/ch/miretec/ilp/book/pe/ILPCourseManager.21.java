package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.co.ILPBookTypes.ContentState;
import ch.miretec.ilp.book.mo.ILPAssetDefinition;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExerciseDefinition;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPIdentityProvider;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPOrderSystem;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPSharing;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopicDefinition;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import ch.miretec.ilp.book.rm.ILPResourceManager;
import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/**
 * Finds and deletes the stored notes, links, sharings, local store items and resources that belong
 * to issues, topics, exercises and asset definitions. It also works out the loaded ContentState of
 * exercise, topic, issue and course products.
 */
public class ILPCourseManager {
	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);
	private static ILPCourseManager instance = new ILPCourseManager();
	
	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();
	
	public void deleteAllNotesOfIssue(final ILPIssueDef issue) {
		if (issue == null) {
			return;
		}
		try {
			// Locking on the shared connection source serializes this transaction with every other
			// method that locks the same object. The other delete methods do the same.
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						long deletedTopicNotes = 0;
						try {
							/*
							 * first delete all topic notes
							 */
							QueryBuilder<ILPNote, Integer> noteQueryBuilder = getNoteOnTopicQueryBuilderForIssue(issue);
							DeleteBuilder<ILPSharing, Integer> sharingDeleteBuilder = persistenceManager.getSharingDao().deleteBuilder();
							// Sharings and links are removed first because they point at notes
							// through ZNOTE and the subquery selects notes that still exist.
							// Deleting the notes first would make this subquery match nothing and
							// leave those rows behind.
							sharingDeleteBuilder.where().in("ZNOTE", noteQueryBuilder).prepare();
							sharingDeleteBuilder.delete();
							/*
							 * delete all links
							 */
							DeleteBuilder<ILPLink, Integer> linkDeleteBuilder = persistenceManager.getLinkDao().deleteBuilder();
							linkDeleteBuilder.where().in("ZNOTE", noteQueryBuilder).prepare();
							linkDeleteBuilder.delete();
							/*
							 * delete topic notes
							 */
							QueryBuilder<ILPTopic, Integer> topicQueryBuilder = getTopicQueryBuilderForIssue(issue, null);
							DeleteBuilder<ILPNote, Integer> noteDeleteBuilder = persistenceManager.getNoteDao().deleteBuilder();
							noteDeleteBuilder.where().in("ZTOPIC", topicQueryBuilder).prepare();
							// Only note deletions are counted. Sharing and link deletions do not
							// add to the logged total.
							deletedTopicNotes = noteDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all topic notes of issue: " + issue, e);
						}
						long deletedExerciseNotes = 0;
						try {
							/*
							 * delete all exercise notes
							 */
							QueryBuilder<ILPNote, Integer> noteQueryBuilder = getNoteOnExerciseQueryBuilderForIssue(issue);
							DeleteBuilder<ILPSharing, Integer> sharingDeleteBuilder = persistenceManager.getSharingDao().deleteBuilder();
							sharingDeleteBuilder.where().in("ZNOTE", noteQueryBuilder).prepare();
							sharingDeleteBuilder.delete();
							/*
							 * delete all links
							 */
							DeleteBuilder<ILPLink, Integer> linkDeleteBuilder = persistenceManager.getLinkDao().deleteBuilder();
							linkDeleteBuilder.where().in("ZNOTE", noteQueryBuilder).prepare();
							linkDeleteBuilder.delete();
							/*
							 * delete exercise notes
							 */
							QueryBuilder<ILPExercise, Integer> exerciseQueryBuilder = getExerciseQueryBuilder(issue, null);
							DeleteBuilder<ILPNote, Integer> noteDeleteBuilder = persistenceManager.getNoteDao().deleteBuilder();
							noteDeleteBuilder.where().in("ZEXERCISE", exerciseQueryBuilder).prepare();
							deletedExerciseNotes = noteDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all topic notes of issue: " + issue, e);
						}
						// Nothing is logged at info level when the issue had no notes.
						if (deletedTopicNotes + deletedExerciseNotes > 0) {
							logger.info("Deleted " + (deletedTopicNotes + deletedExerciseNotes) + " notes of issue: " + issue.getIssueId());
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all notes of issue: " + issue, e);
		}
	}
	
	public void deleteAllLocalStoreItemsOfIssue(final ILPIssueDef issue) {
		if (issue == null) {
			return;
		}
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						// Topic and exercise items are deleted in separate try blocks, so a
						// failure in one part does not stop the other. Whatever succeeded is
						// committed.
						try {
							/*
							 * first delete all topic local store items
							 */
							QueryBuilder<ILPTopic, Integer> topicQueryBuilder = getTopicQueryBuilderForIssue(issue, null);
							DeleteBuilder<ILPLocalStoreItem, Integer> localStoreItemDeleteBuilder = persistenceManager.getLocalStoreItemDao()
							        .deleteBuilder();
							localStoreItemDeleteBuilder.where().in("ZTOPIC", topicQueryBuilder).prepare();
							localStoreItemDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all topic localStoreItems of issue: " + issue, e);
						}
						try {
							/*
							 * delete exercise localStoreItems
							 */
							QueryBuilder<ILPExercise, Integer> exerciseQueryBuilder = getExerciseQueryBuilderForIssue(issue, null);
							DeleteBuilder<ILPLocalStoreItem, Integer> localStoreItemDeleteBuilder = persistenceManager.getLocalStoreItemDao()
							        .deleteBuilder();
							localStoreItemDeleteBuilder.where().in("ZEXERCISE", exerciseQueryBuilder).prepare();
							localStoreItemDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all exercise localStoreItems of issue: " + issue, e);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all localStoreItems of issue: " + issue, e);
		}
	}
	
	public void deleteAllLocalStoreItemsOfTopic(final ILPTopic topic) {
		if (topic == null) {
			return;
		}
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							/*
							 * delete all topic local store items
							 */
							DeleteBuilder<ILPLocalStoreItem, Integer> localStoreItemDeleteBuilder = persistenceManager
							        .getLocalStoreItemDao().deleteBuilder();
							// An IN with a single primary key acts as an equality match on ZTOPIC.
							localStoreItemDeleteBuilder.where().in("ZTOPIC", Integer.valueOf(topic.getPk())).prepare();
							localStoreItemDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all localStoreItems of topic: " + topic, e);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all localStoreItems of topic: " + topic, e);
		}
	}
	
	public void deleteAllLinksOfTopic(final ILPTopic topic) {
		if (topic == null) {
			return;
		}
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							/*
							 * delete all links of the topic
							 */
							DeleteBuilder<ILPLink, Integer> linkDeleteBuilder = persistenceManager.getLinkDao().deleteBuilder();
							linkDeleteBuilder.where().in("ZTOPIC", Integer.valueOf(topic.getPk())).prepare();
							linkDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all links of topic: " + topic, e);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all links of topic: " + topic, e);
		}
	}
	
	public void deleteAllLocalStoreItemsOfExercise(final ILPExercise exercise) {
		if (exercise == null) {
			return;
		}
		try {
			synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
				TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
					@Override
					public Void call() throws Exception {
						try {
							/*
							 * delete all exercise local store items
							 */
							DeleteBuilder<ILPLocalStoreItem, Integer> localStoreItemDeleteBuilder = persistenceManager
							        .getLocalStoreItemDao().deleteBuilder();
							localStoreItemDeleteBuilder.where().in("ZEXERCISE", Integer.valueOf(exercise.getPk())).prepare();
							localStoreItemDeleteBuilder.delete();
						} catch (Exception e) {
							logger.warn("Could not delete all localStoreItems of exercise: " + exercise, e);
						}
						return null;
					}
				});
			}
		} catch (Exception e) {
			logger.error("Could not delete all localStoreItems of exercise: " + exercise, e);
		}
	}
	
	/**
	 * Each asset definition is cleared in its own transaction. A failing definition stops the
	 * loop, but the definitions handled before it stay deleted or reset.
	 */
	public void uninstallAssetProduct(final ILPAssetProduct product, boolean update) throws SQLException {
		List<ILPAssetDefinition> assetDefinitionList = fetchAllAssetDefinitionsOfAssetProduct(product);
		for (ILPAssetDefinition assetDefinition : assetDefinitionList) {
			deleteDataOfAssetDefinition(assetDefinition, update);
		}
	}
	
	/**
	 * When update is true the definition row is kept and marked as not loaded so it can be filled
	 * again. Otherwise the row is deleted.
	 */
	private void deleteDataOfAssetDefinition(final ILPAssetDefinition assetDefinition, final boolean update) throws SQLException {
		synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
			TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
				@Override
				public Void call() throws Exception {
					// This call catches its own exceptions, so the definition is still updated or
					// deleted even if removing its resources failed.
					deleteAllResourcesOfAssetDefinition(assetDefinition);
					if (update) {
						assetDefinition.setContentLoaded(false);
						persistenceManager.getAssetDefinitionDao().update(assetDefinition);
					} else {
						persistenceManager.getAssetDefinitionDao().delete(assetDefinition);
					}
					return null;
				}
			});
		}
	}
	
	/**
	 * Local asset server copies are removed before the resource rows. If one removal throws, the
	 * loop stops and no rows are deleted, because the delete runs only after the loop.
	 */
	private void deleteAllResourcesOfAssetDefinition(ILPAssetDefinition definition) {
		try {
			Where<ILPResource, Integer> where = persistenceManager.getResourceDao().queryBuilder().where();
			where.eq("ZASSETDEFINITION", definition.getPk());
			DeleteBuilder<ILPResource, Integer> deleteBuilder = persistenceManager.getResourceDao().deleteBuilder();
			deleteBuilder.where().eq("ZASSETDEFINITION", definition.getPk());
			for (ILPResource resource : where.query()) {
				/*
				 * delete the local asset server resource
				 */
				ILPResourceManager.instance().deleteLocalAssetServerResource(resource);
			}
			deleteBuilder.delete();
		} catch (Exception e) {
			logger.error("Could not delete resources of exerciseDefinition: " + definition, e);
		}
	}
	
	public ContentState isExerciseProductFullyLoaded(ILPExerciseProduct product) {
		try {
			QueryBuilder<ILPExerciseDefinition, Integer> qbLoaded = persistenceManager.getExerciseDefinitionDao().queryBuilder();
			QueryBuilder<ILPExerciseDefinition, Integer> qbNotLoaded = persistenceManager.getExerciseDefinitionDao().queryBuilder();
			Where<ILPExerciseDefinition, Integer> whereLoaded = qbLoaded.where();
			Where<ILPExerciseDefinition, Integer> whereNotLoaded = qbNotLoaded.where();
			whereLoaded.eq("ZCONTENTLOADED", true).and().eq("ZEXERCISEPRODUCT", product.getPk());
			// A null ZCONTENTLOADED counts as not loaded.
			whereNotLoaded.eq("ZCONTENTLOADED", false).or().isNull("ZCONTENTLOADED").and().eq("ZEXERCISEPRODUCT", product.getPk());
			long countLoaded = qbLoaded.countOf();
			long countNotLoaded = qbNotLoaded.countOf();
			// For example, 3 loaded and 0 not loaded gives FULLY_LOADED, and 3 and 2 gives
			// PARTIALLY_LOADED. A product with no definitions at all gives NOT_LOADED. UNDEFINED
			// is returned only when a query throws.
			if(countLoaded > 0 && countNotLoaded == 0){
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			} else if (countLoaded > 0 && countNotLoaded > 0){
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			} else if (countLoaded == 0 && countNotLoaded > 0){
				return ContentState.CONTENT_STATE_NOT_LOADED;
			} else if (countLoaded == 0 && countNotLoaded == 0){
				return ContentState.CONTENT_STATE_NOT_LOADED;
			}
		} catch (Exception e) {
			logger.error("Could not count records of loaded exerciseDefinitions: " + product, e);
		}
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	public ContentState isTopicProductFullyLoaded(ILPTopicProduct product) {
		try {
			QueryBuilder<ILPTopicDefinition, Integer> qbLoaded = persistenceManager.getTopicDefinitionDao().queryBuilder();
			QueryBuilder<ILPTopicDefinition, Integer> qbNotLoaded = persistenceManager.getTopicDefinitionDao().queryBuilder();
			Where<ILPTopicDefinition, Integer> whereLoaded = qbLoaded.where();
			Where<ILPTopicDefinition, Integer> whereNotLoaded = qbNotLoaded.where();
			whereLoaded.eq("ZCONTENTLOADED", true).and().eq("ZTOPICPRODUCT", product.getPk());
			whereNotLoaded.eq("ZCONTENTLOADED", false).or().isNull("ZCONTENTLOADED").and().eq("ZTOPICPRODUCT", product.getPk());
			long countLoaded = qbLoaded.countOf();
			long countNotLoaded = qbNotLoaded.countOf();
			if(countLoaded > 0 && countNotLoaded == 0){
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			} else if (countLoaded > 0 && countNotLoaded > 0){
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			} else if (countLoaded == 0 && countNotLoaded > 0){
				return ContentState.CONTENT_STATE_NOT_LOADED;
			} else if (countLoaded == 0 && countNotLoaded == 0){
				return ContentState.CONTENT_STATE_NOT_LOADED;
			}
		} catch (Exception e) {
			logger.error("Could not count records of loaded topicDefinitions: " + product, e);
		}
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	public ContentState isIssueProductFullyLoaded(ILPIssueProduct product) {
		try {
			ForeignCollection<ILPTopicProduct> topicProducts = product.getTopicProducts();
			ForeignCollection<ILPExerciseProduct> exerciseProducts = product.getExerciseProducts();
			// Reloads both collections from the database so that children added or removed since
			// this product was loaded are counted.
			topicProducts.refreshCollection();
			exerciseProducts.refreshCollection();
			
			// An issue product with no topic and no exercise products counts as fully loaded.
			if (topicProducts.isEmpty() && exerciseProducts.isEmpty()) {
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			}
			
			boolean areAllExerciseProductsOfIssueFullyLoaded;
			int exerciseProductFullyLoadedCount = 0;
			
			for (ILPExerciseProduct exerciseProduct : exerciseProducts) {
				if (exerciseProduct.getEProduct().getContentState().intValue() == ContentState.CONTENT_STATE_FULLY_LOADED.getType()) {
					exerciseProductFullyLoadedCount++;
				}
			}
			
			// An empty exercise collection gives 0 == 0 here and counts as all loaded. A case with
			// only topics then depends on the topics alone.
			areAllExerciseProductsOfIssueFullyLoaded = exerciseProductFullyLoadedCount == exerciseProducts.size();
			
			boolean areAllTopicProductsOfIssueFullyLoaded;
			int topicProductFullyLoadedCount = 0;
			
			for (ILPTopicProduct topicProduct : topicProducts) {
				if (topicProduct.getEProduct().getContentState().intValue() == ContentState.CONTENT_STATE_FULLY_LOADED.getType()) {
					topicProductFullyLoadedCount++;
				}
			}
			
			areAllTopicProductsOfIssueFullyLoaded = topicProductFullyLoadedCount == topicProducts.size();
			
			if (areAllExerciseProductsOfIssueFullyLoaded && areAllTopicProductsOfIssueFullyLoaded) {
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			}
			if (exerciseProductFullyLoadedCount > 0 || topicProductFullyLoadedCount > 0) {
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			}
			
		} catch (Exception e) {
			// Unlike the other checks, any exception here, including a child without an EProduct,
			// yields NOT_LOADED rather than UNDEFINED.
			logger.error("Could not check issueProduct for loaded content. ", e);
			return ContentState.CONTENT_STATE_NOT_LOADED;
		}
		return ContentState.CONTENT_STATE_NOT_LOADED;
	}
	
	/**
	 * Both parts fully loaded gives FULLY_LOADED. Any loaded issue or exercise product gives
	 * PARTIALLY_LOADED, and both NOT_LOADED gives NOT_LOADED. Because the exercise check reports
	 * FULLY_LOADED when there are no exercise products, a course with 2 of 2 issues loaded and no
	 * exercise products is FULLY_LOADED. A course with no issues and no exercises gives NOT_LOADED
	 * plus FULLY_LOADED, which is PARTIALLY_LOADED.
	 */
	public ContentState isCourseProductFullyLoaded(ILPCourseProduct product) {
		try {
			ContentState areAllIssueProductsOfCourseProductFullyLoaded = areAllIssueProductsOfCourseProductFullyLoaded(product);
			
			ContentState areAllExerciseProductsOfCourseProductFullyLoaded = areAllExerciseProductsOfCourseProductFullyLoaded(product);
			
			if (areAllIssueProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_FULLY_LOADED
					&& areAllExerciseProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_FULLY_LOADED) {
				return ContentState.CONTENT_STATE_FULLY_LOADED;
			}
			if (areAllIssueProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_PARTIALLY_LOADED
					|| areAllIssueProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_FULLY_LOADED) {
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			}
			
			if (areAllExerciseProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_PARTIALLY_LOADED
					|| areAllExerciseProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_FULLY_LOADED) {
				return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
			}
			if (areAllIssueProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_NOT_LOADED
					&& areAllExerciseProductsOfCourseProductFullyLoaded == ContentState.CONTENT_STATE_NOT_LOADED) {
				return ContentState.CONTENT_STATE_NOT_LOADED;
			}
		} catch (Exception e) {
			logger.error("Could not check if courseProduct is fully loaded: " + product, e);
		}
		// Reached only when a helper throws.
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	/**
	 * Only products whose EProduct state is fully loaded are counted. Partially loaded ones count
	 * the same as not loaded.
	 */
	private ContentState areAllExerciseProductsOfCourseProductFullyLoaded(ILPCourseProduct product) throws SQLException {
		/*
		 * get count of all exercise products of this course product
		 */
		Where<ILPExerciseProduct, Integer> whereTotal = persistenceManager.getExerciseProductDao().queryBuilder().where();
		whereTotal.eq("ZCOURSEPRODUCT", product.getPk());
		long countOfTotal = whereTotal.countOf();
		
		/*
		 * get count of all exercise products that are fully loaded
		 */
		Where<ILPExerciseProduct, Integer> whereLoaded = persistenceManager.getExerciseProductDao().queryBuilder().where();
		
		List<Integer> contentStateList = new ArrayList<Integer>();
		/*
		 * get count of fully loaded exercise products
		 */
		contentStateList.add(ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		/*
		 * fetch all EProducts matching the given content states
		 */
		QueryBuilder<ILPEProduct, Integer> eProductLoadedQueryBuilder = getEProductQueryBuilderByContentStates(contentStateList);
		/*
		 * exercise products of this course product whose EProduct has one of the given content states
		 */
		whereLoaded.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductLoadedQueryBuilder.query());
		long countOfLoaded = whereLoaded.countOf();
		// With no exercise products both counts are 0, which gives FULLY_LOADED. The issue check
		// below deliberately differs on this case.
		if (countOfLoaded == countOfTotal) {
			return ContentState.CONTENT_STATE_FULLY_LOADED;
		} else if (countOfLoaded > 0) {
			return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
		} else if (countOfLoaded == 0) {
			return ContentState.CONTENT_STATE_NOT_LOADED;
		}
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	private ContentState areAllIssueProductsOfCourseProductFullyLoaded(ILPCourseProduct product) throws SQLException {
		/*
		 * get count of all issue products of this course product
		 */
		Where<ILPIssueProduct, Integer> whereTotal = persistenceManager.getIssueProductDao().queryBuilder().where();
		whereTotal.eq("ZCOURSEPRODUCT", product.getPk());
		long countOfTotal = whereTotal.countOf();
		
		/*
		 * get count of all issue products that are fully loaded
		 */
		Where<ILPIssueProduct, Integer> whereLoaded = persistenceManager.getIssueProductDao().queryBuilder().where();
		
		List<Integer> contentStateList = new ArrayList<Integer>();
		/*
		 * get count of fully loaded issue products
		 */
		contentStateList.add(ContentState.CONTENT_STATE_FULLY_LOADED.getType());
		/*
		 * fetch all EProducts matching the given content states
		 */
		QueryBuilder<ILPEProduct, Integer> eProductLoadedQueryBuilder = getEProductQueryBuilderByContentStates(contentStateList);
		/*
		 * issue products of this course product whose EProduct has one of the given content states
		 */
		whereLoaded.eq("ZCOURSEPRODUCT", product.getPk()).and().in("ZEPRODUCT", eProductLoadedQueryBuilder.query());
		long countOfLoaded = whereLoaded.countOf();
		// The countOfTotal > 0 check makes a course with no issue products NOT_LOADED instead of
		// FULLY_LOADED.
		if (countOfTotal > 0 && countOfLoaded == countOfTotal) {
			return ContentState.CONTENT_STATE_FULLY_LOADED;
		} else if (countOfLoaded > 0) {
			return ContentState.CONTENT_STATE_PARTIALLY_LOADED;
		} else if (countOfLoaded == 0) {
			return ContentState.CONTENT_STATE_NOT_LOADED;
		}
		return ContentState.CONTENT_STATE_UNDEFINED;
	}
	
	/**
	 * Callers pass one or more ContentState type values to match against ZCONTENTSTATE.
	 */
	private QueryBuilder<ILPEProduct, Integer> getEProductQueryBuilderByContentStates(List<Integer> contentStateList) throws SQLException {
		QueryBuilder<ILPEProduct, Integer> qbEProduct = persistenceManager.getEProductDao().queryBuilder();
		qbEProduct.where().in("ZCONTENTSTATE", contentStateList);
		return qbEProduct;
	}
	
	/**
	 * Returns null when the lookup throws. The matching rows are handed to firstObjectWithWarning.
	 */
	public ILPIdentityProvider fetchIdentityProviderByIdentifier(String identifier) {
		try {
			Where<ILPIdentityProvider, Integer> where = persistenceManager.getIdentityProviderDao().queryBuilder().where();
			where.eq("ZILPIDENTITYPROVIDERIDENTIFIER", identifier);
			return firstObjectWithWarning(where.query());
		} catch (Exception e) {
			logger.error("Could not fetch identityProvider by identifier: " + identifier, e);
		}
		return null;
	}
	
	/**
	 * Any failure, checked or not, is rethrown wrapped in a PersistenceException.
	 */
	public List<ILPIdentityProvider> fetchIdentityProvidersOfOrderSystem(ILPOrderSystem system) throws PersistenceException {
		try {
			return persistenceManager.lookupIdentityProviderForOrderSystem(system);
		} catch (Exception e) {
			throw new PersistenceException(e);
		}
	}
	
}
