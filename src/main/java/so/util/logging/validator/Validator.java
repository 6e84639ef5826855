/*
 * A single check that reports whether the given input is accepted.
 */
package so.util.logging.validator;

public interface Validator<I> {
    public boolean validate(I influence);

} //interface Validator
