package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.ex.ExceptionFormatter;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPExercise;
import ch.miretec.ilp.book.mo.ILPExercise_Classification;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPResource;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.mo.ILPTopic_Classification;
import ch.miretec.ilp.book.search.ILPExerciseSettingsFilter;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.collections.CollectionUtils;
import org.joda.time.DateTime;

public class ILPCourseManager {

	static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);
	static private ILPCourseManager instance = new ILPCourseManager();
	public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();
	
	// Queries ----------------------------------------------------------------
	// Exercises
	// ---------------------------------
			
	// Returns the exercises of the issue matching the given filters, most recently accessed first
	public List<ILPExercise> fetchAllExercisesFromIssue_classificationType_classificationName_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter(ILPIssueDef issue, ILPClassification.ClassificationType classificationType, String filterword, ILPExercise.ExerciseType type, ILPExercise.ExerciseGroup group, ILPExercise.ExerciseSubGroup subGroup, DateTime dueDateLimit) throws PersistenceException
	{
	    List<ILPExercise> results = new ArrayList<ILPExercise>();
	    if(issue == null)
	        return results;
	   
 	    try {
 	    	// Counts the clauses pushed onto the Where. Every branch that adds a clause must also
 	    	// increment this, or the final and() joins the wrong number of clauses.
 	    	int nrOfArgs = 0;
 	    	Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZLASTACCESS", false).where();
 	    	
 	    	where.eq("ZISSUE", issue.getPk());
 	    	nrOfArgs++;
 	    	
 	    	if (group != null && group != ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY) {
 				where.eq("ZGROUP", group);
 				nrOfArgs++;
 	    	}
 	    	
 	    	if (type != null && type != ILPExercise.ExerciseType.EXERCISE_TYPE_UNDEFINED) {
 	    		where.eq("ZTYPE", type.getCode());
 				nrOfArgs++;
 	    	}

 	    	if (subGroup != null && subGroup != ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY) {
 	    		// Box 0 also matches exercises whose subgroup is the ANY code or null, so
 	    		// exercises without a subgroup are treated as box 0. The three alternatives form
 	    		// one OR clause.
 	    		if (subGroup == ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_QUIZ_BOX0) {
 	   	    		where.or(where.eq("ZSUBGROUP", subGroup.getCode()), 
 	   	    				where.eq("ZSUBGROUP", ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY.getCode()),
 	   	    				where.isNull("ZSUBGROUP"));
 	    		}else{
 	    			where.eq("ZSUBGROUP", subGroup.getCode());
 	    		}
 				nrOfArgs++;
 	    	}
 	    	
 	    	// Keeps exercises due before the limit and exercises with no due date.
 	    	if (dueDateLimit != null) {
 				where.or(where.lt("ZDUEDATE", dueDateLimit), where.isNull("ZDUEDATE"));
 				nrOfArgs++;
 	    	}
 			
 	 	    // restrict to exercises (or their topics) having a classification of the given type
			if (classificationType != null && classificationType != ILPClassification.ClassificationType.CLASSIFICATION_TYPE_NONE) {
				// The classification filter adds one clause: exercise PK in the
				// exercise-classification join, OR topic in the topic-classification join. The
				// same classification subquery feeds both joins.
				nrOfArgs++;
			
				QueryBuilder<ILPClassification, Integer> classificationQueryBuilder1 = getClassificationQueryBuilder(classificationType);
				QueryBuilder<ILPExercise_Classification, Integer> join1 = persistenceManager.getExerciseClassificationDao().queryBuilder();
				join1.selectColumns("Z_EXERCISES");
				join1.where().in("Z_CLASSIFICATIONS", classificationQueryBuilder1);
				
				QueryBuilder<ILPTopic_Classification, Integer> join2 = persistenceManager.getTopicClassificationDao().queryBuilder();
				join2.selectColumns("Z_13TOPICS");
				join2.where().in("Z_4CLASSIFICATIONS", classificationQueryBuilder1);
				
				where = where.or(where.in("Z_PK", join1), where.in("ZTOPIC", join2));
			}
			
 	 	    // restrict to exercises (or their topics) having a classification matching the filterword
 			if ( StringHelper.isEmpty(filterword) == false ) {
				// The filterword clause has the same shape as the classification-type clause. When
				// both are set, both must hold.
				nrOfArgs++;

 				QueryBuilder<ILPClassification, Integer> classificationQueryBuilder2 = getClassificationQueryBuilder(filterword);
				QueryBuilder<ILPExercise_Classification, Integer> join3 = persistenceManager.getExerciseClassificationDao().queryBuilder();
				join3.selectColumns("Z_EXERCISES");
				join3.where().in("Z_CLASSIFICATIONS", classificationQueryBuilder2);

				QueryBuilder<ILPTopic_Classification, Integer> join4 = persistenceManager.getTopicClassificationDao().queryBuilder();
				join4.selectColumns("Z_13TOPICS");
				join4.where().in("Z_4CLASSIFICATIONS", classificationQueryBuilder2);
				
				where = where.or(where.in("Z_PK", join3), where.in("ZTOPIC", join4));
			}

 	    	where.and(nrOfArgs);

 	    	// Where.and(nrOfArgs) joins the last nrOfArgs clauses with AND, so nrOfArgs must equal
 	    	// the number of clauses added above. Each or(...) folds its parts into one clause and
 	    	// counts once. With issue, group and due date set, nrOfArgs is 3 and the query is
 	    	// ZISSUE AND ZGROUP AND (ZDUEDATE < limit OR ZDUEDATE IS NULL).
 	    	results = where.query();
 	    		    	
 	    } catch(SQLException e) {
 	    	 
 	    	String msg = ExceptionFormatter.formatMultiLine("Could not fetchExercises from issue: " + issue, e);
 	    	logger.error(msg, e);
 	    	throw new PersistenceException(msg, e);
 	    } 
  
	    return results;
	}
	
	// Returns all exercises of the issues of the course with the corresponding filters
	public List<ILPExercise> fetchAllExercisesFromCourse_exerciseType_exerciseGroup_exerciseSubGroup_dueDateAfter_restrictTofavorites(ILPCourseDef course, ILPExercise.ExerciseType exerciseType, ILPExercise.ExerciseGroup exerciseGroup, ILPExercise.ExerciseSubGroup exerciseSubGroup, DateTime maxDueDate, boolean restrictToFavorites) throws PersistenceException
	{
	    List<ILPExercise> results = new ArrayList<ILPExercise>();
	    
	    if (course == null)
	    	return results;
	    
 	    try {

	 		Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().orderBy("ZLASTACCESS", false).where();	
	 		
	 	// ---------------------------------------------------------
			// subquery to get the PKs of the issues of the course	
	 		
		    QueryBuilder<ILPIssueDef, Integer> issueQueryBuilder = this.getIssueQueryBuilder(course);
		    where.in("ZISSUE", issueQueryBuilder); // add issues to and-clause.
		    // Starts at 1 for the ZISSUE IN clause, which is always added. The same rule applies:
		    // where.and(nrOfArgs) must match the clause count.
		    int nrOfArgs = 1; 
		    
		    // add exerciseType if possible
			if ( exerciseType != ILPExercise.ExerciseType.EXERCISE_TYPE_UNDEFINED ) { 
				where.eq("ZTYPE", exerciseType.getCode());
				nrOfArgs++; 
			}
			
			// add exerciseGroup if possible
			if ( exerciseGroup != ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY ) {
				where.eq("ZGROUP", exerciseGroup.getCode());
				nrOfArgs++;
			}
			
			// add exerciseSubGroup
			if ( exerciseSubGroup != ILPExercise.ExerciseSubGroup.EXERCISE_SUBGROUP_ANY ) {
				where.eq("ZSUBGROUP", exerciseSubGroup.getCode());
				nrOfArgs++; 
			}
			
			// add maxDueDate
			if ( maxDueDate != null ) {
				where.or(where.lt("ZDUEDATE", maxDueDate), where.isNull("ZDUEDATE"));
				nrOfArgs++; 
			}
			
			// add restrictToFavorites - get the bookmarked topic PKs and make new subquery
			if ( restrictToFavorites ) {
				// Subquery returning only Z_PK of bookmarked topics, so it can serve as the right
				// side of ZTOPIC IN.
				QueryBuilder<ILPTopic, Integer> topicQueryBuilder = persistenceManager.getTopicDao().queryBuilder();			    
				topicQueryBuilder.selectColumns("Z_PK").where().eq("ZBOOKMARKED", true);
	 
				where.in("ZTOPIC", topicQueryBuilder);
				nrOfArgs++;
			}
	
			where.and(nrOfArgs);

			results = where.query();
 	    } catch (SQLException e) {
	    	
	    	String msg = ExceptionFormatter.formatMultiLine("Could not fetchExercises from course: " + course, e);
	    	logger.error(msg, e);
	    	throw new PersistenceException(msg, e);
	    }		
	    return results;
	}

	// Returns the exercises of the filter's specified issue
	public List<ILPExercise> fetchAllExercises_exerciseSettingsFilter(
			ILPExerciseSettingsFilter ep) {
		// Delegates with the filter's single issue. A null issue is passed on as is.
		return fetchAllExercisesFromIssue_exerciseSettingsFilter(ep.getSpecifiedIssue(), ep);
	}
	
	// Returns the exercises of all specified issues of the filter, or of no issue if none is specified
	public List<ILPExercise> fetchAllExercises_exerciseSettingsFilter_issueDefList(
			ILPExerciseSettingsFilter ep) {
		List<ILPExercise> exercises = new ArrayList<ILPExercise>();
		
		List<ILPIssueDef> issues = ep.getSpecifiedIssues();
		// With no issues specified, the query runs once with a null issue. Otherwise results are
		// concatenated per issue in list order. An exercise is added once per issue it is fetched
		// for.
		if (CollectionUtils.isEmpty(issues)) {
			exercises.addAll(fetchAllExercisesFromIssue_exerciseSettingsFilter(null, ep));
		} else {
			// put all issues
			for (ILPIssueDef issue : issues) {
				exercises.addAll(fetchAllExercisesFromIssue_exerciseSettingsFilter(issue, ep));
			}
		}
		
		return exercises;
	}
	
	public List<ILPExercise> fetchAllExercisesFromIssue_exerciseSettingsFilter(ILPIssueDef issue, ILPExerciseSettingsFilter ep) {
		
		Float ratingGT=null, ratingLT=null;
		String sortBy = "order";

		// manage rating
		if ( ep.getExerciseRating() != ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALL ) {
			// create ratingGT, ratingLT according with the Enum - otherwise all are null
				if ( ep.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_WRONG ) {
					ratingLT = 0.45f;
					ratingGT = null;
				}else if (ep.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_ALMOST){
					ratingLT = 0.95f;
					ratingGT = 0.45f;
				}else if (ep.getExerciseRating() == ILPExerciseSettingsFilter.ShowExerciseRating.SHOW_EXERCISE_RATING_CORRECT){
					ratingLT = null;
					ratingGT = 0.95f;
				}
		}
			
		// The sort field comes from the course's product property "exerciseSortField", defaulting
		// to "order". Without an issue, "order" is used.
		if (issue != null) {
		 // get eProduct from Course:
			 sortBy = issue.getCourse().getEProduct().propertyStringWithName_defaultValue("exerciseSortField", "order");
		}
		// Trimmed because the value comes from a property string.
		sortBy = sortBy.trim();
	 		
		try {
			// The course argument is null, so the query is scoped by the issue and the filter's
			// allowed courses.
			return ILPCourseManager.instance().prepareFetchedResultsControllerWithExercisesOfIssue_orCourse_exerciseGroup_sortBy_difficulty_filterExclusive_classifications_processed_ratingGTE_ratingLTE (issue, null, ep.getExerciseGroup(), sortBy, ep.getExerciseDifficulty(), ep.getSelectedClassifications(), ep.isShowExericseProcessed(), ratingGT, ratingLT, ep.isBookmarkedSelected(), ep.getAllowedCourses());
	    } catch(Exception e) {
	    	logger.error("Could not get query exercises for issue: " + issue, e);
	    	return new ArrayList<ILPExercise>();
	    }	 			
	} 	 		
 		

 		
	// Returns the selected exercise of given exerciseGroup, or the first one, or the first one of the first group with exercises.
	// If exerciseGroup is null, then EXERCISE_GROUP_COMPREHENSION will be used.
	// Returns null if no exercise exists.
	public ILPExercise fetchSelectedOrFirstExerciseFromIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException
	{
		// Lookup order: the selected exercise of the group, then the first exercise of the group,
		// then the first exercise of the first group that has exercises. It returns null for a
		// null issue or when none exist.
		if( issue == null )
			return null;
		
		if( exerciseGroup == null ) {
			exerciseGroup = ILPExercise.ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
		}
			
		try {
			// Sort exercises by the sort field for exercises of the given group.
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
			// The SQL sort field is derived once for the requested group. The fallback group below
			// reuses it.
			String sqlSortField = ILPExercise.sqlFieldForName(sortField);
			ILPExercise exercise;
			
			exercise = fetchSelectedExerciseFromIssue_exerciseGroup(issue, exerciseGroup, sqlSortField);
			if (exercise != null)
			{
				return exercise;
			}
			
			// selected exercise does not exist, so return the first exercise of the EXERCISE_CATEGORY for the group if there is one,
			// otherwise first exercise from the group
			exercise = fetchFirstExerciseFromIssue_exerciseGroup(issue, exerciseGroup, sqlSortField);
			if (exercise != null)
			{
				return exercise;
			}		
			
		 	// finally: the issue has no exercises for the given group, so try to find the group with exercises
			List<ILPExercise.ExerciseGroup> availableExerciseGroup = this.fetchExerciseGroupsOfIssue(issue);
			
			if (availableExerciseGroup != null && availableExerciseGroup.size()>0) {
				exerciseGroup = availableExerciseGroup.get(0);
			}
	
			// If no group has exercises, this queries the original group again and returns null.
			return fetchFirstExerciseFromIssue_exerciseGroup(issue, exerciseGroup, sqlSortField);
			
		} catch(Exception e) {
			
			String msg = ExceptionFormatter.formatMultiLine("Could not get selected exercise with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
			
		}		
	}
     
	/**
	 * Among exercises flagged ZSELECTED in the group, returns the first in sort order, or null.
	 */
	private ILPExercise fetchSelectedExerciseFromIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup, String sqlSortField) throws SQLException
	{
	    List<ILPExercise> exercises = 
	    		persistenceManager.getExerciseDao().queryBuilder()
	    			    .orderBy(sqlSortField, true)
	    			    .where()
	    			        .eq("ZISSUE", issue.getPk())
	    			    .and()
	    			        .eq("ZGROUP", exerciseGroup.getCode())
	    			    .and()
		    			    .eq("ZSELECTED", true)
	    			    .query();
	    
	    ILPExercise exercise = firstObject(exercises);
	    return exercise;
	}
	
	/**
	 * Returns the first exercise of the group, or null if the group is empty.
	 */
	private ILPExercise fetchFirstExerciseFromIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup, String sqlSortField) throws SQLException, PersistenceException {

		// step 1: if the issue shows sections, return the first exercise of the first exercise category
		boolean showSections = issue.propertyBooleanWithName_defaultValue("tocExercisesShowSections", false);
		// When the issue shows sections, the first exercise of the first exercise-category
		// classification wins. It is ordered by ZORDER, not by sqlSortField.
		if( showSections ) {
				
			List<ILPClassification> classifications = instance().fetchClassificationsOnExercisesOfType_issue_exerciseGroup(ILPClassification.ClassificationType.CLASSIFICATION_TYPE_EXERCISE_CATEGORY, issue, exerciseGroup);
			
			ILPExercise exercise = null;
			if( classifications != null && !classifications.isEmpty() ) 
			{
				// use first one from exercise category classifications       			
				List<ILPExercise> exercises = classifications.get(0).getRelatedExercises("ZORDER", exerciseGroup, issue);
				if (exercises != null && !exercises.isEmpty()) {
					exercise = exercises.get(0);
				}
				
			}
			
			// Falls through to the plain sort-order query when no category or no categorized
			// exercise exists.
			if( exercise != null )
				return exercise;
		}

		// fetch the first exercise in sort order
		List<ILPExercise> exercises = 
				persistenceManager.getExerciseDao().queryBuilder()
					 .orderBy(sqlSortField, true)
					 .where().eq("ZISSUE", issue.getPk())
					 .and().eq("ZGROUP", exerciseGroup.getCode())
					 .query();
		
		ILPExercise exercise = firstObject(exercises);
		return exercise;		
	}

	// fetch ALL Exercises (ordered) of this Issuedef
	public List<ILPExercise> fetchExercisesFromIssue(ILPIssueDef issue) throws PersistenceException {
	    List<ILPExercise> results = new ArrayList<ILPExercise>();
	    if(issue == null)
	        return results;

	    try {

	    	List<ILPExercise> exercises = 
	    			persistenceManager.getExerciseDao().queryBuilder()
	    			.orderBy("ZORDER", true)
	    			.where().eq("ZISSUE", issue.getPk())
	    			.query();

	    	return exercises;

	    } catch (Exception e) {

	    	String msg = ExceptionFormatter.formatMultiLine("Could not get exercises for issue: " + issue, e);
	    	logger.error(msg, e);
	    	throw new PersistenceException(msg, e);
	    }
	    
	}
	
	// fetch ALL Exercises (ordered) of this Issuedef and ExerciseGroup
	public List<ILPExercise> fetchAllExercisesFromIssueAndExerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		
		List<ILPExercise> results = new ArrayList<ILPExercise>();
	    if(issue == null)
	        return results;
 
	    try {
	    	
	    	Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder()
	    			.orderBy("ZORDER", true)
	    			.where();
	    	where.eq("ZISSUE", issue.getPk())
	    			.and().eq("ZGROUP", exerciseGroup.getCode()).query();
	    			
	    	
	        results = where.query();
			  
	    } catch(Exception e) {
	    	
	    	String msg = ExceptionFormatter.formatMultiLine("Could not get exercises for issue: " + issue, e);
	    	logger.error(msg, e);
	    	throw new PersistenceException(msg, e);
	    }
	    
	    return results;
	}
	// Returns ordered exercises of this issue with exerciseGroup.
	public List<ILPExercise> fetchExercisesFromIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException {
		
	    // Returns null, not an empty list, for a null issue.
	    if(issue == null)
	        return null;

		// A null group means the comprehension group, as in
		// fetchSelectedOrFirstExerciseFromIssue_exerciseGroup.
		if( exerciseGroup == null )
			exerciseGroup = ILPExercise.ExerciseGroup.EXERCISE_GROUP_COMPREHENSION;
 
	    try {
	    
			// Sort exercises by the sort field for exercises of the given group.
			String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(issue, exerciseGroup);
			String sqlSortField = ILPExercise.sqlFieldForName(sortField);
	    	  	
	    	return persistenceManager.getExerciseDao().queryBuilder()
    			    			                .orderBy(sqlSortField, true)
    			    			                .where()
    			    			                    .eq("ZISSUE", issue.getPk())
    			    			                .and()
    			    			                    .eq("ZGROUP", exerciseGroup.getCode())
    			    			                .query();
	    	
			  
	    } catch(Exception e) {
	    	
	    	String msg = ExceptionFormatter.formatMultiLine("Could not get exercises with exerciseGroup: " + exerciseGroup + " for issue: " + issue, e);
	    	logger.error(msg, e);
	    	throw new PersistenceException(msg, e);
	    }
	    	
	}
	

	/**
	 * Returns exercise PKs of the issue. An empty group list takes all exercises of the issue.
	 * Otherwise the exercises of each listed group are fetched and concatenated. aIssue and
	 * aExerciseGroups must not be null.
	 */
	public List<Integer> fetchExercisePksFromIssue_exerciseTypes_exerciseGroups_exerciseSubGroups(ILPIssueDef aIssue,
			List<ILPExercise.ExerciseType> aExerciseTypes, List<ILPExercise.ExerciseGroup> aExerciseGroups,
			List<ILPExercise.ExerciseSubGroup> aSubGroups) throws PersistenceException {
		
		List<ILPExercise> exercises = new ArrayList<ILPExercise>();	
		
		if (aExerciseGroups.isEmpty()) {
			exercises.addAll(aIssue.getExercises());
		} else {
			for (ILPExercise.ExerciseGroup exerciseGroup: aExerciseGroups) {
				exercises.addAll(fetchExercisesFromIssue_exerciseGroup(aIssue, exerciseGroup));
			}
		}
		
		List<Integer> pkList = new ArrayList<Integer>();
		for (ILPExercise exercise: exercises) {
			// A null or empty type list means no restriction. When types are given, an exercise
			// with a null type is skipped.
			if (!((aExerciseTypes==null || aExerciseTypes.isEmpty()) || 
				(exercise.getExerciseType() != null && 
				aExerciseTypes.contains(exercise.getExerciseType())))) {
				continue;
			}
			
			// Same rule for subgroups: null or empty accepts all, and a null subgroup fails a
			// non-empty list.
			if (!((aSubGroups==null || aSubGroups.isEmpty()) || 
					(exercise.getSubGroup() != null && 
				 aSubGroups.contains(exercise.getSubGroup())))) {
					continue;
				}
				
			pkList.add(exercise.getPk());
		}
		return pkList;
	}	
	
	 // Returns the exercises with the given pks, skipping those that cannot be fetched.
	 public List<ILPExercise> fetchExercisesWithPks(List<Integer> pks) 
	    {
	        List<ILPExercise> exercises = new ArrayList<ILPExercise>();
	        Iterator<Integer> iterator = pks.iterator();
	        
	        do 
	        {
	            if(!iterator.hasNext())
	                break;
	            int pk = ((Integer)iterator.next()).intValue();
	            ILPExercise ex;
	            
	            try 
	            {
	                ex = fetchExerciseWithPk(pk);
	            }catch(PersistenceException e) {
	                continue;
	            }
	            exercises.add(ex);	            
	            
	        }while(true);
	        return exercises;
	    }
	
	// Returns ordered children exercises of given exercise.
	public List<ILPExercise> fetchChildExercisesOfExercise(ILPExercise parentExercise) throws PersistenceException
	{
	 
	    try {
	    	// Sort child exercises by exerciseGroup sort field if there is one. Otherwise by order.
		    String sortField = ILPExercise.sortFieldForIssue_exerciseGroup(parentExercise.getIssue(), parentExercise.getExerciseGroup());
	    	// Falls back to ZORDER when the group has no sort field.
	    	String sqlSortField = (sortField != null) ? ILPExercise.sqlFieldForName(sortField) : "ZORDER";

	    	// Children are limited to the parent's issue and group as well as ZPARENT.
	    	List<ILPExercise> exercises = 
	    			persistenceManager.getExerciseDao().queryBuilder()
	    				.orderBy(sqlSortField, true)
	    				.where()
	    				    .eq("ZISSUE", parentExercise.getIssue().getPk())
	    				.and()
	    	    			.eq("ZGROUP", parentExercise.getExerciseGroup().getCode())
	    	    		.and()
	    	    			.eq("ZPARENT", parentExercise.getPk())
	    	    		.query();
			
	    	return exercises;
			
	    } catch(SQLException e) {
	    	
	    	String msg = ExceptionFormatter.formatMultiLine("Could not get child exercises from: " + parentExercise, e);
	    	logger.error(msg, e);
	    	throw new PersistenceException(msg, e);
	    } 
	}
	
	// Resource
	// ---------------------------------
	
	// Fetch all resources related to exercise, if no resourceRefs are given, or those which have the one of resourceRefs
	public List<ILPResource> fetchReferencedResourcesOfExercise(ILPExercise exercise, ILPResource.ResourceReference[] resourceRefs) 
			throws PersistenceException
	{
		try {
			List<ILPResource> resources = persistenceManager.lookupReferencedResourcesForExercise(exercise);
			
			List<ILPResource> result = new ArrayList<ILPResource>();
		    // A null resourceRefs returns all referenced resources. An empty array returns none.
		    if(resourceRefs != null) 
		    {
		        Iterator<ILPResource> iterator = resources.iterator();
		        do 
		        {
		            if(!iterator.hasNext())
		                break;
		            ILPResource res = (ILPResource)iterator.next();
		            ILPResource.ResourceReference refs[] = resourceRefs;
		            int i = 0;
		            int len = refs.length;
		            do 
		            {
		                // Stops at the first matching reference, so each resource is added at most
		                // once and resource order is kept.
		                if(i >= len)
		                    break;
		                ILPResource.ResourceReference ref = refs[i];
		                if(ref.equals(res.getResourceReference())) 
		                {
		                    result.add(res);
		                    break;
		                }
		                i++;
		            } while(true);
		        } while(true);
		        resources = result;
		    } 

			return resources;
		
		} catch(SQLException e) { 
	    	
	    	String msg = ExceptionFormatter.formatMultiLine("Could not get referenced resources of exercise: " + exercise, e);
	    	logger.error(msg, e);
	    	throw new PersistenceException(msg, e);
		}
	
	}
	
 	// Returns a QueryBuilder for the pks of Exercises of the given issue and in the given exerciseGroup.
	// Leave exerciseGroup null for all.
	private QueryBuilder<ILPExercise, Integer> getExerciseQueryBuilder(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException
	{		
		QueryBuilder<ILPExercise, Integer> queryBuilder = persistenceManager.getExerciseDao().queryBuilder();	
		// Selects only Z_PK so the builder can serve as an IN subquery.
		queryBuilder.selectColumns("Z_PK");
		try 
		{
			Where<ILPExercise, Integer> where = queryBuilder.orderBy("ZEXERCISEID", true).where();
			where.eq("ZISSUE", issue.getPk());
			
			// A null group or ANY means all groups of the issue.
			if (exerciseGroup != null && !exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY))
				where.and().eq("ZGROUP", exerciseGroup.getCode());

		} 
		catch (SQLException e) 
		{
			throw new PersistenceException("Could not query exercise", e);
		}
					
		return queryBuilder;
	}
	
	// Returns the number of exercises of all issues in the course.
	public long countExercisesOfCourse(ILPCourseDef course)
	{				
		if( course == null )
			return 0;			
	

		try 
		{
			QueryBuilder<ILPIssueDef, Integer> queryBuilder = getIssueQueryBuilder(course);
			// The issue query runs first, and its result list is passed to in().
			return persistenceManager.getExerciseDao().countOf(persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where()
					.in("ZISSUE", queryBuilder.query())
					.prepare());
		} 
		catch (Exception e) 
		{	
			String msg = ExceptionFormatter.formatMultiLine("Could not count exercises of course: " + course.getCourseId(), e);
			logger.error(msg, e);
		}
		
		return 0;
	}
	
	// Returns the number of exercises of that issue with exerciseGroup.
	// Leave exerciseGroup null to count all exercises of that issue.
	public long countExercisesOfIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup) throws PersistenceException
	{				
		if(issue == null)
			return 0;			

		try 
		{
			Where<ILPExercise, Integer> where = persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where().eq("ZISSUE", issue.getPk());
			// A null group or ANY counts all exercises of the issue.
			if (exerciseGroup != null && !exerciseGroup.equals(ILPExercise.ExerciseGroup.EXERCISE_GROUP_ANY))
				where.and().eq("ZGROUP", exerciseGroup.getCode());
			
			return persistenceManager.getExerciseDao().countOf(where.prepare());	
			
		} 
		catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatMultiLine("Could not count exercises with group: " + exerciseGroup + " of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}
	
	// Returns the number of processed exercises of that issue with exerciseGroup.
	public long countProcessedExercisesOfIssue_exerciseGroup(ILPIssueDef issue, ILPExercise.ExerciseGroup exerciseGroup)throws PersistenceException
	{				
		// A null group returns 0 here, whereas countExercisesOfIssue_exerciseGroup counts all
		// groups for null.
		if( issue == null || exerciseGroup == null )
			return 0;
			
		try 
		{
			return
			persistenceManager.getExerciseDao().countOf(persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", issue.getPk())
			        .and()
		            .eq("ZGROUP", exerciseGroup.getCode())
		            .and()
					.eq("ZPROCESSED", true)
	                .prepare());
		}
		catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatMultiLine("Could not count processed topics of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	 
	}

	// Returns the number of accessed exercises of that issue.
	public long countAccessedExercisesOfIssue(ILPIssueDef issue) throws PersistenceException
	{				
		if( issue == null )
			return 0;			

		try 
		{
			// An exercise counts as accessed when ZLASTACCESS is set.
			return persistenceManager.getExerciseDao().countOf(persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where()
					.eq("ZISSUE", issue.getPk())
					.and()
					.isNotNull("ZLASTACCESS")
					.prepare());
		} 
		catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatMultiLine("Could not count accessed exercises of issue: " + issue.getIssueId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}
	
	// Returns the number of accessed exercises of that course.
	public long countAccessedExercisesOfCourse(ILPCourseDef course) throws PersistenceException
	{				
		if( course == null )
			return 0;			

		try 
		{
			// Same accessed rule as for an issue, applied across all issues of the course.
			QueryBuilder<ILPIssueDef, Integer> queryBuilder = getIssueQueryBuilder(course);
			return persistenceManager.getExerciseDao().countOf(persistenceManager.getExerciseDao().queryBuilder().setCountOf(true).where()
					.isNotNull("ZLASTACCESS")
					.and ()
				    .in("ZISSUE", queryBuilder.query())
					.prepare());      
		} 
		catch (SQLException e) 
		{
			String msg = ExceptionFormatter.formatMultiLine("Could not count accessed exercises of course: " + course.getCourseId(), e);
			logger.error(msg, e);
			throw new PersistenceException(msg, e);
		}
	}

}
