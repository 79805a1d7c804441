/*
 * Reads and writes key/value store items that belong to a topic or an exercise, moving them
 * between the database and a Base64-encoded JSON document. retrieveItemsForModel filters one
 * model's items by segment and key pattern. retrieveItemsAsJsonBase64 walks the issues and models
 * a scope selects and nests their items as course reference, issue reference, model reference,
 * segment and key. It adds context, linked assets and identity providers, then encodes the result.
 * storeJsonBase64 does the reverse for one model inside a single transaction, and the userentry
 * segment has its localhost URLs given the configured port on the way out and stripped of it on
 * the way in.
 */
package ch.miretec.ilp.book.co;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.AbstractCoreDataModel;
import ch.miretec.ilp.book.mo.ILPAccount;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPLink;
import ch.miretec.ilp.book.mo.ILPLocalStoreItem;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;

import org.apache.commons.lang3.StringUtils;
import org.json.ionesoft.JSONArray;
import org.json.ionesoft.JSONObject;

public class ILPLocalStoreManager {
	private static final String SEGMENT_USERENTRY = "userentry";
	private static ILogger logger = ILPLogManager.getLogger(ILPLocalStoreManager.class);
	private static ILPLocalStoreManager instance = new ILPLocalStoreManager();

    public ILPLocalStoreManager() {
    }

    /**
     * A deleted topic yields an empty list. An empty or null segment matches every segment. An
     * empty key pattern matches every key, a pattern containing * or ? goes through
     * StringHelper.like, and any other pattern must equal the key exactly, so "note*" matches
     * "note1" while "note" does not.
     */
    public List<ILPLocalStoreItem> retrieveItemsForModel(AbstractCoreDataModel model, String segment, String keyPattern) {
    	List<ILPLocalStoreItem> result = new ArrayList<ILPLocalStoreItem>();
    	ForeignCollection<ILPLocalStoreItem> items = null;

    	if( model instanceof ILPTopic ) {
    		ILPTopic topic = (ILPTopic) model;
    		if( topic.isTopicDeleted() ) {
    			return result;
    		}
    		items = topic.getLocalStoreItems();
    	}
    	else if( model instanceof ILPExercise ) {
    		ILPExercise exercise = (ILPExercise) model;
    		items = exercise.getLocalStoreItems();
    	}
    	
    	for( ILPLocalStoreItem localStoreItem: items ) {
    		if( StringUtils.isNotEmpty( segment ) && !segment.equals( localStoreItem.getSegment() ))
    			continue;
   			if( StringUtils.isEmpty(keyPattern) ) {
    			result.add( localStoreItem );
   			}
   			else if( keyPattern.contains( "*" ) || keyPattern.contains( "?" )) {
   				if( StringHelper.like( localStoreItem.getKey(), keyPattern )) {
   					result.add( localStoreItem );
   				}
   			}
   			else {
   				if( keyPattern.equals( localStoreItem.getKey() ))
   					result.add( localStoreItem );
   			}
    	}
    	
    	// Orders by ILPLocalStoreItem's natural ordering; the JSON builder below relies on this
    	// order when grouping items into segment objects.
    	Collections.sort( result );
    	return result;
    }

