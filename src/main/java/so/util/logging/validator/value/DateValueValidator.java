package so.util.logging.validator.value;

import java.util.Date;

import so.util.logging.validator.value.descriptor.DateValueValidatorDescriptor;

/**
 * Class encapsulating a {@link DateInterval} as criterion to determine,
 * whether a {@link java.util.Date} value shall be accepted or not.
 *
 * @see PropertyValidator.ValueType#DATE_VALUE
 */
public class DateValueValidator extends ValueValidator<DateInterval, Date, DateValueValidatorDescriptor> {

    /**
     * Constructs a new validator using the specified descriptor.
     *
     * @param descriptor the descriptor storing initialisation data
     */
    public DateValueValidator(DateValueValidatorDescriptor descriptor) {
        // The superclass constructor calls this class's init, so the criterion is set once
        // construction finishes.
        super(descriptor);
    }

    @Override
    public void init(DateValueValidatorDescriptor descriptor) {
        super.init(descriptor);
        // The descriptor must have a criterion by now. Otherwise it is null and every validate
        // call throws NullPointerException.
        criterion = descriptor.getCriterion();
    }

    /**
     * Determines, whether the specified {@link java.util.Date} value shall be accepted or not by this validator,
     * based on the initialised {@link DateInterval}.
     *
     * @param influenceDate the date value to check
     * @return true, if the date is contained by the criterion interval, false otherwise
     */
    @Override
    protected boolean acceptsInfluence(Date influenceDate) {
        // A null influence date throws unless both interval limits are null.
        return criterion.contains(influenceDate);
    }
}
