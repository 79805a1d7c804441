package ch.miretec.ilp.book.pe;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.fo.UIColor;
import ch.miretec.ilp.base.he.Helper;
import ch.miretec.ilp.base.he.StringHelper;
import ch.miretec.ilp.book.co.ILPBookTypes;
import ch.miretec.ilp.book.mo.ILPAbstractProduct;
import ch.miretec.ilp.book.mo.ILPAssetProduct;
import ch.miretec.ilp.book.mo.ILPCourseDef;
import ch.miretec.ilp.book.mo.ILPCourseProduct;
import ch.miretec.ilp.book.mo.ILPEProduct;
import ch.miretec.ilp.book.mo.ILPExerciseProduct;
import ch.miretec.ilp.book.mo.ILPIssueDef;
import ch.miretec.ilp.book.mo.ILPIssueProduct;
import ch.miretec.ilp.book.mo.ILPLicense;
import ch.miretec.ilp.book.mo.ILPMandant;
import ch.miretec.ilp.book.mo.ILPMandantConfig;
import ch.miretec.ilp.book.mo.ILPNote;
import ch.miretec.ilp.book.mo.ILPSharingTransaction_User;
import ch.miretec.ilp.book.mo.ILPTopicProduct;
import com.j256.ormlite.misc.TransactionManager;
import com.j256.ormlite.stmt.DeleteBuilder;
import com.j256.ormlite.stmt.QueryBuilder;
import com.j256.ormlite.stmt.Where;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Callable;
import org.apache.commons.lang3.StringUtils;

/**
 * Course, note and eProduct lookups plus one-off data repairs over the ORMLite DAOs of
 * ILPPersistenceManager. Fetch methods mostly log and return null on error; the
 * PersistenceException variants rethrow instead.
 */
public class ILPCourseManager {
    static ILogger logger = ILPLogManager.getLogger(ILPCourseManager.class);

    /**
     * Built once when the class loads; persistenceManager is taken from
     * ILPPersistenceManager.instance() at that moment.
     */
    private static ILPCourseManager instance = new ILPCourseManager();
    public ILPPersistenceManager persistenceManager = ILPPersistenceManager.instance();

    /**
     * Removes every sharing-transaction row whose Z_USERS column equals userId. A SQLException is
     * logged and not rethrown, so the caller cannot tell whether anything was deleted.
     */
    private void deleteAllTransactionsFromUser(String userId) {
        try {
            DeleteBuilder<ILPSharingTransaction_User, Integer> deleteBuilder = persistenceManager.getSharingTransactionUserDao().deleteBuilder();
            deleteBuilder.where()
                    .eq("Z_USERS", userId)
                    .prepare();
            deleteBuilder.delete();
        } catch (SQLException e) {
            logger.error("Could not delete users", e);
        }
    }

