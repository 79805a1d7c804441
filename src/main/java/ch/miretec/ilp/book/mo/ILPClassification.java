/*
 * Maps a classification in ZILPCLASSIFICATION through ORMLite: a typed, named tag with an optional
 * mandant id and language code. The type is stored as an integer code and translated through the
 * nested ClassificationType enum, where any unknown or null code becomes CLASSIFICATION_TYPE_NONE.
 * Several getters call refreshClassification before they read a field. Lookups of related
 * exercises, topics and e-products go to ILPPersistenceManager; on SQLException they log and
 * return null. Classifications sort by name, and the localized name and type come from keys under
 * the label.classification. prefix.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPBaseSettingsHelper;
import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.book.pe.ILPPersistenceManager;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.sql.SQLException;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

@DatabaseTable(tableName = ILPClassification.TABLE_NAME)
public class ILPClassification extends AbstractCoreDataModel implements Comparable<ILPClassification> {

    public static final String TABLE_NAME = "ZILPCLASSIFICATION";
    public static final String TYPE_FIELD_NAME = "ZTYPE";
    public static final String NAME_FIELD_NAME = "ZNAME";
    public static final String MANDANTID_FIELD_NAME = "ZMANDANTID";
    public static final String LANGUAGECODE_FIELD_NAME = "ZLANGUAGECODE";

    public static final String CLASSIFICATION_TYPE_XML_EXPORT_PREFIX = "classificationType_";
    public static String CLASSIFICATION_FEATURE_PRINT_PAGE = "printPage";

    /**
     * The maximum number of characters that localizedTypeAbbrev keeps.
     */
    private static final int MAX_LOCALIZED_TYPE_LENGTH = 5;

    @DatabaseField(canBeNull = false, columnName = TYPE_FIELD_NAME, index = true)
    private Integer type;

    @DatabaseField(canBeNull = false, columnName = NAME_FIELD_NAME, index = true)
    private String name;

    /**
     * Both mandantId and languageCode may be null in the row, and both are indexed for filtering.
     */
    @DatabaseField(canBeNull = true, columnName = MANDANTID_FIELD_NAME, index = true)
    private String mandantId;

    @DatabaseField(canBeNull = true, columnName = LANGUAGECODE_FIELD_NAME, index = true)
    private String languageCode;

    private static ILogger logger = ILPLogManager.getLogger(ILPClassification.class);

    public Integer getType() {
        ILPPersistenceManager.instance().refreshClassification(this);
        return type;
    }

    /**
     * Any code missing from the enum map, including null, becomes CLASSIFICATION_TYPE_NONE. For
     * example, a stored 9 yields NONE.
     */
    public ClassificationType getClassificationType() {
        return ClassificationType.get(getType());
    }

    public void setType(Integer type) {
        this.type = type;
    }

    /**
     * The argument must not be null, because its code is read directly.
     */
    public void setClassificationType(ClassificationType type) {
        this.type = type.getCode();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getMandantId() {
        ILPPersistenceManager.instance().refreshClassification(this);
        return mandantId;
    }

    public void setMandantId(String mandantId) {
        this.mandantId = mandantId;
    }

    public String getLanguageCode() {
        ILPPersistenceManager.instance().refreshClassification(this);
        return languageCode;
    }

    public void setLanguageCode(String languageCode) {
        this.languageCode = languageCode;
    }

    public String localizedName() {
        ILPPersistenceManager.instance().refreshClassification(this);
        String localized = ILPBaseSettingsHelper.localizedStringForKey_appendedKey("label.classification.", name);
        // When the lookup result still begins with the key prefix, the name is treated as
        // untranslated and returned as it is.
        if (localized.startsWith("label.classification")) {
            return name;    // No localization for this classification name
        }
        return localized;
    }

    public String localizedType() {
        // Formats the raw type field, without a refresh, using Locale.ENGLISH so the digits are
        // fixed. A type of 3 gives the key suffix "3", and a null type gives "null".
        return ILPBaseSettingsHelper.localizedStringForKey_appendedKey("label.classification.",
                String.format(Locale.ENGLISH, "%s", type));
    }

    public String localizedTypeAbbrev() {
        String localized = localizedType();
        // Cuts the result to five characters. For example, an eight-character result such as
        // "Location" becomes "Locat".
        if (localized.length() > MAX_LOCALIZED_TYPE_LENGTH) {
            return localized.substring(0, MAX_LOCALIZED_TYPE_LENGTH);
        }
        return localized;
    }

    @Override
    public int compareTo(ILPClassification another) {
        // Compares names with String.compareTo, which is case-sensitive, so uppercase letters sort
        // before lowercase ones. The name column is declared non-null in the table.
        return this.getName().compareTo(another.getName());
    }

    public List<ILPExercise> getRelatedExercises(String mandantId, ILPExercise.ExerciseGroup group, ILPIssueDef issueDef) {
        List<ILPExercise> exerciseList = null;
        // Returns null when the persistence lookup throws SQLException, after logging it together
        // with this classification.
        try {
            exerciseList = ILPPersistenceManager.instance().lookupExercisesForClassification(this, mandantId, group, issueDef);
        } catch (SQLException exception) {
            logger.error("Could not fetch exercises of classification: " + this, exception);
        }
        return exerciseList;
    }

    public List<ILPTopic> getRelatedTopics(ILPIssueDef issueDef) {
        List<ILPTopic> topicList = null;
        try {
            // Follows the same pattern: on SQLException it logs and returns null.
            topicList = ILPPersistenceManager.instance().lookupTopicsForClassification(this, issueDef);
        } catch (SQLException exception) {
            logger.error("Could not fetch topics of classification: " + this, exception);
        }
        return topicList;
    }

    public List<ILPEProduct> getRelatedEProducts() {
        List<ILPEProduct> eProductList = null;
        try {
            // Follows the same pattern: on SQLException it logs and returns null.
            eProductList = ILPPersistenceManager.instance().lookupEProductsForClassification(this);
        } catch (SQLException exception) {
            logger.error("Could not fetch eProducts of classification: " + this, exception);
        }
        return eProductList;
    }

    @Override
    public String toString() {
        return "ILPClassification [type=" + type + ", name=" + name + ", mandantId=" + mandantId + ", languageCode=" + languageCode + "]";
    }

    /**
     * Each code is the integer stored in the ZTYPE column. The codes run from 0 for NONE to 6.
     */
    public enum ClassificationType {
        CLASSIFICATION_TYPE_NONE(0),
        CLASSIFICATION_TYPE_ASPECT(1),
        CLASSIFICATION_TYPE_CATEGORY(2),
        CLASSIFICATION_TYPE_LOCATION(3),
        CLASSIFICATION_TYPE_EXERCISE_CATEGORY(4),
        CLASSIFICATION_TYPE_FEATURE(5),
        CLASSIFICATION_TYPE_COMPETENCE_NUMBER(6);

        private int code;

        ClassificationType(int code) {
            this.code = code;
        }

        public int getCode() {
            return this.code;
        }

        /**
         * This map is declared before the static block that fills it. Enum constants are built
         * first and static initializers then run in textual order, so the map already exists when
         * that block runs.
         */
        private static final Map<Integer, ClassificationType> lookup = new HashMap<Integer, ClassificationType>();

        public static ClassificationType get(Integer code) {
            // HashMap.containsKey accepts null, so a null code falls through to
            // CLASSIFICATION_TYPE_NONE.
            if (lookup.containsKey(code)) {
                return lookup.get(code);
            }
            return CLASSIFICATION_TYPE_NONE;
        }

        public static ClassificationType get(String code) {
            try {
                // A non-numeric string such as "abc", or a null, throws here and is logged as
                // unknown. A number with no constant, such as "7", returns NONE without logging.
                int codeInt = Integer.parseInt(code);
                return get(codeInt);
            } catch (NumberFormatException e) {
                logger.error("Unknown classification type: " + code);
                return CLASSIFICATION_TYPE_NONE;
            }
        }

        public static ClassificationType getByName(String name) {
            // Matches the constant names without regard to case, so "classification_type_aspect"
            // gives ASPECT. Unlike get, an unmatched name returns null rather than NONE.
            if ("CLASSIFICATION_TYPE_NONE".equalsIgnoreCase(name)) {
                return CLASSIFICATION_TYPE_NONE;
            } else if ("CLASSIFICATION_TYPE_ASPECT".equalsIgnoreCase(name)) {
                return CLASSIFICATION_TYPE_ASPECT;
            } else if ("CLASSIFICATION_TYPE_CATEGORY".equalsIgnoreCase(name)) {
                return CLASSIFICATION_TYPE_CATEGORY;
            } else if ("CLASSIFICATION_TYPE_LOCATION".equalsIgnoreCase(name)) {
                return CLASSIFICATION_TYPE_LOCATION;
            } else if ("CLASSIFICATION_TYPE_EXERCISE_CATEGORY".equalsIgnoreCase(name)) {
                return CLASSIFICATION_TYPE_EXERCISE_CATEGORY;
            } else if ("CLASSIFICATION_TYPE_FEATURE".equalsIgnoreCase(name)) {
                return CLASSIFICATION_TYPE_FEATURE;
            } else if ("CLASSIFICATION_TYPE_COMPETENCE_NUMBER".equalsIgnoreCase(name)) {
                return CLASSIFICATION_TYPE_COMPETENCE_NUMBER;
            }
            return null;
        }

        static {
            // Fills the map from each constant's code, so get can resolve any of the seven codes.
            for (ClassificationType CODE : EnumSet.allOf(ClassificationType.class)) {
                lookup.put(CODE.getCode(), CODE);
            }
        }
    }
}
