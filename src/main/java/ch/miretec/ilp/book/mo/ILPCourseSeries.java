/*
 * Maps a course series row through ORMLite: an identifier, a title, a nullable course-based flag
 * and the course products that point at the series. isCourseBased turns the nullable flag into a
 * plain boolean, and getCourseProducts lazily assigns and loads the product collection through the
 * series DAO when ORMLite has not injected it.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseRegistry;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.dao.ForeignCollection;
import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.field.ForeignCollectionField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;

@DatabaseTable(tableName = "ZILPCOURSESERIES")
public class ILPCourseSeries extends AbstractCoreDataModel {

    private static ILogger logger = ILPLogManager.getLogger(ILPCourseSeries.class);

    public static final String COURSE_BASED_FIELD_NAME = "ZCOURSEBASED";
    public static final String COURSE_IDENTIFIER_FIELD_NAME = "ZCOURSEIDENTIFIER";
    public static final String TITLE_FIELD_NAME = "ZTITLE";

    @DatabaseField(columnName = COURSE_IDENTIFIER_FIELD_NAME)
    private String courseIdentifier;

    @DatabaseField(columnName = TITLE_FIELD_NAME)
    private String title;

    @DatabaseField(columnName = COURSE_BASED_FIELD_NAME)
    private Boolean courseBased;

    /**
     * Lazy foreign collection of the products whose foreign key refers to this series; null until
     * injected or assigned by getCourseProducts.
     */
    @ForeignCollectionField
    private ForeignCollection<ILPCourseProduct> courseProducts;

    public String getCourseIdentifier() {
        return courseIdentifier;
    }

    public void setCourseIdentifier(String courseIdentifier) {
        this.courseIdentifier = courseIdentifier;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public Boolean getCourseBased() {
        return courseBased;
    }

    public void setCourseBased(Boolean courseBased) {
        this.courseBased = courseBased;
    }

    /**
     * An unset flag counts as false, so courses in such a series report themselves as issue based.
     */
    public boolean isCourseBased() {
        if (getCourseBased() == null) {
            return false;
        }

        return getCourseBased();
    }

    /**
     * On SQLException the error is logged and the view helper shows the internal error notice to
     * the user, and the returned collection may still be null, so callers must check it.
     */
    public ForeignCollection<ILPCourseProduct> getCourseProducts() {

        if (courseProducts == null) {
            try {
                ILPPersistenceManager.instance().getCourseSeriesDao().assignEmptyForeignCollection(this, "courseProducts");
                courseProducts.refreshCollection();
            } catch (SQLException e) {
                logger.error("Could not create empty foreign collection for eproduct.properties", e);
                ILPBaseRegistry.instance().getViewHelper().displayNoticeCode("message.internalError");
            }
        }
        return courseProducts;
    }

    public void setCourseProducts(ForeignCollection<ILPCourseProduct> courseProducts) {
        this.courseProducts = courseProducts;
    }

}
