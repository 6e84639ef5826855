/*
 * Holds the log record validators. The inherited validate accepts a property map as soon as one of
 * them accepts it. It also supplies value validators from descriptors. When reuse is switched on,
 * descriptors with the same description share one cached instance. When reuse is off, every
 * request creates a new instance.
 */
package so.util.logging.validator;

import java.util.HashMap;
import java.util.Map;

import so.util.logging.validator.value.ValueValidator;
import so.util.logging.validator.value.descriptor.ValueValidatorDescriptor;

public class LogRecordsValidator extends ValidatorsContainer<Map<String, Object>, LogRecordValidator> {
    /**
     * This cache stays null when reuse is off, and that null is what getValueValidator checks.
     */
    private Map<String, ValueValidator> descriptionsToValueValidators;

    public LogRecordsValidator(boolean reuseValueValidators) {
        if (reuseValueValidators) {
            descriptionsToValueValidators = new HashMap<>();
        } //if
        
    } //LogRecordsValidator()

    public ValueValidator getValueValidator(ValueValidatorDescriptor validatorDescriptor) {
        return descriptionsToValueValidators != null ?
                getReusedValueValidator(validatorDescriptor) :
                validatorDescriptor.createValidator();
    } //getValueValidator()

    private ValueValidator getReusedValueValidator(ValueValidatorDescriptor validatorDescriptor) {
        String validatorDescription = validatorDescriptor.getDescription();
        
        ValueValidator validator = descriptionsToValueValidators.get(validatorDescription);
        
        // The first request for a description creates and stores the validator. Later requests
        // with an equal description return that same object.
        if (validator == null) {
            validator = validatorDescriptor.createValidator();
            descriptionsToValueValidators.put(validatorDescription, validator);
        } //if
        
        return validator;
    } //getReusedValueValidator()

} //class LogRecordsValidator
