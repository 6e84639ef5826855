package so.util.logging.validator.value;

import so.util.logging.validator.value.descriptor.StringValueValidatorDescriptor;

/**
 * Class that validates any String by default,
 * validation can be done using regular expressions optionally.
 *
 * @see PropertyValidator.ValueType#STRING_VALUE
 */
public class StringValueValidator extends PatternValueValidator<StringValueValidatorDescriptor> {

    /**
     * Constructs a new validator using the specified descriptor.
     *
     * @param descriptor the descriptor storing initialisation data
     */
    public StringValueValidator(StringValueValidatorDescriptor descriptor) {
        super(descriptor);
    }

    /**
     * @return true, if the data is accepted by this validator, false otherwise
     * @see ValueValidator#acceptsInfluence(Object)
     */
    @Override
    protected boolean acceptsInfluence(String influence) {
        // Either a full regular-expression match or an exact, case-sensitive comparison. A null
        // influence is rejected by the equality check but throws when a pattern is set.
        return pattern != null ? pattern.matcher(influence).matches() : criterion.equals(influence);
    }

}
