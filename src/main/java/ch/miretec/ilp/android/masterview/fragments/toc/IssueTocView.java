/*
 * Shows the issues of one course as a list and broadcasts the user's pick through the event
 * broker. Sections taken from the course's "issueSections" property are placed into the list as
 * title-only entries. The constructor takes the broker from the context when that context
 * implements EventBrokerInterface, and it inflates the content menu; initIssueList then has to be
 * called to fill and wire the list. A click stores the current topic and exercise, synchronizes
 * the registry, posts "issueChanged" and finally notifies the listener passed to the constructor.
 */
package ch.miretec.ilp.android.masterview.fragments.toc;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import ch.miretec.ilp.android.base.R;
import ch.miretec.ilp.android.base.event.EventBroker;
import ch.miretec.ilp.android.base.event.EventBrokerInterface;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.IssuesAdapter;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPTransientIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueTocView extends LinearLayout {

    private static ILogger logger = ILPLogManager.getLogger( IssueTocView.class );

    private View.OnClickListener onClickListener;

    private EventBroker eventBroker;

    public IssueTocView(Context context, View.OnClickListener onClickListener) {
        super( context );
        if( context instanceof EventBrokerInterface ) {
            // Without a broker-aware context, eventBroker stays null and the events below are
            // skipped.
            eventBroker = ((EventBrokerInterface) context).getEventBroker();
        }
        setOrientation( LinearLayout.HORIZONTAL );
        LayoutInflater mInflater = (LayoutInflater) context.getSystemService( Context.LAYOUT_INFLATER_SERVICE );
        mInflater.inflate( R.layout.content_menu, this, true );

        this.onClickListener = onClickListener;
    }

    public void initIssueList(String courseId, String reference) {
        final ListView listView = (ListView) findViewById( R.id.issue_list );
        List<ILPIssueDef> issues = new ArrayList<ILPIssueDef>();
        try {
            ILPCourseDef course = ILPCourseManager.instance().fetchCourseWithId_reference(
                    courseId, reference );

            if (course != null) {
                // Issues are fetched only when the course exists; otherwise the list stays empty.
                issues = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(courseId,
                        reference);
                // if a section property is set add section titles as transient issues
                String propertyString = course.propertyStringWithName_defaultValue("issueSections", null);
                if (propertyString != null) {
                    List<ILPIssueDef> finalIssues = new ArrayList<>();
                    for (ILPIssueDef issue : issues) {
                        // The property is read as semicolon-separated id=title pairs. Prefixing
                        // ";" lets the first pair match like the others and keeps issue "A" from
                        // matching a pair "BA=x". With "A=Basics;C=Advanced", issue A gets a
                        // section titled "Basics" placed before it.
                        String searchString = String.format(";%s=", issue.getIssueId());
                        if ((";" + propertyString).contains(searchString)) {
                            // create section entry
                            String title = StringHelper.extractStringFrom_after_until(";" + propertyString, searchString, ";");
                            ILPTransientIssueDef section = new ILPTransientIssueDef();
                            section.setCourse(course);
                            section.setTitle(title);
                            finalIssues.add(section);
                        }
                        finalIssues.add(issue);
                    }
                    issues = finalIssues;
                }
            }

        } catch (PersistenceException e) {
            logger.error( "Could not fetch issues from course: " + courseId );
        }
        IssuesAdapter courseTopicsAdapter = new IssuesAdapter( this.getContext(), issues );
        listView.setAdapter( courseTopicsAdapter );
        listView.setOnItemClickListener( new AdapterView.OnItemClickListener() {

            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {

                ILPIssueDef issue = (ILPIssueDef) parent.getItemAtPosition( position );

                // ignore issues that contain no topics or exercises
                if( !ILPBookHelper.hasIssueTopicsOrExercisesLoaded( issue ) ) {
                    return;
                }

                storeCurrentModel( issue );
                ILPBookRegistry.instance().synchronizeOnIssueChange( issue );

                issueSelected( issue );
                if( onClickListener != null ) {
                    onClickListener.onClick( IssueTocView.this );
                }
            }
        } );
    }

    /**
     * Sends the selected issue under both store events before the registry switches to it; nothing
     * is sent, and nothing is logged, without a broker.
     */
    protected void storeCurrentModel(ILPIssueDef issue) {
        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "issue", issue );
        if( eventBroker != null ) {
            eventBroker.send( "storeCurrentTopic", params );
            eventBroker.send( "storeCurrentExercise", params );
        }
    }

    protected void issueSelected(ILPIssueDef theSelectedIssue) {

        Map<String, Object> params = new HashMap<String, Object>();
        params.put( "issue", theSelectedIssue );
        if( eventBroker != null ) {
            eventBroker.post( "issueChanged", params );
        }
        else {
            logger.warn( "Event broker null. Could not post event issueChanged. Maybe a dangling object." );
        }

    }
}