    /**
     * @param scope Either "currentModel", "currentIssue" or "currentCourse"
     */
	public String retrieveItemsAsJsonBase64( AbstractCoreDataModel model, String scope, String segment, String key) {
    	List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
    	List<AbstractCoreDataModel> models;
    	ILPCourseDef course;
    	ILPIssueDef issue;
    	ILPExercise exercise;
    	ILPTopic topic;
    	String currentModelReference = null;
    	
    	// Any model that is not a topic is treated as an exercise.
    	if( model instanceof ILPTopic ) {
    		topic = (ILPTopic) model;
    		issue = topic.getIssue();
    		currentModelReference = topic.getReference();
    	}
    	else {
    		exercise = (ILPExercise) model;
    		issue = exercise.getIssue();
    		currentModelReference = ((ILPExercise) model).getReference();
    	}
    	course = issue.getCourse();
    	
    	// "currentModel" and "currentIssue" both restrict output to the model's own issue;
    	// "currentCourse" takes every issue of the course. An unknown scope is only logged,
    	// leaving the list empty, so the result still holds the course key with an empty issue
    	// object plus context.
    	switch (scope) {
    	case "currentModel":
    	case "currentIssue":
    		issues.add( issue );
    		break;
    	case "currentCourse":
	    	issues.addAll( issue.getCourse().getIssues() );
	    	break;
    	default:
    		logger.error( "Undefined value in paramater scope: " + scope );
    		break;
    	}

    	try {
        	JSONObject jsonIssues = new JSONObject();
        	JSONObject jsonCourse = new JSONObject();
        	JSONObject jsonUsermedia = new JSONObject();
        	String aModelReference = null;
			for( ILPIssueDef aIssue: issues ) {
				models = new ArrayList<AbstractCoreDataModel>();
				// For scopes wider than the model itself, all topics or all exercises of each
				// issue are taken, chosen by the type of the passed model, never both.
				if( scope.equals( "currentModel" )) {
					models.add( model );
				}
				else if( model instanceof ILPTopic ) {
					models = new ArrayList<AbstractCoreDataModel>( aIssue.getTopics() );
				}
				else {
					models = new ArrayList<AbstractCoreDataModel>( aIssue.getExercises() );
				}
				JSONObject jsonModels = new JSONObject();
				for( AbstractCoreDataModel aModel: models ) {
					List<ILPLocalStoreItem> items = retrieveItemsForModel( aModel, segment, key );
					// Models without matching items, and deleted topics, get no entry under their
					// reference.
					if( items.isEmpty()) {
						continue;
					}	
					if( aModel instanceof ILPTopic ) {
						aModelReference = ((ILPTopic) aModel).getReference();
						if( ((ILPTopic) aModel).isTopicDeleted() ) {
							continue;
						}
					}
					else if( aModel instanceof ILPExercise ) {
						aModelReference = ((ILPExercise) aModel).getReference();
					}
					JSONObject jsonItems = new JSONObject();
					JSONObject jsonSegment = null;
					for( int i = 0; i < items.size(); i++ ) {
						ILPLocalStoreItem item = items.get( i );
						// A new segment object is created only when a segment name is first seen;
						// later items go into the most recently created one, which groups
						// correctly because sorting keeps items of one segment adjacent.
						if( jsonItems.isNull( item.getSegment() )) {
							jsonSegment = new JSONObject();
							jsonItems.put( item.getSegment(), jsonSegment );
						}
						String jsonKey = item.getKey();
						String jsonValue = item.getValue();
						
						if( SEGMENT_USERENTRY.equals( item.getSegment() ) && jsonValue != null ) {
							// Translate internal URL/IP to please the browser
							jsonValue = jsonValue.replace( "http://localhost/", String.format( "http://localhost:%d/", ILPBaseSettingsHelper.instance().jettyPort() ) );
						}
						jsonSegment.put( jsonKey, jsonValue );
						
						// Links are looked up by item key alone, not by model, and only
						// asset-exchange links are kept, keyed by their exchange URL. usermedia is
						// keyed by item key, so a later item with the same key in another model
						// replaces the earlier entry.
						List<ILPLink> links = ILPCourseManager.instance().fetchLinksByLocalStoreItemKey( jsonKey );
						if( links != null && !links.isEmpty() ) {
							JSONObject jsonAssets = new JSONObject();
							for( ILPLink link: links ) {
								if( link.getLinkType() == ILPLink.LinkType.LINK_TYPE_ASSET_EXCHANGE ) {
									JSONObject jsonLink = new JSONObject();
									jsonLink.put( "mimeType", link.getMimeType() );
									jsonLink.put( "linkPk", link.getPk() );
									jsonLink.put( "displayName", link.getDisplayName() );
									jsonLink.put( "previewSrc", link.getPreviewImage() );
									jsonAssets.put( link.getAssetExchangeUrl(), jsonLink );
								}
							}
							jsonUsermedia.put( jsonKey, jsonAssets );
						}
					}	

					jsonModels.put( aModelReference, jsonItems );
				}
				jsonIssues.put( aIssue.getIssueId_reference(), jsonModels );
			}
			// Context, usermedia and environment are siblings of the course-reference entry in the
			// same top-level object.
			jsonCourse.put( course.getCourseId_reference(), jsonIssues );

			JSONObject jsonContext = new JSONObject();
			jsonContext.put( "courseIdReference", course.getCourseId_reference() );
			jsonContext.put( "issueIdReference", issue.getIssueId_reference() );
			jsonContext.put( "modelReference", currentModelReference );
			jsonContext.put( "scope", scope );
			jsonContext.put( "currentSegment", segment != null ? segment: "" );
			jsonContext.put( "languageCode", course.getLanguageCode() );
			
			jsonContext.put( "userEmail", ILPProfileManager.instance().getCurrentProfile().getContactEmail() );
			// An empty name is sent when no user is logged in.
			jsonContext.put( "userFullname", ILPProfileManager.instance().getCurrentProfile().getCurrentUser() != null ? 
					ILPProfileManager.instance().getCurrentProfile().getCurrentUser().getFullname() : "" );
			jsonCourse.put( "context", jsonContext );
			jsonCourse.put( "usermedia", jsonUsermedia );
			
			addEnvironment( jsonCourse );
			// The JSON text is turned into bytes with the platform default charset before
			// encoding. Any exception above is logged and yields null instead of a partial result.
			return ILPBaseRegistry.instance().getResourceHelper().base64EncodeAsString( jsonCourse.toString().getBytes() );	

    	} catch( Exception e ) {
			logger.error( "Could not retrieve localStore items for model: " + model + ", scope: " + scope + ", segment: " + segment + ", key: " + key, e );
			return null;
		}
    }
    
