package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.PropertyValidator;
import so.util.logging.validator.value.PatternValueValidator;

/**
 * Shared descriptor for validators whose String criterion is either an exact value or a regular
 * expression.
 */
public abstract class PatternValueValidatorDescriptor<V extends PatternValueValidator>
        extends ValueValidatorDescriptor<String, V> {

    /** Key for the usesRegExp value that indicates whether regular expressions shall be used */
    private static final String USES_REG_EXP_KEY = "usesRegExp";

    /** Describes whether the validator's criterion shall be used as a regular expression */
    private boolean usesRegExpr;

    /**
     * Constructs a new descriptor with information about the validator's type and the validation's boolean outcome.
     *
     * @param valueType a value describing the validator's type
     * @param acceptingValidation true, if data is accepted, if influence matches the criterion;
     *                            false otherwise
     * @param usesRegularExpression true, if a regular expression shall be used, false otherwise
     */
    protected PatternValueValidatorDescriptor(PropertyValidator.ValueType valueType,
                                              boolean acceptingValidation,
                                              boolean usesRegularExpression) {
        // No criterion yet; it must be set through setCriterion before a validator is created.
        super(valueType, acceptingValidation);
        usesRegExpr = usesRegularExpression;
    }

    /**
     * @return true, if regular expression shall be used, false otherwise
     */
    public boolean usesRegularExpression() {
        // Read by PatternValueValidator.init to decide whether to compile the criterion.
        return usesRegExpr;
    }

    /**
     * Adds the usesRegExp value to criterion and acceptingValidation using
     * {@link #appendDescriptionKeyValuePair(StringBuilder, String, boolean)}.
     *
     * @see ValueValidatorDescriptor#createDescription(StringBuilder)
     */
    @Override
    protected void createDescription(StringBuilder descrBuilder) {
        super.createDescription(descrBuilder);
        // Appended after the base pairs, so the regex flag always follows acceptingValidation.
        appendDescriptionKeyValuePair(descrBuilder, USES_REG_EXP_KEY, usesRegExpr);
    }
}
