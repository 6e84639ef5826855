/*
 * Keeps an ordered list of child validators and accepts an input as soon as any child accepts it.
 * Later children are then not called. With no children, nothing is accepted.
 */
package so.util.logging.validator;

import java.util.ArrayList;
import java.util.List;

/**
 * Container for validators.
 *
 */
public class ValidatorsContainer<I, V extends Validator> implements Validator<I> {
    protected final List<V> validators = new ArrayList<>();
    
    /**
     * The constructor is protected, so only subclasses create containers.
     */
    protected ValidatorsContainer() {
    } //ValidatorsContainer()
    
    @SuppressWarnings("unchecked")
    @Override
    public boolean validate(I influence) {
        // Children are tried in the order they were added, and the first acceptance ends the loop.
        for (@SuppressWarnings("rawtypes") Validator validator: validators) {
            if (validator.validate(influence)) {
                return true;
            } //if
        } //for
        
        return false;
    } //validate()
    
    public int validatorsCount() {
        return validators.size();
    } //validatorsCount()
    
    public V getValidator(int index) {
        return validators.get(index);
    } //getValidator()
    
    public void addValidator(V validator) {
        validators.add(validator);
    } //addValidator()
    
    /**
     * Removes only the first entry equal to the argument.
     */
    public void removeValidator(V validator) {
        validators.remove(validator);
    } //removeValidator()
    
    /**
     * An index outside the list throws IndexOutOfBoundsException.
     */
    public void removeValidator(int index) {
        validators.remove(index);
    } //removeValidator()

} //class ValidatorsContainer
