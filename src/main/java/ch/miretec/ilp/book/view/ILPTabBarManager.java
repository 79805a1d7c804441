package ch.miretec.ilp.book.view;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.ConverterUtil;
import ch.miretec.ilp.base.he.ExtendedHashMap;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookRegistry;
import ch.miretec.ilp.book.co.ILPProfileManager;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.pe.ILPCourseManager;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;
import ch.miretec.ilp.book.pe.PersistenceException;

import com.j256.ormlite.misc.TransactionManager;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

/**
 * Manages the arrangement of the tabs of the screen bar.
 *
 */
public class ILPTabBarManager {

  private static ILogger logger = ILPLogManager.getLogger(ILPTabBarManager.class);

  // ================================================================================================================
  // Methods

  /**
   * Stores the tab order of the courses given in the parameters and sets the current course and issue again.
   *
   * @param parameters tab order as keys, course id and reference separated by "$#$" as values.
   */
  public static void storeTabBarOrderFromParameters(final ExtendedHashMap<String, String> parameters) {

    try {
      // Locks the shared connection source for the whole transaction, so code that locks the same
      // object cannot interleave. The tab-order updates commit together.
      synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
        TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {

          @Override
          public Void call() throws Exception {
            for (Map.Entry<String, String> curParameter : parameters.entrySet()) {

              // Get values
              int currOrder = ConverterUtil.convertToInteger_defaultValue(curParameter.getKey(), 0);
              // Splits each value at the "$#$" separator, e.g. "12$#$abc" gives course id "12" and
              // reference "abc".
              String currCourseId = StringHelper.extractStringFrom_until(curParameter.getValue(), "$#$");
              String currCourseReference = StringHelper.extractStringFrom_after(curParameter.getValue(), "$#$");

              // A failure for one course is logged and skipped. The remaining updates still run,
              // and the transaction is not rolled back.
              try {
                // get current course
                ILPCourseDef currentCourseDef = ILPCourseManager.instance().fetchCourseWithId_reference(currCourseId, currCourseReference);

                // set tab order
                currentCourseDef.setTabOrder(currOrder);

                // update
                ILPPersistenceManager.instance().getCourseDefDao().update(currentCourseDef);

              } catch (Exception e) {
                logger.error(String.format("Course not found with id: %s and ref: %s for tabOrder: %d", currCourseId, currCourseReference, currOrder), e);
              }

            }

            return null;
          }


        });
      }
    } catch (SQLException e) {
      // Even if the transaction fails, the current course and issue are still reset below.
      logger.error("Could not create transaction.", e);
    }



    // set current course again
    ILPCourseDef currentCourseDefNotToTab = ILPBookRegistry.instance().getCurrentCourse();
    // Starts as an empty list, so a failed fetch falls into the no-courses branch below.
    List<ILPCourseDef> courses = new ArrayList<ILPCourseDef>();
    try {
      courses = ILPCourseManager.instance().fetchCoursesSelectedOrderedByTab();
    } catch (PersistenceException e) {
      logger.warn("Could not fetch slected courses, reason: " + e);
    }
    if (courses.isEmpty()) {
      // When no courses are selected, the profile is left with no current course.
      ILPProfileManager.instance().getCurrentProfile().setCurrentCourse(null);
    }
    else {
      // A null or negative tab order is treated as a course removed from the tab bar, and the
      // first course in tab order replaces it.
      if ((currentCourseDefNotToTab == null) || (currentCourseDefNotToTab.getTabOrder() == null) || (currentCourseDefNotToTab.getTabOrder() < 0)) {
        // if here, current active course was removed and the first one selected again
        currentCourseDefNotToTab = courses.get(0);
      }
      // if here, tab order already set
      ILPProfileManager.instance().getCurrentProfile().setCurrentCourse(currentCourseDefNotToTab);
      // The issue is looked up for whichever course ended up current, so the course and issue stay
      // in step.
      ILPIssueDef issueDef = ILPProfileManager.instance().getCurrentProfile().currentIssueForCourseId_courseReference(currentCourseDefNotToTab.getCourseId(), currentCourseDefNotToTab.getReference(), true);
      ILPProfileManager.instance().getCurrentProfile().setCurrentIssue(issueDef);
    }

  }


}
