package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.PropertyValidator;
import so.util.logging.validator.value.StringValueValidator;

/**
 * Descriptor for {@link StringValueValidator} informations.
 */
public class StringValueValidatorDescriptor extends PatternValueValidatorDescriptor<StringValueValidator> {

    /**
     * @param acceptingValidation true, if data is accepted, if influence is equal to the criterion; false otherwise
     * @param usesRegularExpression true, if a regular expression shall be used, false otherwise
     */
    public StringValueValidatorDescriptor(boolean acceptingValidation, boolean usesRegularExpression) {
        // The value type is fixed to STRING_VALUE.
        super(PropertyValidator.ValueType.STRING_VALUE, acceptingValidation, usesRegularExpression);
    }

    /**
     * @see ValueValidatorDescriptor#createValidator()
     */
    @Override
    public StringValueValidator createValidator() {
        // The criterion must already be set, since init copies it and, with regular expressions
        // on, compiles it.
        return new StringValueValidator(this);
    }
}
