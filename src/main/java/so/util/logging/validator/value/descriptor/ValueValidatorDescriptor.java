package so.util.logging.validator.value.descriptor;

import so.util.logging.validator.PropertyValidator;
import so.util.logging.validator.value.ValueValidator;

/**
 * Abstract superclass for any descriptors of descriptor for ValueValidator instances.
 *
 * @see PropertyValidator.ValueType
 * @see ValueValidator
 */
public abstract class ValueValidatorDescriptor<C, V extends ValueValidator> {

    /** Key to identify criterion in description */
    private static final String CRITERION_KEY = "criterion";

    /** Key to identify acceptingValidation state in description */
    private static final String ACCEPTING_VALIDATION_KEY = "acceptingValidation";

    /** Determines the type of the validator created from this descriptor */
    private PropertyValidator.ValueType valueType;

    /** Defines, whether validation shall be accepting or rejecting data */
    private boolean acceptingValidation;

    /** Criterion the created validator uses to accept or reject data */
    private C criterion;

    /** Human-readable description of validator, computed from the other attributes */
    private String description;

    /**
     * Constructs a new descriptor with information about the validator's type and the validation's boolean outcome.
     *
     * @param valueType a value describing the validator's type
     * @param acceptingValidation true, if data is accepted, if influence is equal to the criterion; false otherwise
     */
    public ValueValidatorDescriptor(PropertyValidator.ValueType valueType, boolean acceptingValidation) {
        // The criterion is left null; a validator or description created before setCriterion fails
        // with NullPointerException.
        this.valueType = valueType;
        this.acceptingValidation = acceptingValidation;
    }

    /**
     * @return true, if pattern and influence have to match for acceptance, false otherwise
     */
    public boolean acceptingValidation() {
        return acceptingValidation;
    }

    /**
     * Sets a new criterion object for validations.
     *
     * @param criterion new criterion object to set
     */
    public void setCriterion(C criterion) {
        // Validators already created keep the value they copied at init. The cached description
        // is dropped, so it is built again from the new criterion.
        this.criterion = criterion;
        this.description = null;
    }

    /**
     * @return the criterion for accepting or rejecting validations
     */
    public C getCriterion() {
        return criterion;
    }

    /**
     * Returns the human-readable description of the validator.
     *
     * @return a description of the validator, computed from the other attributes
     */
    public String getDescription() {
        // Computed on the first call and cached until setCriterion changes the criterion.
        if (description == null)
            description = createDescription();
        return description;
    }

    /**
     * Creates a new string description from the other values in this descriptor.
     *
     * @return a newly computed string description of this descriptor's attributes
     */
    private String createDescription() {
        StringBuilder descrBuilder = new StringBuilder();
        createDescription(descrBuilder);
        return descrBuilder.toString();
    }

    /**
     * Creates a new string description from the other values in this descriptor
     * and adds it to the builder.
     *
     * @param descrBuilder {@link StringBuilder} to which the description shall be appended
     */
    protected void createDescription(StringBuilder descrBuilder) {
        descrBuilder.append(valueType);
        // Throws NullPointerException if no criterion has been set.
        appendDescriptionKeyValuePair(descrBuilder, CRITERION_KEY, criterion.toString());
        appendDescriptionKeyValuePair(descrBuilder, ACCEPTING_VALIDATION_KEY, acceptingValidation);
    }

    /**
     * Convenience method to append a &lt;key&gt;=&lt;value&gt;-pair to the description.
     *
     * @param descrBuilder {@link StringBuilder} to which the description shall be appended
     * @param key the key
     * @param value the value associated with the key
     */
    protected void appendDescriptionKeyValuePair(StringBuilder descrBuilder, String key, boolean value) {
        // The boolean prints as "true" or "false".
        appendDescriptionKeyValuePair(descrBuilder, key, Boolean.toString(value));
    }

    /**
     * Convenience method to append a &lt;key&gt;=&lt;value&gt;-pair to the description.
     *
     * @param descrBuilder {@link StringBuilder} to which the description shall be appended
     * @param key the key
     * @param value the value associated with the key
     */
    protected void appendDescriptionKeyValuePair(StringBuilder descrBuilder, String key, String value) {
        // Each pair starts with one space, so pairs follow the value type as " key=value".
        descrBuilder.append(" ");
        descrBuilder.append(key);
        descrBuilder.append('=');
        descrBuilder.append(value);
    }

    /**
     * @return a new ValueValidator instance of a subclass type using this descriptor for initialisation
     */
    public abstract V createValidator();
}
