/*
 * Abstract base for install conditions that keeps a condition type, a negation flag and an error
 * title and text. The string constants name these fields as keys, and TYPE lists a single kind,
 * fileContains.
 */
package com.company.product.installer.services.config.dto.conditions;

public abstract class InstallCondition {
    public enum TYPE {
        fileContains
    }

    public static final String TYPE_FIELD = "type";
    public static final String NOT_FIELD = "not";
    public static final String TITLE_FIELD = "errorTitle";
    public static final String TEXT_FIELD = "errorText";

    private TYPE type;
    /**
     * Starts as false, so a condition is not negated unless setNot(true) is called.
     */
    private boolean not;
    private String errorTitle;
    private String errorText;

    public String getErrorText() {
        return errorText;
    }

    /**
     * These setters return InstallCondition, so a chain that reaches one can no longer call
     * subclass setters such as setPath; call those first.
     */
    public InstallCondition setErrorText(String errorText) {
        this.errorText = errorText;
        return this;
    }

    public String getErrorTitle() {
        return errorTitle;
    }

    public InstallCondition setErrorTitle(String errorTitle) {
        this.errorTitle = errorTitle;
        return this;
    }

    public boolean isNot() {
        return not;
    }

    public InstallCondition setNot(boolean not) {
        this.not = not;
        return this;
    }

    public TYPE getType() {
        return type;
    }

    public InstallCondition setType(TYPE type) {
        this.type = type;
        return this;
    }

    @Override
    public String toString() {
        return "InstallCondition{" +
                "\ntype=" + type +
                ",\n not=" + not +
                ",\n errorTitle='" + errorTitle + '\'' +
                ",\n errorText='" + errorText + '\'' +
                '}';
    }
}
