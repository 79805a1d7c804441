/*
 * Maps one row of the ZILPSCENARIORULE table through ORMLite annotations to a named, ordered rule
 * that belongs to a scenario specification. The type column holds an integer code. The nested
 * ScenarioRuleType enum turns that code into a constant through a static map, filled once when the
 * enum class loads. getScenarioRuleType joins the two, so callers can read the stored integer
 * through getType or the typed view through getScenarioRuleType.
 */
package ch.miretec.ilp.book.mo;

import ch.miretec.ilp.base.co.ILPLogManager;
import ch.miretec.ilp.base.co.ILogger;

import com.j256.ormlite.field.DatabaseField;
import com.j256.ormlite.table.DatabaseTable;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;

/**
 * the scenario rule set for a particular specification
 *
 */
@DatabaseTable(tableName = ILPScenarioRule.TABLE_NAME)
public class ILPScenarioRule extends AbstractCoreDataModel {

    private static final long serialVersionUID = 1L;
    private static ILogger logger = ILPLogManager.getLogger(ILPScenarioRule.class);

    public static final String TABLE_NAME = "ZILPSCENARIORULE";

    /** names of the db fields */
    public static final String NAME_FIELD_NAME = "ZNAME";
    /**
     * The field annotations and any query built against this table share these column names, so
     * renaming one changes the schema mapping.
     */
    public static final String RULE_FIELD_NAME = "ZRULE";
    public static final String ORDER_FIELD_NAME = "ZORDER";
    public static final String TYPE_FIELD_NAME = "ZTYPE";
    public static final String SPECIFICATION_FK_FIELD_NAME = "ZSPECIFICATION";

    @DatabaseField(columnName = NAME_FIELD_NAME, canBeNull = false, index = true)
    private String name;

    @DatabaseField(columnName = ORDER_FIELD_NAME, canBeNull = false)
    private Integer order;

    @DatabaseField(columnName = RULE_FIELD_NAME, canBeNull = true)
    private String rule;

    @DatabaseField(columnName = TYPE_FIELD_NAME, canBeNull = false, index = true)
    private Integer type; // @see ScenarioRuleType codes

    /**
     * This foreign key points to the owning specification, which ORMLite loads whenever a rule is
     * read. It refreshes only one level deep, so the objects that the specification itself
     * references are not filled in.
     */
    @DatabaseField(columnName = SPECIFICATION_FK_FIELD_NAME, foreign = true, foreignAutoRefresh = true, maxForeignAutoRefreshLevel = 1, index = true)
    private ILPScenarioSpecification scenarioSpecification;

    // ###################################################

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Integer getOrder() {
        return order;
    }

    public void setOrder(Integer order) {
        this.order = order;
    }

    public String getRule() {
        return rule;
    }

    public void setRule(String rule) {
        this.rule = rule;
    }

    public Integer getType() {
        return type;
    }

    public ScenarioRuleType getScenarioRuleType() {
        // The Integer field is unboxed for get(int), so a rule whose type is null throws
        // NullPointerException here. An unknown code such as 5 yields
        // SCENARIO_RULE_TYPE_UNDEFINED.
        return ScenarioRuleType.get(type);
    }

    public void setType(Integer type) {
        this.type = type;
    }

    public ILPScenarioSpecification getScenarioSpecification() {
        return scenarioSpecification;
    }

    public void setScenarioSpecification(ILPScenarioSpecification scenarioSpecification) {
        this.scenarioSpecification = scenarioSpecification;
    }

    @Override
    public String toString() {
        return "ILPScenarioRule [name=" + name + ", order=" + order + ", rule=" + rule + ", type=" + type + "]";
    }

    // ###################################################

    public enum ScenarioRuleType {

        SCENARIO_RULE_TYPE_UNDEFINED(0),
        SCENARIO_RULE_TYPE_DYNAMIC(1),
        SCENARIO_RULE_TYPE_STATIC(2);

        private int code;
        private static final Map<Integer, ScenarioRuleType> lookup = new HashMap<Integer, ScenarioRuleType>();

        private ScenarioRuleType(int i) {
            code = i;
        }

        static {
            // Each constant is keyed by its code, so for example 2 maps to
            // SCENARIO_RULE_TYPE_STATIC. The block runs after the constants are built, so their
            // codes are already set.
            for (ScenarioRuleType s : EnumSet.allOf(ScenarioRuleType.class)) {
                lookup.put(s.getCode(), s);
            }
        }

        /**
         * @return code
         */
        public int getCode() {
            return code;
        }

        /**
         * get the ScenarioRuleType by the corresponding code
         *
         * @param code
         *            the code which represents the ScenarioRuleType
         * @return SCENARIO_RULE_TYPE_UNDEFINED if not found, ScenarioRuleType if found
         */
        public static ScenarioRuleType get(int code) {
            ScenarioRuleType s = lookup.get(code);
            return (s == null) ? SCENARIO_RULE_TYPE_UNDEFINED : s;
        }

        public static ScenarioRuleType get(String symbol) {
            // Unlike get(int), this variant parses the text first, so non-numeric input throws
            // NumberFormatException. A code with no constant, such as "7", returns null rather
            // than SCENARIO_RULE_TYPE_UNDEFINED.
            Integer code = Integer.parseInt(symbol);
            return lookup.get(code);
        }
    }
}
