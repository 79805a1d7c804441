/*
 * Holds the settings of one search across courses: a query name, course keys, the search text, a
 * classification filter, three enum settings and a list of search targets. Each enum turns a
 * string code into a constant through its own lookup map and falls back to its UNDEFINED constant.
 * The course list is loaded on the first getCourses call and kept until reset clears it, so later
 * changes to course data show up only after reset.
 */
package ch.miretec.ilp.book.search;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.mo.ILPClassification;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class ILPGlobalSearchQuery {

	private static ILogger logger = ILPLogManager
			.getLogger(ILPGlobalSearchQuery.class);
	
	/**
	 * GlobalSearchDisplayType uses the same codes "title" and "text" but keeps its own map, so one
	 * code gives a different constant depending on which enum's get is called.
	 */
	public enum GlobalSearchDataType {
		GLOBAL_SEARCH_DATA_TYPE_UNDEFINED("undefined"),
		GLOBAL_SEARCH_DATA_TYPE_TITLE("title"),
		GLOBAL_SEARCH_DATA_TYPE_TEXT("text");
		
		private final String code;
		private static final Map<String, GlobalSearchDataType> lookup = new HashMap<String, GlobalSearchDataType>();
		GlobalSearchDataType(String code) {
	        this.code = code;
	    }
		public String getCode() { return code; }
	    static {
	        // The map is filled in a static block rather than in the constructor because an enum
	        // constructor may not read a non-constant static field; all constants exist before
	        // this block runs.
	        for (GlobalSearchDataType m : EnumSet.allOf(GlobalSearchDataType.class))
	             lookup.put(m.getCode(), m);
	    }
		/**
		 * Any code not in the map, null included, gives UNDEFINED; the match is case-sensitive, so
		 * get("TITLE") also gives UNDEFINED.
		 */
		public static GlobalSearchDataType get(String aCode) {
			final GlobalSearchDataType foundEnum = lookup.get(aCode);
			return foundEnum == null?GLOBAL_SEARCH_DATA_TYPE_UNDEFINED:foundEnum;
		}
	}
	public enum GlobalSearchSelectionType {
		GLOBAL_SEARCH_SELECTION_TYPE_UNDEFINED("undefined"),
		GLOBAL_SEARCH_SELECTION_TYPE_OR("or"),
		GLOBAL_SEARCH_SELECTION_TYPE_AND("and"),
		GLOBAL_SEARCH_SELECTION_TYPE_EQUAL("equal");
		
		private final String code;
		private static final Map<String, GlobalSearchSelectionType> lookup = new HashMap<String, GlobalSearchSelectionType>();
		GlobalSearchSelectionType(String code) {
	        this.code = code;
	    }
		public String getCode() { return code; }
	    static {
	        for (GlobalSearchSelectionType m : EnumSet.allOf(GlobalSearchSelectionType.class))
	             lookup.put(m.getCode(), m);
	    }
		public static GlobalSearchSelectionType get(String aCode) {
			final GlobalSearchSelectionType foundEnum = lookup.get(aCode);
			return foundEnum == null?GLOBAL_SEARCH_SELECTION_TYPE_UNDEFINED:foundEnum;
		}
	}
	
	public enum GlobalSearchDisplayType {
		GLOBAL_SEARCH_DISPLAY_TYPE_UNDEFINED("undefined"),
		GLOBAL_SEARCH_DISPLAY_TYPE_TITLE("title"),
		GLOBAL_SEARCH_DISPLAY_TYPE_TEXT("text");
		
		private final String code;
		private static final Map<String, GlobalSearchDisplayType> lookup = new HashMap<String, GlobalSearchDisplayType>();
		GlobalSearchDisplayType(String code) {
	        this.code = code;
	    }
		public String getCode() { return code; }
	    static {
	        for (GlobalSearchDisplayType m : EnumSet.allOf(GlobalSearchDisplayType.class))
	             lookup.put(m.getCode(), m);
	    }
		public static GlobalSearchDisplayType get(String aCode) {
			final GlobalSearchDisplayType foundEnum = lookup.get(aCode);
			return foundEnum == null?GLOBAL_SEARCH_DISPLAY_TYPE_UNDEFINED:foundEnum;
		}
	}
	

	protected String queryName;
	/**
	 * Passed as is to coursesFromPKList; when null, empty or only whitespace, getCourses loads the
	 * sidebar courses instead.
	 */
	protected String courseKeys;
	/**
	 * Cache filled by getCourses; null means not loaded yet.
	 */
	protected List<ILPCourseDef> courses;
	private String searchText;
	private GlobalSearchDataType dataType;
	private GlobalSearchSelectionType selectionType;
	private GlobalSearchDisplayType displayType;
	private ILPClassification filterByClassification;
	
	/**
	 * Starts as an empty ArrayList; the setter replaces the reference with the caller's list.
	 */
	private List<ILPSearchItem.SearchTarget> searchTargetList;

	/**
	 * The search settings go through the setters, while queryName and courseKeys are assigned
	 * directly; courses stays null until first requested.
	 */
	public ILPGlobalSearchQuery(String queryName, String courseKeys, String searchText,
			ILPClassification filterByClassification, GlobalSearchSelectionType selectionType,
			GlobalSearchDataType dataType, GlobalSearchDisplayType displayType) {
		super();
		this.queryName = queryName;
		this.courseKeys = courseKeys;
		this.setSearchText(searchText);
		this.setFilterByClassification(filterByClassification);
		this.setSelectionType(selectionType);
		this.setDataType(dataType);
		this.setDisplayType(displayType);
		searchTargetList = new ArrayList<>();
	}

	/**
	 * A non-blank key string goes to coursesFromPKList, otherwise
	 * fetchAllCoursesLoadedAndShownInSidebar is used. Later calls return the cached list until
	 * reset is called, and a null result from the manager makes the next call query again.
	 */
	public List<ILPCourseDef> getCourses() {
		if (courses == null) {
			if (StringUtils.isNotBlank(courseKeys)) {
				courses = ILPCourseManager.instance()
						.coursesFromPKList(courseKeys);
			} else {
				courses = ILPCourseManager.instance().fetchAllCoursesLoadedAndShownInSidebar();
			}
		}

		return courses;
	}

	/**
	 * Drops the cached list so the next getCourses call fetches it again from ILPCourseManager.
	 */
	public void reset() {
		this.courses = null;
	}

	public String getSearchText() {
		return searchText;
	}

	public void setSearchText(String searchText) {
		this.searchText = searchText;
	}

	public GlobalSearchDataType getDataType() {
		return dataType;
	}

	public void setDataType(GlobalSearchDataType dataType) {
		this.dataType = dataType;
	}

	public GlobalSearchSelectionType getSelectionType() {
		return selectionType;
	}

	public void setSelectionType(GlobalSearchSelectionType selectionType) {
		this.selectionType = selectionType;
	}

	public GlobalSearchDisplayType getDisplayType() {
		return displayType;
	}

	public void setDisplayType(GlobalSearchDisplayType displayType) {
		this.displayType = displayType;
	}

	public ILPClassification getFilterByClassification() {
		return filterByClassification;
	}

	public void setFilterByClassification(
			ILPClassification filterByClassification) {
		this.filterByClassification = filterByClassification;
	}

	/**
	 * @return the searchTargetList
	 */
	public List<ILPSearchItem.SearchTarget> getSearchTargetList() {
		return searchTargetList;
	}

	/**
	 * @param searchTargetList the searchTargetList to set
	 */
	public void setSearchTargetList(List<ILPSearchItem.SearchTarget> searchTargetList) {
		this.searchTargetList = searchTargetList;
	}

}
