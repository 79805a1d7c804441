/*
 * Shows the current course's issues as a phone list for the media view and reports selections
 * through the view mediator. onCreateView reads the optional toggleAllIssues argument, inflates
 * masterView, runs the inherited setup steps and fills the list. It finally sets up the header
 * with the course title, the course symbol and a select-all checkbox preset from that argument.
 * Choosing an issue that has topics or exercises loaded hands it to issueSelected and posts
 * mediaIssueChanged. Toggling the checkbox posts mediaSelectAllIssues with the new state, and an
 * issueChanged event from the broker triggers configureAndReload.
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

public class IssueTocMediaPhoneFragment extends AbstractMasterContentFragment {
   private static ILogger logger = ILPLogManager.getLogger(IssueTocMediaPhoneFragment.class);

   private IssuesAdapter issuesAdapter;
   private ListView issueListView;
   private List<ILPIssueDef> issues;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      // Stays false when the fragment has no arguments or the key is absent.
      boolean toggleAll = false;
      if (getArguments() != null) {
         toggleAll = getArguments().getBoolean("toggleAllIssues", false);
      }
      // masterView must be inflated first, since every later step looks up its views in it;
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
      // The handler is recorded in eventHandlers even when there is no broker to subscribe it to.
      if (eventBroker != null) {
         eventBroker.subscribe("issueChanged", issueChangedHandler);
      }
      eventHandlers.add(issueChangedHandler);
   }

   @Override
   protected void createContentViewer(View parent) {
      issueListView = (ListView) parent.findViewById(R.id.masterViewList);
      try {
         // On PersistenceException only the message is logged, and issues keeps its previous value
         // (null on a fresh instance), which is then passed to the adapter.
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
            ILPIssueDef currentSelectedIssue = (ILPIssueDef) parent.getItemAtPosition(position);
            // Taps on issues whose topics or exercises are not loaded are ignored: nothing is
            // selected and no event is posted.
            if (!ILPBookHelper.hasIssueTopicsOrExercisesLoaded(currentSelectedIssue)) {
               return;
            }
            issueSelected(currentSelectedIssue);
            issueListView.setSelection(position);
            issueListView.invalidateViews();

            Map<String, Object> data = new HashMap<String, Object>();
            // The event carries an empty payload, so listeners learn only that the media issue
            // changed.
            ILPViewRegistry.instance().getViewMediator().postEvent("mediaIssueChanged", data);
         }
      });
      refreshData();
   }

   /**
    * This and the three overrides below are empty, so the hooks, including this one called from
    * onCreateView, do nothing here.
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
         // A null currentIssue or course throws here; the catch below logs it, and the remaining
         // steps, including attaching the checkbox listener, are skipped.
         ILPCourseDef course = currentIssue.getCourse();
         historyTitle.setText(course.getTitle());
         Bitmap courseSymbolbitmap = (Bitmap) ILPSettingsHelper.instance().symbolImageForCourse_selected(course, true).getObject();
         courseSymbol.setImageBitmap(courseSymbolbitmap);

         // Setting even an empty listener makes the section clickable, so taps on it are consumed
         // with no effect.
         section.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) {
               // DO NOTHING
            }
         });
         // The checked state is applied before the listener is attached, so presetting it from the
         // argument posts no event.
         selectAllIssuesButton.setChecked(allIssuesSelected);
         selectAllIssuesButton.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
               Map<String, Object> data = new HashMap<String, Object>();
               // For example, unchecking the box posts mediaSelectAllIssues with selected set to
               // false.
               data.put("selected", isChecked);
               ILPViewRegistry.instance().getViewMediator().postEvent("mediaSelectAllIssues", data);
            }
         });
         resetEventListener();
      } catch (Exception e) {
         logger.error("Could not configure phone toolbar", e);
      }
   }

   /**
    * Removes this fragment in its own committed transaction; any exception, such as having no
    * fragment manager, is logged as a warning rather than rethrown.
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
