package so.util.logging.validator.value;

import java.util.regex.Pattern;

import so.util.logging.validator.value.descriptor.PatternValueValidatorDescriptor;

/**
 * Class that validates any String by default,
 * pattern-validation can be done using regular expressions optionally.
 *
 * @see PropertyValidator.ValueType#STRING_VALUE
 */
public abstract class PatternValueValidator<D extends PatternValueValidatorDescriptor<? extends PatternValueValidator>>
        extends ValueValidator<String, String, D> {

    /** Pattern to which all data that shall be accepted must match */
    protected Pattern pattern;

    /** Defines whether regular expressions shall be used in general */
    private boolean usesRegularExpression;

    protected PatternValueValidator(D descriptor) {
        // The superclass constructor calls init, so the criterion and the pattern are ready before
        // any subclass constructor body runs.
        super(descriptor);
    }

    @Override
    public void init(D descriptor) {
        super.init(descriptor);

        // Copied at init time; a later setCriterion on the descriptor takes effect only after init
        // runs again.
        criterion = descriptor.getCriterion();

        usesRegularExpression = descriptor.usesRegularExpression();
        // An invalid expression throws PatternSyntaxException here, and a null criterion throws
        // NullPointerException, so construction fails.
        // A later init without a regular expression drops the earlier pattern.
        pattern = usesRegularExpression ? Pattern.compile(criterion) : null;
    }

    /**
     * @return true, if the validator was initialised to use regular expressions, false otherwise
     */
    public boolean usesRegularExpression() {
        // Fixed by the descriptor at the last init.
        return usesRegularExpression;
    }
}
