package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.PropertyValidator;
import so.util.logging.validator.value.DateInterval;
import so.util.logging.validator.value.DateValueValidator;

/**
 * Descriptor for {@link DateValueValidator} informations.
 */
public class DateValueValidatorDescriptor extends ValueValidatorDescriptor<DateInterval, DateValueValidator> {

    /**
     * Constructs a new descriptor with information about the validator's type and the validation's boolean outcome.
     *
     * @param acceptingValidation true, if data is accepted, if influence is contained in the interval;
     *                            false otherwise
     */
    public DateValueValidatorDescriptor(boolean acceptingValidation) {
        // The criterion interval is not a constructor argument; setCriterion must be called before
        // createValidator.
        super(PropertyValidator.ValueType.DATE_VALUE, acceptingValidation);
    }

    /**
     * Creates a new {@link DateValueValidator} based on this descriptor.
     * @see ValueValidatorDescriptor#createValidator()
     */
    @Override
    public DateValueValidator createValidator() {
        // A new validator reads the criterion now, so the interval must already be set.
        return new DateValueValidator(this);
    }
}
