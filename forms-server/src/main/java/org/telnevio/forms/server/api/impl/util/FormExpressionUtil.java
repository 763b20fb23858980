package org.telnevio.forms.server.api.impl.util;

/**
 * Utility class for form expressions
 * 
 */
public class FormExpressionUtil {

    /**
     * UserLocale key
     */
    public static final String USER_LOCALE = "locale";

    /**
     * SCRIPT expression type
     */
    public static final String SCRIPT = "SCRIPT";

    /**
     * CONSTANT expression type
     */
    public static final String CONSTANT = "CONSTANT";

    /**
     * Expression linked to an i18n entry
     */
    public static final String TYPE_I18N = "TYPE_I18N";

    /**
     * JavaScript interpreter
     */
    public static final String JAVASCRIPT = "JAVASCRIPT";

    /**
     * Expression linked to an input
     */
    public static final String TYPE_INPUT = "TYPE_INPUT";

    /**
     * Expression linked to a constant object
     */
    public static final String TYPE_CONSTANT = "TYPE_CONSTANT";

    /**
     * Expression linked to a variable
     */
    public static final String TYPE_VARIABLE = "TYPE_VARIABLE";

    /**
     * Expression linked to a readonly script
     */
    public static final String TYPE_READ_ONLY_SCRIPT = "TYPE_READ_ONLY_SCRIPT";

    /**
     * Expression linked to a readwrite script
     */
    public static final String TYPE_READ_WRITE_SCRIPT = "TYPE_READ_WRITE_SCRIPT";

    /**
     * Expression linked to a parameter
     */
    public static final String TYPE_PARAMETER = "TYPE_PARAMETER";

    /**
     * Key of the map containing the expressions name/content
     */
    public static final String EXPRESSIONS_MAP_KEY = "EXPRESSIONS_MAP_KEY";

    /**
     * The identifier key of the activity instance
     */
    public static final String ACTIVITY_INSTANCE_ID_KEY = "ACTIVITY_INSTANCE_ID_KEY";

    /**
     * The identifier key of the process instance
     */
    public static final String PROCESS_INSTANCE_ID_KEY = "PROCESS_INSTANCE_ID_KEY";

    /**
     * The identifier key of the process definition
     */
    public static final String PROCESS_DEFINITION_ID_KEY = "PROCESS_DEFINITION_ID_KEY";

    /**
     * The key for the evaluate expression at process instantiation parameter
     */
    public static final String EVALUATE_AT_PROCESS_INSTANCIATION = "evaluateExpressionAtProcessInstanciation";

    /**
     * Expression using a Groovy interpreter
     */
    public static final String GROOVY = "GROOVY";

}
