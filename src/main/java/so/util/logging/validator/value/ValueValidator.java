package so.util.logging.validator.value;

import so.util.logging.validator.Validator;
import so.util.logging.validator.value.descriptor.ValueValidatorDescriptor;

/**
 * Abstract superclass for any specific value validation,
 * handling the {@link #acceptingValidation()} state.
 * Subclasses only have to implement the abstract {@link #acceptsInfluence(I)}.
 */
public abstract class ValueValidator<C, I, D extends ValueValidatorDescriptor> implements Validator<I> {

    /** Criterion to determine, which content or influence shall be accepted by this validator */
    protected C criterion;

    /** Flag indicating whether the validator shall accept or reject the data */
    private boolean acceptingValidation;

    /**
     * Constructs a new validator using the specified descriptor.
     *
     * @param descriptor the descriptor storing initialisation data
     */
    protected ValueValidator(D descriptor) {
        // init is overridable and runs before subclass field initializers and constructor bodies.
        // Subclass fields set in init must therefore have no initializers.
        init(descriptor);
    }

    /**
     * Initialises the validator based on the values saved in the descriptor.
     *
     * @param descriptor the descriptor storing initialisation data
     */
    public void init(D descriptor) {
        // Subclass overrides must call this to keep the accept/reject flag in step with the
        // descriptor.
        acceptingValidation = descriptor.acceptingValidation();
    }

    /**
     * <p>Validates the specified influence based on the implementation of {@link #acceptsInfluence(I)},
     * using the {@link #acceptingValidation()} state of this validator.</p>
     *
     * <p>The criterion used by the validator is used only in its implementation of {@link #acceptsInfluence(I)},
     * which computes an intermediate information about whether the data is accepted or rejected by this validator
     * independently of the accepting/rejecting-state.</p>
     *
     * @param influence the data to check, may be null
     * @return true, if the validator accepts the data, false otherwise
     */
    @Override
    public boolean validate(I influence) {

        // compute whether the validator accepts the data
        // this information does not directly depend on the acceptingValidation-value...
        boolean acceptsInfluence = acceptsInfluence(influence);

        // XOR: return the non-inverted result of acceptsInfluence, if acceptingValidation is true,
        // equivalently return the inverted result of acceptsInfluence, if acceptingValidation is false
        return !(acceptingValidation ^ acceptsInfluence);
    }

    /**
     * @return true, if the validator returns true on data that is accepted based on its criterion, false otherwise
     */
    public boolean acceptingValidation() {
        // With false, validate returns true exactly for data that acceptsInfluence rejects.
        return acceptingValidation;
    }

    /**
     * Computes whether the specified data is accepted by this validator or not,
     * based on the validator's criterion.
     *
     * @param influence the data to check, may be null
     * @return true, if the data is accepted by the validator based on its criterion, false otherwise
     */
    protected abstract boolean acceptsInfluence(I influence);

    /**
     * @return the criterion used by the validator
     */
    public C getCriterion() {
        // Null until a subclass init copies it from the descriptor.
        return criterion;
    }

}
