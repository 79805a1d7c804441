/*
 * Builds the phone list of other course holders the user can switch to. onCreateView inflates the
 * layout and binds an adapter to the shared courseHolders list. onStart refills that list from the
 * view mediator's holders, leaving out the current course, and then shows or hides the header
 * depending on whether any entries remain. Tapping a row navigates to that holder and posts a
 * title change with its display name, followed by a request to close the left menu.
 */
package ch.miretec.ilp.android.masterview.fragments.toc.phone;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import ch.miretec.ilp.android.base.AndroidTabBarHolder;
import ch.miretec.ilp.android.masterview.R;
import ch.miretec.ilp.android.masterview.fragments.toc.adapter.CourseSelectionPhoneAdapter;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.co.LocalizedString;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.co.ILPViewRegistry;
import ch.miretec.ilp.view.ILPTabBarHolder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;

public class IssueCourseTocPhoneFragment extends Fragment {
   private static ILogger logger = ILPLogManager.getLogger(IssueCourseTocPhoneFragment.class);

   private View view;
   private ListView courseListView;
   private CourseSelectionPhoneAdapter courseSelectionAdapter;
   /**
    * Backing list shared with courseSelectionAdapter; it is cleared and refilled in place and
    * never replaced, so the adapter always sees the same instance.
    */
   private List<AndroidTabBarHolder> courseHolders;

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
      view = inflater.inflate(R.layout.issue_course_phone_fragm, container, false);
      initCourseList();
      return view;
   }

   @Override
   public void onStart() {
      // The list must be rebuilt before configureHeader runs, because the header's visibility is
      // decided by whether courseHolders is empty.
      updateCourseList();
      configureHeader();
      super.onStart();
   }

   private void initCourseList() {
      courseHolders = new ArrayList<AndroidTabBarHolder>();
      courseListView = (ListView) view.findViewById(R.id.courseSelectionList);
      courseSelectionAdapter = new CourseSelectionPhoneAdapter(getActivity(), courseHolders);
      courseListView.setAdapter(courseSelectionAdapter);
      courseListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

         @Override public void onItemClick(AdapterView<?> parent, View adapter, int position, long id) {
            // The position indexes courseHolders directly, which matches the rows because the
            // adapter was built on the same list.
            AndroidTabBarHolder selectedHolder = courseHolders.get(position);
            ILPViewRegistry.instance().getViewMediator().navigateToHolder(selectedHolder);
            courseListView.invalidateViews();
            Map<String, Object> data = new HashMap<String, Object>();
            data.put("title", selectedHolder.getDisplayName());
            ILPViewRegistry.instance().getViewMediator().postEvent("toolbarTitleCahnged", data );
            ILPViewRegistry.instance().getViewMediator().postEvent("closeLeftMenu", new HashMap<String, Object>());
         }
      });
   }

   private void updateCourseList() {
      courseHolders.clear();
      ILPCourseDef currentCourse = ILPBookRegistry.instance().getCurrentCourse();
      for (ILPTabBarHolder tabBarHolder : ILPViewRegistry.instance().getViewMediator().getHolders()) {
         try {
            AndroidTabBarHolder holder = (AndroidTabBarHolder) tabBarHolder;
            if (holder.isCourseHolder()) {
               // A course holder is listed when there is no current course, or when its course id
               // or its reference differs. Only a holder matching both is left out: with a current
               // course of id A and reference r1, a holder A/r2 is listed but A/r1 is not.
               if (currentCourse == null || (!currentCourse.getCourseId().equals(holder.getCourseId()) || !currentCourse.getReference().equals(holder.getCourseReference()))) {
                  courseHolders.add(holder);
               }
            }
         } catch (Exception e) {
            logger.error("Could not add holder to course selection list. holder: " + tabBarHolder, e);
         }
      }
      // The adapter is told about the new contents on the UI thread.
      getActivity().runOnUiThread(new Runnable() {
         @Override public void run() {
            courseSelectionAdapter.notifyDataSetChanged();
         }
      });
   }

   public void configureHeader() {
      TextView header = (TextView) view.findViewById(R.id.course_selection_title);
      header.setText(LocalizedString.getInstance().lookup("label.course.toc.header.moreTitles"));
      View deviderView = view.findViewById(R.id.course_selection_title_divider);
      // isEmpty also treats null as empty; with no other courses, both the header and its divider
      // are removed from the layout.
      if (CollectionUtils.isEmpty(courseHolders)) {
         header.setVisibility(View.GONE);
         deviderView.setVisibility(View.GONE);
      } else {
         header.setVisibility(View.VISIBLE);
         deviderView.setVisibility(View.VISIBLE);
      }
   }

}
