/*
 * Maps a permission type definition row and stores its kind and scope as integer codes, while
 * callers can also work through the nested PermissionKind and ScopeType enums. Each enum fills
 * static maps once at class initialization: from code for both, and also from constant name for
 * ScopeType. The String setters turn constant names into codes before storage, and
 * getScopeTypeEnum turns the stored code back into a ScopeType. Input that cannot be resolved ends
 * in an UNDEFINED constant on some paths and in null or an exception on others, depending on which
 * lookup is used.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;
import ch.miretec.ilp.base.he.StringHelper;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

@DatabaseTable(tableName = ILPPermissionTypeDefinition.TABLE_NAME)
public class ILPPermissionTypeDefinition extends AbstractCoreDataModel {// NO_UCD
    private static ILogger logger = ILPLogManager.getLogger(ILPPermissionTypeDefinition.class);

    public static final String TABLE_NAME = "ZILPPERMISSIONTYPEDEFINITION";
    public static final String PERMISSION_TYPE_DEFINITION_IDENTIFIER_FIELD_NAME = "ZPERMISSIONTYPEDEFINITIONIDENTIFIER";
    public static final String KIND_FIELD_NAME = "ZKIND";
    public static final String PERMISSON_KEY_FIELD_NAME = "ZPERMISSIONKEY";
    public static final String NAME_FIELD_NAME = "ZNAME";
    public static final String DESCRIPTION_FIELD_NAME = "ZDESCRIPTION";

    public static final String ENVIRONMENT_FK_FIELD_NAME = "ZENVIRONMENT"; //NO_UCD
    public static final String SCOPE_TYPE_FIELD_NAME = "ZSCOPETYPE";

    /**
     * The identifier, kind, permission key and scope type columns are NOT NULL, so each must be
     * set before the row is stored; name, description and environment may stay empty.
     */
    @DatabaseField(canBeNull = false, columnName = ILPPermissionTypeDefinition.PERMISSION_TYPE_DEFINITION_IDENTIFIER_FIELD_NAME, index = true)
    private String permissionTypeDefinitionIdentifier;

    @DatabaseField(canBeNull = false, columnName = ILPPermissionTypeDefinition.KIND_FIELD_NAME, index = true)
    private Integer kind;

    @DatabaseField(canBeNull = false, columnName = ILPPermissionTypeDefinition.PERMISSON_KEY_FIELD_NAME, index = true)
    private String permissionKey;

    @DatabaseField(columnName = ILPPermissionTypeDefinition.NAME_FIELD_NAME)
    private String name;

    @DatabaseField(columnName = ILPPermissionTypeDefinition.DESCRIPTION_FIELD_NAME)
    private String description;

    @DatabaseField(columnName = ILPPermissionTypeDefinition.ENVIRONMENT_FK_FIELD_NAME, maxForeignAutoRefreshLevel = 3, foreignAutoRefresh = true, foreign = true)
    private ILPEnvironment environment;

    @DatabaseField(canBeNull = false, columnName = ILPPermissionTypeDefinition.SCOPE_TYPE_FIELD_NAME, index = true)
    private Integer scopeType;

    public String getPermissionTypeDefinitionIdentifier() {
        return permissionTypeDefinitionIdentifier;
    }

    public void setPermissionTypeDefinitionIdentifier(String permissionTypeDefinitionIdentifier) {
        this.permissionTypeDefinitionIdentifier = permissionTypeDefinitionIdentifier;
    }

    public Integer getKind() {
        return kind;
    }

    public void setKind(Integer kind) {
        this.kind = kind;
    }

    public void setKind(String kind) {
        // Takes the enum constant name, not the code: "PERMISSION_TYPE_APP_FEATURE" stores 4,
        // while "4" or an unknown name makes valueOf throw IllegalArgumentException, and null
        // throws NullPointerException.
        this.kind = PermissionKind.valueOf(kind).getCode();
    }

    public void setKind(PermissionKind kind) {
        this.kind = kind.getCode();
    }

    public String getPermissionKey() {
        return permissionKey;
    }

    public void setPermissionKey(String permissionKey) {
        this.permissionKey = permissionKey;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public ILPEnvironment getEnvironment() {
        return environment;
    }

    public void setEnvironment(ILPEnvironment environment) {
        this.environment = environment;
    }

    public Integer getScopeType() {
        return scopeType;
    }

    public enum ScopeType {
        PERMISSION_SCOPE_UNDEFINED(0),
        PERMISSION_SCOPE_PRODUCTREFERENCE(1),
        PERMISSION_SCOPE_COURSEID(2),
        PERMISSION_SCOPE_MANDANT(3),
        /**
         * PERMISSION_SCOPE_MANDANT and PERMISSION_SCOPE_MANDANTID share code 3.
         */
        PERMISSION_SCOPE_MANDANTID(3),
        PERMISSION_SCOPE_GLOBAL(4),
        PERMISSION_SCOPE_EXERCISEREFERENCE(5),
        PERMISSION_SCOPE_NODEID(6),
        PERMISSION_SCOPE_EXERCISEGROUP(7),
        PERMISSION_SCOPE_ISSUEID(8);

        private final int code;
        private static final Map<Integer, ScopeType> lookup = new HashMap<>();
        private static final Map<String, ScopeType> stringLookup = new HashMap<>();
        static {
            // EnumSet.allOf iterates in declaration order, so for code 3
            // PERMISSION_SCOPE_MANDANTID overwrites PERMISSION_SCOPE_MANDANT in lookup, and a
            // stored 3 reads back as PERMISSION_SCOPE_MANDANTID; stringLookup keeps both names
            // apart.
            for (ScopeType s : EnumSet.allOf(ScopeType.class)) {
                lookup.put(s.getCode(), s);
                stringLookup.put(s.name(), s);
            }
        }

        ScopeType(int code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Parses a numeric string: "2" gives PERMISSION_SCOPE_COURSEID, "9" parses but has no
         * entry and gives null, and "abc" or null fails parsing and gives
         * PERMISSION_SCOPE_UNDEFINED with a warning.
         */
        public static ScopeType get(String code) {
            try {
                int parsedCode = Integer.parseInt(code);
                return ScopeType.lookup.get(parsedCode);
            } catch (NumberFormatException e) {
                logger.warn("Could not determine scope type set to undefined: " + code);
                return ScopeType.PERMISSION_SCOPE_UNDEFINED;
            }
        }

        public static ScopeType get(int code) {
            // Gives null for any code not in the map, with no fallback to undefined.
            return ScopeType.lookup.get(code);
        }

        /**
         * Matches the exact, case-sensitive constant name; input rejected by StringHelper.isBlank
         * and unknown names both fall back to PERMISSION_SCOPE_UNDEFINED, logged as warning and
         * error respectively.
         */
        public static ScopeType getByName(String name) {
            if (StringHelper.isBlank(name)) {
                logger.warn("ScopeType name is null or emtpy. Return PERMISSION_SCOPE_UNDEFINED.");
                return ScopeType.PERMISSION_SCOPE_UNDEFINED;
            }
            try {
                ScopeType scopeType = stringLookup.get(name);
                if (scopeType != null) {
                    return scopeType;
                }
                logger.error("Could not find scopeType by name: " + name + ", return PERMISSION_SCOPE_UNDEFINED.");
                return ScopeType.PERMISSION_SCOPE_UNDEFINED;
            } catch (Exception e) {
                logger.warn("Could not determine scope type set to undefined: " + name);
                return ScopeType.PERMISSION_SCOPE_UNDEFINED;
            }
        }
    }

    public ScopeType getScopeTypeEnum() {
        // The Integer field is unboxed into get(int), so a stored code not in the map yields null
        // rather than PERMISSION_SCOPE_UNDEFINED.
        return ScopeType.get(this.scopeType);
    }

    public void setScopeType(Integer scopeType) {
        this.scopeType = scopeType;
    }

    public void setScopeType(String scopeType) {
        // Takes a constant name: "PERMISSION_SCOPE_GLOBAL" stores 4, while a blank or unknown name
        // stores 0 through PERMISSION_SCOPE_UNDEFINED instead of throwing as setKind(String) does.
        this.scopeType = ScopeType.getByName(scopeType).code;
    }

    @Override
    public String toString() {
        return "ILPPermissionTypeDefinition [permissionTypeDefinitionIdentifier=" + this.permissionTypeDefinitionIdentifier + ", kind=" + this.kind + ", name=" + this.name + "]";
    }

    public enum PermissionKind {
        PERMISSION_TYPE_UNDEFINED(0),
        PERMISSION_TYPE_LICENSE_ASSET_STAGE_PROD(1),
        PERMISSION_TYPE_LICENSE_ASSET_STAGE_QS(2),
        PERMISSION_TYPE_LICENSE_ASSET_STAGE_DEV(3),
        PERMISSION_TYPE_APP_FEATURE(4);

        private final int code;
        private static final Map<Integer, PermissionKind> lookup = new HashMap<Integer, PermissionKind>();

        static {
            // Codes 0 to 4 are distinct, so all five constants end up in lookup.
            for (PermissionKind s : EnumSet.allOf(PermissionKind.class)) {
                PermissionKind.lookup.put(s.getCode(), s);
            }
        }

        PermissionKind(Integer code) {
            this.code = code;
        }

        public int getCode() {
            return code;
        }

        /**
         * Follows the same rules as ScopeType.get(String): non-numeric text gives
         * PERMISSION_TYPE_UNDEFINED, while an unmatched number such as 7 gives null.
         */
        public static PermissionKind get(String code) {
            try {
                int parsedCode = Integer.parseInt(code);
                return PermissionKind.lookup.get(parsedCode);
            } catch (NumberFormatException e) {
                logger.warn("Could not determine permission kind set to undefined: " + code);
                return PermissionKind.PERMISSION_TYPE_UNDEFINED;
            }
        }

        public static PermissionKind get(int code) {
            return PermissionKind.lookup.get(code);
        }
    }
}
