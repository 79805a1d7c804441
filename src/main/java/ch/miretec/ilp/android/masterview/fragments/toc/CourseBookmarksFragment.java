/*
 * Bookmark table of contents that reuses the topic TOC but swaps in its own toolbar and a
 * bookmark-based topic source. Unlike its parent, it never auto-selects a topic on start.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;

import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.mo.ILPTopic;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.Collection;

/**
 * TOC for bookmarks
 */
public class CourseBookmarksFragment extends TopicTocFragment {

	private static ILogger logger = ILPLogManager.getLogger(CourseBookmarksFragment.class);

	/**
	 * Overridden as a no-op, so the stored selected topic is not restored here.
	 */
	@Override
	protected void selectRecentRow() {
		// do nothing
	}
	
	@Override
	public void onHiddenChanged(boolean hidden){
		super.onHiddenChanged(hidden);
	}
	
	/**
	 * Create the local toolbar for the bookmarks, including the 'all issues' button.
	 */
	@Override
	protected void createToolbar(View masterView) {
		
		LayoutInflater inflater = getActivity().getLayoutInflater();
		
		// Inflated straight into rightOptionContainer because attachToRoot is true.
		View innerView = inflater.inflate(R.layout.master_options_bookmark, rightOptionContainer, true);
		
		contentMenuLabel.setText(LocalizedString.getInstance().lookup("label.toolitem.bookmarks"));
		
		allIssuesButton = (ImageView)innerView.findViewById(R.id.all_issues_bookmark);
		
		initAllIssuesButton();
	}
	
	/**
	 * Retrieve the bookmarks resultsController from the CourseManager.
	 */
	protected Collection<ILPTopic> fetchTopics() {
		try {
			// The 'all issues' mode lists bookmarks of the whole course, otherwise only of the
			// current issue.
			if(masterViewController.isShowAllIssues()){
				return ILPCourseManager.instance().prepareFetchedResultsControllerWithTopicBookmarksOfCourse(currentIssue.getCourse());
			} else {
				return ILPCourseManager.instance().prepareFetchedResultsControllerWithTopicBookmarksOfIssue(currentIssue);
			}
			
			
		} catch (PersistenceException e) {
			logger.error("Could not fetch bookmarked topics from issue: " + currentIssue, e);
		}
		
		// Reached only after a persistence failure, so callers get an empty TOC instead of null.
		return new ArrayList<>();
	}
	
}
