package so.util.logging.validator.value;

import so.util.logging.LogClassLoadingManager;
import so.util.logging.validator.value.descriptor.ClassValueValidatorDescriptor;

/**
 * Class that accepts by default (exact) class names or class names matching a regular expression, accepts classes
 * that inherit from (or implement) a certain class or interface as well.
 * @see PropertyValidator.ValueType#CLASS_VALUE
 */
public class ClassValueValidator extends PatternValueValidator<ClassValueValidatorDescriptor> {

    /** Defines whether influences can be accepted only by exact match or by inheritance */
    private boolean usesInheritance;
    /**
     * Flag that states whether the validator was unable to load the criterion class for inheritance-operation.
     */
    private boolean unableToLoadCriterionClass;

    /**
     * Constructs a new validator using the specified descriptor.
     *
     * @param descriptor the descriptor storing initialisation data
     */
    public ClassValueValidator(ClassValueValidatorDescriptor descriptor) {
        // The superclass constructor already calls init, so the fields below are set before this
        // constructor body runs. An initializer on either field would overwrite the value init
        // just set.
        super(descriptor);
    }

    @Override
    public void init(ClassValueValidatorDescriptor descriptor) {
        // Read before super.init, but PatternValueValidator.init neither reads nor changes these
        // fields, so the order between them is free.
        usesInheritance = descriptor.usesInheritance();
        // Cleared on every init, so a validator re-initialised with a new criterion tries again to
        // load the criterion class.
        unableToLoadCriterionClass = false;
        super.init(descriptor);
    }

    /**
     * Tries to load the class using the {@link LogClassLoadingManager}.
     *
     * @param className name of the class to load
     * @return Class object for class with the specified name or null, if no such class could be loaded
     */
    private Class loadClass(String className) {
        // A null result means the class could not be loaded, and every caller then rejects the
        // influence.
        return LogClassLoadingManager.getInstance().classForName(className);
    }

    /**
     * <p>Overrides in order to accept a class by inheritance as well.</p>
     *
     * <p>If no inheritance shall be used, the validator accepts the class with name <var>influenceClassName</var>, if
     * {@link #matches} returns true, if using a regular expression (see {@link #usesRegularExpression()}); if no
     * regular expression shall be used, the influence is accepted, if it equals the criterion, i.e. if the class names
     * are exactly the same (case sensitive).</p>
     *
     * <p>If class inheritance shall be checked, the influence will be accepted in the following cases:
     * <ul>
     *     <li>No regular expression shall be used:
     *     if the criterion class and the class with the name <var>influenceClassName</var> can be loaded
     *     and the influence class is equal to or a subclass of the criterion class</li>
     *     <li>A regular expression shall be used:
     *     if recursively the influence class's name, the names of the implemented interfaces and the names of the
     *     superclasses are matched with the regular expression pattern, it must match any of the names</li>
     * </ul></p>
     *
     * @see PatternValueValidator#acceptsInfluence(String)
     */
    @Override
    protected boolean acceptsInfluence(String influenceClassName) {

        // pattern is compiled in init only when the descriptor enables regular expressions.
        if (pattern != null) { // regular expression

            if (usesInheritance) { // match the entire inheritance hierarchy with the regular expression

                // The influence class must be loadable even if its plain name would match the
                // pattern. A name that cannot be loaded is always rejected here.
                Class influenceClass = loadClass(influenceClassName);
                if (influenceClass == null) // could not load influence class
                    return false;
                else
                    return validateInheritanceUsingRegularExpression(influenceClass);

            } else // just match the influence class's name with the regular expression pattern
                return matches(influenceClassName);

        } else { // no regular expression

            if (usesInheritance) { // check whether influence class is a subclass of criterion class

                // Once set, every later inheritance check fails at once until init is called
                // again.
                if (unableToLoadCriterionClass) // could not load criterion class in previous call
                    return false;

                // The criterion class is looked up again on every call; no Class object is kept
                // between calls.
                Class criterionClass = loadClass(criterion);
                if (criterionClass == null) {
                    // if a dynamic class loader is used, the criterion class might be loaded later again
                    // otherwise no class will be loaded anymore, set the unableToLoadCriterionClass flag then
                    unableToLoadCriterionClass = !LogClassLoadingManager.getInstance().supportDynamicClassLoader();
                    return false; // could not load criterion class
                }

                Class influenceClass = loadClass(influenceClassName);
                if (influenceClass == null)
                    return false; // could not load influence class

                // True for the same class, for subclasses, and for classes that implement an
                // interface criterion. For example, a java.util.List criterion accepts
                // java.util.ArrayList.
                return criterionClass.isAssignableFrom(influenceClass);

            } else
                return influenceClassName.equals(criterion);
        }
    }

    /**
     * @return true, if the validator was initialised to uses inheritance, false otherwise
     */
    public boolean usesInheritance() {
        // Stays false for StringValueValidator-style use unless the descriptor enabled it; it is
        // fixed until the next init.
        return usesInheritance;
    }

    /**
     * Checks whether <var>className</var> matches the regular expression pattern.
     *
     * @param className name of the class to check
     * @return true, if the name matches the regular expression, false otherwise
     */
    private boolean matches(String className) {
        // The whole name must match, not a substring. For example, the pattern "Array" rejects
        // "java.util.ArrayList", while ".*Array.*" accepts it.
        return pattern.matcher(className).matches();
    }

    /**
     * Matches <var>cls</var> and (recursively) its implemented interfaces and superclasses
     * with the regular expression.
     *
     * @param cls class of which the name, the name of its implemented interfaces and the name of its superclasses
     *  will be matched recursively with the criterion's regular expression
     * @return true, if the criterion's regular expression matches any of the class names, false otherwise
     */
    private boolean validateInheritanceUsingRegularExpression(Class cls) {

        // getName gives the binary name, so a nested class appears as "Outer$Inner" and the
        // pattern must allow the '$'.
        if (matches(cls.getName())) // check regular expression with class name
            return true;

        // check regular expression with the class names of the implemented interfaces
        Class[] interfaceClasses = cls.getInterfaces();
        // getInterfaces lists only directly declared interfaces; the recursion reaches their
        // superinterfaces. An interface reached by several paths is checked again each time.
        for (Class interfaceClass : interfaceClasses) {
            if (validateInheritanceUsingRegularExpression(interfaceClass))
                return true;
        }

        // check regular expression with the class name of the superclass
        if (!cls.isInterface()) {
            // Interfaces are skipped above because their superclass is null anyway. For classes
            // the chain ends at Object, whose superclass is null.
            Class superClass = cls.getSuperclass();
            if (superClass != null && validateInheritanceUsingRegularExpression(superClass))
                return true;
        }

        // No name anywhere in the hierarchy matched.
        return false;
    }

}