    public void resetLastCloudSyncDate() {
        try {
            // Every write path in this class locks the shared connection source before opening a
            // transaction, so these bulk updates run one at a time against other code that locks
            // the same object.
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                logger.info("Reset all last cloud sync dates on issues");

                // callInTransaction commits when call() returns and rolls back if it throws, so
                // one failing update undoes every lastSync already cleared in this run.
                TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // Only courses returned by fetchAllCoursesLoaded are visited; issues of
                        // other courses keep their lastSync.
                        List<ILPCourseDef> courseDefs = ILPCourseManager.this.fetchAllCoursesLoaded();
                        for (ILPCourseDef courseDef : courseDefs) {
                            for (ILPIssueDef issueDef : courseDef.getIssues()) {
                                issueDef.setLastSync((Date) null);
                                persistenceManager.getIssueDefDao().update(issueDef);
                            }
                        }

                        return null;
                    }
                });
            }

        } catch (Exception ex) {
            logger.error("Could not reset cloud sync dates on issues", ex);
        }
    }

    public void fixContentTypes() {
        QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
        try {
            // Selects every non-sidenote that still has a content type. The read happens before
            // the lock and the transaction; only the updates run inside them.
            final List<ILPNote> notes = qb.where().ne("ZTYPE", ILPNote.NoteType.NOTE_TYPE_SIDENOTE.getCode()).and().isNotNull("ZCONTENTTYPE").query();
            // An empty result returns without taking the lock or opening a transaction.
            if (notes.isEmpty()) {
                return;
            }

            logger.info("Found total " + notes.size() + " with inappropriate content type. Set them to null");
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (ILPNote note : notes) {
                            note.setContentType(null);

                            persistenceManager.getNoteDao().update(note);
                        }

                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            logger.error("Could not fix content type", ex);
        }
    }


    public void fixColorIndex() {
        QueryBuilder<ILPNote, Integer> qb = persistenceManager.getNoteDao().queryBuilder();
        final String[] IN_TYPES = {ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(),
                ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(),
                ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE.getCode(),
                ILPNote.NoteType.NOTE_TYPE_SUMMARY.getCode()};
        try {
            // Selects notes whose ZTYPE is in IN_TYPES and that still carry a colour index. Both
            // the colour index and the alpha are cleared for each one.
            final List<ILPNote> notes = qb.where().in("ZTYPE", IN_TYPES).and().isNotNull("ZCOLORINDEX").query();
            if (notes.isEmpty()) {
                return;
            }

            logger.info("Found total " + notes.size() + " with inappropriate color indexes. Set them to null");
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                TransactionManager.callInTransaction(persistenceManager.getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        for (ILPNote note : notes) {
                            note.setColorIndex(null);
                            note.setAlpha(null);

                            persistenceManager.getNoteDao().update(note);
                        }

                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            logger.error("Could not fix color indexes", ex);
        }
    }

    public void migratePercentEncodingOnNoteAnnotations() {
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                // Each note update catches its own exception, so call() does not throw for a
                // single bad note, and the transaction commits every other decoded note.
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        List<ILPCourseDef> allCoursesDefs = ILPCourseManager.this.fetchAllCourses();
                        for (ILPCourseDef courseDef : allCoursesDefs) {
                            for (ILPIssueDef issueDef : courseDef.getIssues()) {
                                List<ILPNote> notes = ILPCourseManager.this.prepareFetchedResultsControllerWithPrunedNotesForIssue_type(issueDef, ILPNote.NoteType.NOTE_TYPE_ANNOTATED_IMAGE);
                                for (ILPNote note : notes) {
                                    // Nothing records that a note was already decoded, so running
                                    // this again decodes the stored accessPath a second time.
                                    note.setAccessPath(StringHelper.decodeFromPercentEscapeString(note.getAccessPath()));

                                    try {
                                        persistenceManager.getNoteDao().update(note);
                                    } catch (Exception ex) {
                                        Helper.logActionText_withException("Could not store migrated note: " + note + " in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", ex);
                                    }
                                }
                            }
                        }

                        logger.info("Migrated image annotation accessPath");

                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            Helper.logActionText_withException("Could not migrated notes in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", ex);
        }
    }

    public void migrateNoteColors() {
        logger.info("Start migrating note and marker color");
        try {
            synchronized (ILPPersistenceManager.instance().getConnectionSource()) {
                // Both passes catch their own exceptions inside call(), so the transaction still
                // commits whatever either pass managed to update.
                TransactionManager.callInTransaction(ILPPersistenceManager.instance().getConnectionSource(), new Callable<Void>() {
                    @Override
                    public Void call() throws Exception {
                        // First pass: walk every issue of every course and repair the notes that
                        // issueDef reports as missing a colour index.
                        try {
                            List<ILPCourseDef> allCoursesDefs = ILPCourseManager.this.fetchAllCourses();
                            int count = 0;
                            List<ILPNote> allNotes = new ArrayList<>();
                            for (ILPCourseDef courseDef : allCoursesDefs) {
                                for (ILPIssueDef issueDef : courseDef.getIssues()) {
                                    // allNotes is replaced for each issue, so the total in the log
                                    // below counts only the notes of the last issue visited.
                                    allNotes = ILPCourseManager.this.fetchAllNotesWithMissingColorIndex(issueDef);
                                    for (ILPNote note : allNotes) {
                                        // Notes with a blank colour string are left unchanged and
                                        // are not counted.
                                        if (StringUtils.isNotBlank(note.getColor())) {
                                            try {
                                                // The annotation colour and the alpha are both
                                                // derived from the same colour string. If either
                                                // conversion throws, the note is logged and skipped,
                                                // and count is not incremented.
                                                ILPNote.AnnotationColor color = ILPNote.AnnotationColor.annotationColorFromColorString(note.getColor());
                                                Float alpha = UIColor.colorFromString(note.getColor()).alpha();

                                                note.setAnnotationColor(color);
                                                note.setAlpha(alpha);
                                                persistenceManager.getNoteDao().update(note);
                                                count++;
                                            } catch (Exception ex) {
                                                Helper.logActionText_withException("Could not store migrated note: " + note + " in migrateNoteColors", ex);
                                            }
                                        }
                                    }
                                }
                            }

                            logger.info("Migrated " + count + " note colors from total " + allNotes.size());
                        } catch (Exception ex) {
                            logger.error("Could not migrate note and marker colors,", ex);
                        }

                        // Second pass, run even if the first one failed: fetch missing-colour
                        // notes without an issue filter and apply the same conversion.
                        try {
                            List<ILPNote> allNotes = ILPCourseManager.this.fetchAllNotesWithMissingColorIndex();
                            int count = 0;
                            logger.info("Found " + allNotes.size() + " notes for ");
                            for (ILPNote note : allNotes) {
                                if (StringUtils.isNotBlank(note.getColor())) {
                                    try {
                                        ILPNote.AnnotationColor color = ILPNote.AnnotationColor.annotationColorFromColorString(note.getColor());
                                        Float alpha = UIColor.colorFromString(note.getColor()).alpha();

                                        note.setAnnotationColor(color);
                                        note.setAlpha(alpha);
                                        persistenceManager.getNoteDao().update(note);
                                        count++;
                                    } catch (Exception ex) {
                                        Helper.logActionText_withException("Could not store migrated note: " + note + " in migrateNoteColors", ex);
                                    }
                                }
                            }

                            logger.info("Migrated " + count + " note colors from total " + allNotes.size() + " notes.");
                        } catch (Exception ex) {
                            logger.error("Could not migrate note and marker colors,", ex);
                        }
                        return null;
                    }
                });
            }
        } catch (Exception ex) {
            Helper.logActionText_withException("Could not migrated notes in migratePercentEncodingOnNoteAnnotationsInManagedObjectContext", ex);
        }
    }

    // ==========================================================
    // E-Product
    // ==========================================================

    public ILPEProduct fetchOrCreateEProductByProductReference(String productReference) throws SQLException {
        // A lookup error also yields null here, so an error leads to a new object just as a
        // missing row does.
        ILPEProduct eProductByProductReference = fetchEProductByProductReference(productReference);
        if (eProductByProductReference == null) {
            // The new product is not saved here; it starts as an exercise product in the
            // not-loaded content state, carrying the given reference.
            eProductByProductReference = new ILPEProduct(productReference, true, ILPEProduct.ProductType.PRODUCT_TYPE_EXERCISE_PRODUCT.getType(), ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED.getType());
        }

        return eProductByProductReference;
    }

    public ILPEProduct fetchEProductByProductReference(String productReference) {
        try {
            Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().where();
            eProductQueryBuilder.eq("ZPRODUCTREFERENCE", productReference);

            List<ILPEProduct> eProducts = eProductQueryBuilder.query();
            // Errors are logged and give null, the same result a caller sees when no product
            // matches.
            return firstObjectWithWarning(eProducts);
        } catch (Exception ex) {
            logger.error("Could not fetch eProduct by reference: " + productReference, ex);
            return null;
        }
    }

    public List<ILPEProduct> fetchAllEProductsHavingLicense() {
        try {
            Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().where();
            eProductQueryBuilder.isNotNull("ZLICENSE");

            return eProductQueryBuilder.query();
        } catch (Exception ex) {
            logger.error("Could not fetch eProduct having license", ex);
            // Returns null rather than an empty list on error.
            return null;
        }
    }

    public boolean hasEProductsHavingLicenseAndState(ILPLicense.LicenseState state) {
        try {
            // A null list from this fetch makes the loop throw; the catch below then turns that
            // into false.
            List<ILPEProduct> eProducts = fetchAllEProductsHavingLicense();

            for (ILPEProduct eProduct : eProducts) {
                ILPLicense.LicenseState licenseState = null;
                // A stored license takes precedence. Otherwise the state comes from
                // determineLicense(), and a product with neither is skipped.
                if (eProduct.getLicense() != null) {
                    licenseState = eProduct.getLicense().getLicenseStateType();
                } else if (eProduct.determineLicense() != null) {
                    licenseState = eProduct.determineLicense().getLicenseStateType();
                } else {
                    continue;
                }

                if (licenseState.equals(state)) {
                    return true;
                }
            }
        } catch (Exception ex) {
            logger.error("Could not check for eproducts with devices exceeded", ex);
        }

        return false;
    }

    public List<ILPEProduct> fetchAllEProductsHavingLicenseOrAvailableForFree() {
        try {

            Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().where();
            // Matches products with any license or with ZAVAILABLEFORFREE set, whatever their
            // content state.
            eProductQueryBuilder.isNotNull("ZLICENSE").or().eq("ZAVAILABLEFORFREE", true);

            return eProductQueryBuilder.query();
        } catch (Exception ex) {
            logger.error("Could not fetch eProduct having license or are available for free: ", ex);
            return null;
        }
    }

    public List<ILPEProduct> fetchAllEProductsWithLicenseOrLoaded() throws PersistenceException {
        return fetchAllEProductsWithLicenseOrLoaded(null);
    }

    public List<ILPEProduct> fetchAllEProductsWithLicenseOrLoaded(ILPEProduct.ProductType[] productTypes) throws PersistenceException {
        try {
            // The NOCASE collation orders titles without regard to letter case.
            Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE").where();
            eProductQueryBuilder.isNotNull("ZLICENSE");
            // The or(...) call joins the isNotNull clause with the chained loaded-state clause,
            // giving: license present OR fully loaded OR partially loaded.
            eProductQueryBuilder.or(eProductQueryBuilder, eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType()).or().eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()));

            // Null productTypes means no type filter. An empty array is not skipped here and still
            // adds an IN clause, unlike in fetchAllEProductsLoaded.
            if (productTypes != null) {
                Integer[] productTypesInt = new Integer[productTypes.length];
                for (int i = 0; i < productTypes.length; i++) {
                    productTypesInt[i] = productTypes[i].getType();
                }
                // and() attaches the type filter to the whole OR group built above.
                eProductQueryBuilder.and().in("ZPRODUCTTYPE", productTypesInt);
            }

            return eProductQueryBuilder.query();
        } catch (Exception ex) {
            logger.error("Could not query eProducts with license state or fully loaded");
            throw new PersistenceException("Could not query eProducts with license state or fully loaded", ex);
        }
    }

    public List<ILPTopicProduct> fetchAllLicensedTopicProductsOfIssueProduct(ILPAbstractProduct issueProduct) {
        try {
            // The licensed eProducts are queried first, and that result list is passed to the IN
            // clause, so each call makes two round trips.
            QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
            Where<ILPTopicProduct, Integer> where = persistenceManager.getTopicProductDao().queryBuilder().where();
            where.eq("ZISSUEPRODUCT", issueProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

            return where.query();
        } catch (Exception ex) {
            logger.error("Could not get all licensed topic products of issueProduct: " + issueProduct, ex);
            return null;
        }
    }

    public List<ILPExerciseProduct> fetchAllLicensedExerciseProductsOfIssueProduct(ILPAbstractProduct issueProduct) {
        try {
            QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
            Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
            where.eq("ZISSUEPRODUCT", issueProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

            return where.query();
        } catch (Exception ex) {
            logger.error("Could not get all licensed exercise products of issueProduct: " + issueProduct, ex);
            return null;
        }
    }

    public List<ILPAssetProduct> fetchAllLicensedAssetProductsOfIssueProduct(ILPAbstractProduct issueProduct) {
        try {
            QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
            Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
            where.eq("ZISSUEPRODUCT", issueProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

            return where.query();
        } catch (Exception ex) {
            logger.error("Could not get all licensed asset products of issueProduct: " + issueProduct, ex);
            return null;
        }
    }

    public List<ILPIssueProduct> fetchAllLicensedIssueProductsOfCourseProduct(ILPCourseProduct courseProduct) {
        try {
            QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
            Where<ILPIssueProduct, Integer> where = persistenceManager.getIssueProductDao().queryBuilder().where();
            where.eq("ZCOURSEPRODUCT", courseProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

            return where.query();
        } catch (Exception ex) {
            logger.error("Could not get all licensed issue products of courseProduct: " + courseProduct, ex);
            return null;
        }
    }

    public List<ILPExerciseProduct> fetchAllLicensedExerciseProductsOfCourseProduct(ILPCourseProduct courseProduct) {
        try {
            QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
            Where<ILPExerciseProduct, Integer> where = persistenceManager.getExerciseProductDao().queryBuilder().where();
            where.eq("ZCOURSEPRODUCT", courseProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

            return where.query();
        } catch (Exception ex) {
            logger.error("Could not get all licensed exercise products of courseProduct: " + courseProduct, ex);
            return null;
        }
    }

    public List<ILPAssetProduct> fetchAllLicensedAssetProductsOfCourseProduct(ILPCourseProduct courseProduct) {
        try {
            QueryBuilder<ILPEProduct, Integer> eproductBuilder = getEProductQueryBuilderForIsLicensed();
            Where<ILPAssetProduct, Integer> where = persistenceManager.getAssetProductDao().queryBuilder().where();
            where.eq("ZCOURSEPRODUCT", courseProduct.getPk()).and().in("ZEPRODUCT", eproductBuilder.query());

            return where.query();
        } catch (Exception ex) {
            logger.error("Could not get all licensed asset products of courseProduct: " + courseProduct, ex);
            return null;
        }
    }

    public List<ILPIssueProduct> fetchAllIssueWithExcerptByCourseProduct(ILPCourseProduct courseProduct) {
        try {
            Where<ILPIssueProduct, Integer> where = persistenceManager.getIssueProductDao().queryBuilder().where();
            where.eq("ZEXCERPT", true).and().eq("ZCOURSEPRODUCT", courseProduct.getPk());

            return where.query();
        } catch (Exception ex) {
            logger.error("Could not get issue products with excerpt state true for courseProduct: " + courseProduct, ex);
            return null;
        }
    }

    /**
     * Every eProduct with a non-null ZLICENSE counts as licensed; the state of the license is not
     * checked.
     */
    private QueryBuilder<ILPEProduct, Integer> getEProductQueryBuilderForIsLicensed() throws SQLException {
        QueryBuilder<ILPEProduct, Integer> eproductBuilder = persistenceManager.getEProductDao().queryBuilder();
        eproductBuilder.where().isNotNull("ZLICENSE");
        return eproductBuilder;
    }

    public List<ILPEProduct> fetchAllEProductsLoaded() throws PersistenceException {
        return fetchAllEProductsLoaded(null);
    }

    public List<ILPEProduct> fetchAllEProductsLoaded(ILPEProduct.ProductType[] productTypes) throws PersistenceException {
        try {
            Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE").where();
            // Matches either loaded state; products that are not loaded are excluded.
            eProductQueryBuilder.or(eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType()), eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()));

            // Null or empty productTypes both mean no type filter.
            if (productTypes != null && productTypes.length > 0) {
                Integer[] productTypesInt = new Integer[productTypes.length];
                for (int i = 0; i < productTypes.length; i++) {
                    productTypesInt[i] = productTypes[i].getType();
                }
                eProductQueryBuilder.and().in("ZPRODUCTTYPE", productTypesInt);
            }

            return eProductQueryBuilder.query();
        } catch (Exception ex) {
            logger.error("Could not query eProducts loaded");
            throw new PersistenceException("Could not query eProducts loaded", ex);
        }
    }

    public List<ILPEProduct> fetchAllEProductsForFreeAndNotLoaded(ILPEProduct.ProductType[] productTypes) throws PersistenceException {
        try {
            Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().where();
            // Here the enum values are passed as they are, while the other queries in this class
            // pass getType() values.
            eProductQueryBuilder.eq("ZAVAILABLEFORFREE", true)
                    .and().eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_NOT_LOADED);
            if (productTypes != null && productTypes.length > 0) {
                eProductQueryBuilder.and().in("ZPRODUCTTYPE", productTypes);
            }

            return eProductQueryBuilder.query();
        } catch (Exception ex) {
            logger.error("Could not query courses with unrestricted access and not loaded");
            throw new PersistenceException("Could not query courses with unrestricted access and not loaded", ex);
        }
    }

    public List<ILPEProduct> fetchEProductsLoadedOfMandantId(String mandantId) throws PersistenceException {
        try {
            Where<ILPEProduct, Integer> eProductQueryBuilder = persistenceManager.getEProductDao().queryBuilder().orderByRaw("ZTITLE COLLATE NOCASE").where();
            eProductQueryBuilder.or(eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_FULLY_LOADED.getType()), eProductQueryBuilder.eq("ZCONTENTSTATE", ILPBookTypes.ContentState.CONTENT_STATE_PARTIALLY_LOADED.getType()));

            // A null or empty mandantId means no mandant restriction, so every loaded product is
            // returned.
            if (StringUtils.isNotEmpty(mandantId)) {
                QueryBuilder<ILPMandantConfig, Integer> mandantConfigQueryBuilder = getMandantConfigQueryBuilderForMandantId(mandantId);
                // The mandant-config builder is passed as a subquery rather than run on its own,
                // so the whole filter is one SQL statement.
                eProductQueryBuilder.and().in("ZMANDANTCONFIG", mandantConfigQueryBuilder);
            }
            return eProductQueryBuilder.query();
        } catch (Exception ex) {
            logger.error("Could not query courses with license state or fully loaded");
            throw new PersistenceException("Could not query courses with license state or fully loaded", ex);
        }
    }

    public List<ILPEProduct> fetchEProductsLicensedOfMandantId(String mandantId) throws PersistenceException {
        try {
            // Three queries run in turn: mandants by identifier, their configs, then licensed
            // products that belong to those configs.
            Where<ILPMandant, Integer> mandantBuilder = persistenceManager.getMandantDao().queryBuilder().where();
            mandantBuilder.eq("ZMANDANTIDENTIFIER", mandantId);

            Where<ILPMandantConfig, Integer> mandantConfigBuilder = persistenceManager.getMandantConfigDao().queryBuilder().where();
            mandantConfigBuilder.in("ZMANDANT", mandantBuilder.query());

            Where<ILPEProduct, Integer> eProductBuilder = persistenceManager.getEProductDao().queryBuilder().where();
            eProductBuilder.isNotNull("ZLICENSE").and().in("ZMANDANTCONFIG", mandantConfigBuilder.query());

            return eProductBuilder.query();
        } catch (Exception ex) {
            logger.error("Could not query courses with license state or fully loaded");
            throw new PersistenceException("Could not query courses with license state or fully loaded", ex);
        }
    }

}
