package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.PropertyValidator;
import so.util.logging.validator.value.ClassValueValidator;

/**
 * Descriptor for {@link ClassValueValidator} informations.
 */
public class ClassValueValidatorDescriptor extends PatternValueValidatorDescriptor<ClassValueValidator> {

    /** Key for the usesInheritance value that indicates whether the descriptor uses inheritance */
    private static final String USES_INHERITANCE_KEY = "usesInheritance";

    /** Describes whether the criterion of the validator shall be used support inheritance */
    private boolean usesInheritance;

    /**
     * @param acceptingValidation true, if data is accepted, if influence is equal to the criterion; false otherwise
     * @param usesRegularExpression true, if a regular expression shall be used, false otherwise
     * @param usesInheritance true, if the criterion is not only compared to the influence but if a influence class
     *                        may as well be a subclass of the criterion class, false otherwise
     */
    public ClassValueValidatorDescriptor(boolean acceptingValidation,
                                         boolean usesRegularExpression,
                                         boolean usesInheritance) {

        // The value type is fixed to CLASS_VALUE; callers only choose the three flags.
        super(PropertyValidator.ValueType.CLASS_VALUE, acceptingValidation, usesRegularExpression);
        // Read by ClassValueValidator.init each time a validator is created or re-initialised.
        this.usesInheritance = usesInheritance;
    }

    /**
     * @return the 'usesInheritance' value
     */
    public boolean usesInheritance() {
        return usesInheritance;
    }

    /**
     * Adds the inheritance information to usesRegExp and criterion using
     * {@link #appendDescriptionKeyValuePair(StringBuilder, String, boolean)}.
     *
     * @see ValueValidatorDescriptor#createDescription(StringBuilder)
     */
    @Override
    protected void createDescription(StringBuilder strBuilder) {
        super.createDescription(strBuilder);
        // Appended after criterion, acceptingValidation and usesRegExp, giving "<valueType>
        // criterion=X acceptingValidation=true usesRegExp=false usesInheritance=true".
        appendDescriptionKeyValuePair(strBuilder, USES_INHERITANCE_KEY, usesInheritance);
    }

    /**
     * Creates a new {@link ClassValueValidator} based on this descriptor.
     * @see ValueValidatorDescriptor#createValidator()
     */
    @Override
    public ClassValueValidator createValidator() {
        // Each call builds a new validator from the current criterion and flags; validators
        // created earlier keep their own copies.
        return new ClassValueValidator(this);
    }
}
