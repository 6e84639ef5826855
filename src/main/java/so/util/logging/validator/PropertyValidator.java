/*
 * Applies a list of value validators to the value of one named log record property. The inherited
 * validate accepts a value when any of them accepts it. A fixed table maps each property name to a
 * ValueType that tells what kind of value the property carries. LogRecordValidator uses
 * getPropertyName to find the value in the property map, and it only passes non-null values here.
 */
package so.util.logging.validator;

import java.util.HashMap;
import java.util.Map;

import so.util.logging.validator.value.ValueValidator;

/**
 * Container for ValueValidator's.
 *
 */
public class PropertyValidator extends ValidatorsContainer<Object, ValueValidator> {
    /**
     * These are the value kinds recognised for log record properties.
     */
    public enum ValueType {
        STRING_VALUE, CLASS_VALUE, DATE_VALUE, STACKTRACE_VALUE
    } //enum ValueType
    
    /**
     * The table is built once, when the class is initialised, and is never changed afterwards.
     */
    private static final Map<String, ValueType> PROP_NAMES_TO_VALUE_TYPES = createPropertyNamesToValueTypesMapping();
    
    private String propName;
    private ValueType valueType;

    public PropertyValidator(String propName) {
        this.propName = propName;
        // A name that is not in the table gives a null value type.
        this.valueType = PROP_NAMES_TO_VALUE_TYPES.get(propName);
    } //PropertyValidator()

    /**
     * Eight names map to plain strings and three to class names. "date" maps to a date value and
     * "excStackTrace" to a stack trace value.
     */
    private static Map<String, ValueType> createPropertyNamesToValueTypesMapping() {
        Map<String, ValueType> mapping = new HashMap<>();
        
        putPropertyNameToStringValueTypeMapping(mapping, "os");
        putPropertyNameToStringValueTypeMapping(mapping, "level");
        putPropertyNameToStringValueTypeMapping(mapping, "logger");
        putPropertyNameToStringValueTypeMapping(mapping, "msg");
        
        putPropertyNameToStringValueTypeMapping(mapping, "logRecordSrcMethod");
        putPropertyNameToStringValueTypeMapping(mapping, "thread");
        putPropertyNameToStringValueTypeMapping(mapping, "excMsg");
        putPropertyNameToStringValueTypeMapping(mapping, "excSrcMethod");

        putPropertyNameToClassValueTypeMapping(mapping, "logRecordSrcClass");
        putPropertyNameToClassValueTypeMapping(mapping, "excClass");
        putPropertyNameToClassValueTypeMapping(mapping, "excSrcClass");
        
        mapping.put("date", ValueType.DATE_VALUE);
        
        mapping.put("excStackTrace", ValueType.STACKTRACE_VALUE);

        return mapping;
    } //createPropertyNamesToValueTypesMapping()

    private static void putPropertyNameToStringValueTypeMapping(Map<String, ValueType> mapping, String propName) {
        mapping.put(propName, ValueType.STRING_VALUE);
    } //putPropertyNameToStringValueTypeMapping()

    private static void putPropertyNameToClassValueTypeMapping(Map<String, ValueType> mapping, String propName) {
        mapping.put(propName, ValueType.CLASS_VALUE);
    } //putPropertyNameToClassValueTypeMapping()

    /**
     * Returns null for a property name that is not in the table.
     */
    public ValueType getValueType() {
        return valueType;
    } //getValueType()

    public String getPropertyName() {
        return propName;
    } //getPropertyName()

} //class PropertyValidator