	/**
	 * Lists the identity provider identifiers of the current user's accounts. A failure is only
	 * logged, so the caller still returns its JSON, just without an "environment" entry.
	 */
	protected void addEnvironment( JSONObject jsonCourse ) {
		try {
			JSONObject jsonEnvironment = new JSONObject();
			JSONArray jsonProviders = new JSONArray();
			
			List<ILPAccount> providerAccounts = ILPCourseManager.instance().fetchAccountsOfUser( ILPProfileManager.instance().getCurrentProfile().getCurrentUser() );
			for( ILPAccount account: providerAccounts ) {
				jsonProviders.put( account.getIdentityProvider().getIdentityProviderIdentifier() );
			}
			jsonEnvironment.put( "identityProviders", jsonProviders );
			jsonCourse.put( "environment", jsonEnvironment );
			
		} catch( Exception e ) {
			logger.error( "Could not add environment information to localStoreItems", e );
		}
	}

	/**
	 * Shared instance created at class load; the public constructor still allows other instances.
	 */
	public static ILPLocalStoreManager instance() {
    	return instance;
    }

	/**
	 * Expects Base64 of a JSON object mapping segment names to objects of key to value, all
	 * applied to currentModel. Locking the connection source serializes writers within this
	 * process, and the transaction commits every item or none.
	 */
	public void storeJsonBase64( final AbstractCoreDataModel currentModel, final String jsonBase64 ) {
		try {
			synchronized( ILPPersistenceManager.instance().getConnectionSource() ) {
	    		TransactionManager.callInTransaction( ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
	    		     
	    				@Override
	    				public Void call() throws Exception {
    		    			JSONObject jsonCourse = null;
    						try {
		    	    			String json = new String( ILPBaseRegistry.instance().getResourceHelper().base64Decode( jsonBase64) );
		    	    			// The literal text "undefined" is treated as nothing to store.
		    	    			if( "undefined".equals(json) ) {
		    	    				return null;
		    	    			}
		    	    			jsonCourse = new JSONObject( json );
		    	    			JSONArray segments = jsonCourse.names();
		    	    			for( int i=0; i<segments.length(); i++ ) {
		    	    				String segmentName = segments.getString( i );
		    	    				JSONObject jsonSegment = jsonCourse.getJSONObject( segmentName );
		    	    				JSONArray jsonKeys = jsonSegment.names();
		    	    				// names() returns null for an empty object, so an empty
		    	    				// segment is skipped.
		    	    				if( jsonKeys == null ) {
		    	    					continue;
		    	    				}
		    	    				for( int iKey=0; iKey<jsonKeys.length(); iKey++ ) {
		    	    					String key = jsonKeys.getString( iKey );
		    	    					Object value = jsonSegment.get( key );
		    	    					ILPLocalStoreItem item = null;
		    	    					// Each key is fetched or created for the current model,
		    	    					// identified by segment and key, so repeated keys
		    	    					// overwrite the stored value.
		    	    					AbstractCoreDataModel model = currentModel;
		    	    					if( model instanceof ILPTopic ) {
			    	    					item = ILPCourseManager.instance().fetchOrCreateLocalStoreItem( (ILPTopic) model, segmentName, key );
		    	    					}
		    	    					else if( model instanceof ILPExercise ) {
			    	    					item = ILPCourseManager.instance().fetchOrCreateLocalStoreItem( (ILPExercise) model, segmentName, key );
		    	    					}
		    	    					// Non-string values such as numbers or nested objects are
		    	    					// stored as their JSON text.
		    	    					String jsonValue = value.toString();
		    	    					if( SEGMENT_USERENTRY.equals( item.getSegment() ) && jsonValue != null ) {
		    	    						jsonValue = StringUtils.replacePattern( jsonValue, "http://localhost:[0-9]*/", "http://localhost/" );
		    	    					}
		    	    					item.setValue( jsonValue );
		    	    					
		    	    					// Make persistent
		    	    					if( item.isInDatabase() ) {
		    	    						ILPPersistenceManager.instance().getLocalStoreItemDao().update( item );
		    	    					}
		    	    					else {
	    	    							ILPPersistenceManager.instance().getLocalStoreItemDao().create( item );
		    	    					}
		    	    				}
		    	    			}
    						} catch( Exception e ) {
    							logger.error( "Could not store json into localStore: " + jsonCourse, e );
    							// Rethrowing makes the transaction roll back; the failure then
    							// surfaces as SQLException below and is logged, not passed to the
    							// caller.
    							throw e;
    						}
	    	          return null;
	    	        }
	    	      }
	    	    );
			}
    	} catch( SQLException e ) {
    		logger.error( "Could not store localStoreItems into database", e );
    	}
	}
}
