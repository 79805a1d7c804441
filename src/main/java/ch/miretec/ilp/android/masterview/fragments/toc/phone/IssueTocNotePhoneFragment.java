/*
 * Shows the current course's issues as a phone list for the notes view and reports selections
 * through the view mediator. onCreateView reads the optional toggleAllIssues argument, inflates
 * masterView, runs the inherited setup steps and fills the list. It finally sets up the header
 * with the course title, the course symbol and a select-all checkbox preset from that argument.
 * Choosing an issue that has topics or exercises loaded hands it to issueSelected and posts
 * notesIssueChanged. Toggling the checkbox posts notesSelectAllIssues, and an issueChanged event
 * from the broker triggers configureAndReload.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.app.FragmentTransaction;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import ch.miretec.ilp.android.base.event.Event;
import ch.miretec.ilp.android.base.event.EventHandler;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.AbstractMasterContentFragment;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.IssuesAdapter;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookHelper;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.PersistenceException;
import ch.miretec.ilp.co.ILPSettingsHelper;
import ch.miretec.ilp.co.ILPViewRegistry;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class IssueTocNotePhoneFragment extends AbstractMasterContentFragment {
   private static ILogger logger = ILPLogManager.getLogger(IssueTocNotePhoneFragment.class);

   private IssuesAdapter issuesAdapter;
   private ListView issueListView;
   private List<ILPIssueDef> issues;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Stays false when there are no arguments or the key is missing.
      boolean toggleAll = false;
      if (getArguments() != null) {
         toggleAll = getArguments().getBoolean("toggleAllIssues", false);
      }

      // Every later step finds its views inside masterView, so it is inflated before them;
      // configurePhoneToolbar runs last.
      masterView = inflater.inflate(R.layout.master_view_issue_phone_frag, container, false);
      configureControls();
      initControllers();
      createContentViewer(masterView);
      hookToEvents();
      selectRecentRow();
      configurePhoneToolbar(toggleAll);
      return masterView;
   }

   @Override protected void hookToEvents() {
      EventHandler issueChangedHandler = new EventHandler() {
         @Override public void handleEvent(Event event) {
            configureAndReload();
         }
      };
      // Without a broker nothing is subscribed, but the handler is still kept in eventHandlers.
      if (eventBroker != null) {
         eventBroker.subscribe("issueChanged", issueChangedHandler);
      }
      eventHandlers.add(issueChangedHandler);
   }

   @Override
   protected void createContentViewer(View parent) {
      issueListView = (ListView) parent.findViewById(R.id.masterViewList);
      try {
         // If this throws PersistenceException, only the message is logged and issues keeps its
         // earlier value, null on a new instance, which the adapter then receives.
         issues = ILPCourseManager.instance().fetchAllIssuesOfCourse_courseReference(courseId, courseReference);
      } catch (PersistenceException e) {
         logger.error("Could not fetch issues from course, reason: " + e);
      }
      issuesAdapter = new IssuesAdapter(getActivity(), issues);
      issueListView.setAdapter(issuesAdapter);
      issueListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            logger.info("Issue selected");
            // The selected issue is read from the adapter through the parent view.
            ILPIssueDef currentSelectedIssue = (ILPIssueDef) parent.getItemAtPosition(position);
            // An issue with neither topics nor exercises loaded cannot be chosen; the tap returns
            // without selecting or posting anything.
            if (!ILPBookHelper.hasIssueTopicsOrExercisesLoaded(currentSelectedIssue)) {
               return;
            }
            issueSelected(currentSelectedIssue);
            issueListView.setSelection(position);
            issueListView.invalidateViews();

            Map<String, Object> data = new HashMap<String, Object>();
            // Only the event name matters here, since its payload map is empty.
            ILPViewRegistry.instance().getViewMediator().postEvent("notesIssueChanged", data);
         }
      });
      refreshData();
   }

   /**
    * These four hooks are overridden empty, so calling selectRecentRow from onCreateView has no
    * effect in this fragment.
    */
   @Override protected void selectRecentRow() {
      // DO NOTHING HERE
   }

   @Override protected void reloadCurrentModel() {
      // DO NOTHING HERE
   }

   @Override protected void reloadSettingsFilterByFilterState(String filterState) {
      // DO NOTHING HERE
   }

   @Override protected void createToolbar(View toolbarParentView) {
      // DO NOTHING HERE
   }

   private void configurePhoneToolbar(boolean allIssuesSelected) {
      try {
         RelativeLayout section = (RelativeLayout) masterView.findViewById(R.id.section_course);
         TextView headerTitle = (TextView) masterView.findViewById(R.id.issue_toc_title);
         TextView historyTitle = (TextView) masterView.findViewById(R.id.course_title);
         ImageView courseSymbol = (ImageView) masterView.findViewById(R.id.course_image);
         CheckBox selectAllIssuesButton = (CheckBox) masterView.findViewById(R.id.issue_select_all);

         String historyTitleText =  LocalizedString.getInstance().lookup("label.course.toc.header.allIssues");
         headerTitle.setText(historyTitleText);
         // If currentIssue or its course is null, this throws; the exception is logged below, and
         // the rest of the setup, including the checkbox listener, never runs.
         ILPCourseDef course = currentIssue.getCourse();
         historyTitle.setText(course.getTitle());
         Bitmap courseSymbolbitmap = (Bitmap) ILPSettingsHelper.instance().symbolImageForCourse_selected(course, true).getObject();
         courseSymbol.setImageBitmap(courseSymbolbitmap);

         // An empty click listener still makes the section clickable, so taps on it are swallowed.
         section.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
               // DO NOTHING
            }
         });
         // The initial state is set while no listener is attached, so it does not post
         // notesSelectAllIssues.
         selectAllIssuesButton.setChecked(allIssuesSelected);
         selectAllIssuesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               Map<String, Object> data = new HashMap<String, Object>();
               // For example, checking the box posts notesSelectAllIssues with selected set to
               // true.
               data.put("selected", isChecked);
               ILPViewRegistry.instance().getViewMediator().postEvent("notesSelectAllIssues", data);
            }
         });
         resetEventListener();
      } catch (Exception e) {
         logger.error("Could not configure phone toolbar", e);
      }
   }

   /**
    * Removes this fragment through a single committed transaction; failures are logged as warnings
    * instead of propagating.
    */
   private void removeMenuFragment() {
      try {
         FragmentTransaction ft = getFragmentManager().beginTransaction();
         ft.remove(this);
         ft.commit();
      } catch (Exception e) {
         logger.warn("Could not remove sub menu to right navigation drawer, reason: ", e);
      }
   }

}
