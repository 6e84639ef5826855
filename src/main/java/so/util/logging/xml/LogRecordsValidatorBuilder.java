package so.util.logging.xml;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Map;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.SAXParseException;
import org.xml.sax.helpers.DefaultHandler;

import so.util.logging.validator.LogRecordValidator;
import so.util.logging.validator.LogRecordsValidator;
import so.util.logging.validator.PropertyValidator;
import so.util.logging.validator.ValidatorsContainer;
import so.util.logging.validator.value.DateInterval;
import so.util.logging.validator.value.ValueValidator;
import so.util.logging.validator.value.descriptor.ClassValueValidatorDescriptor;
import so.util.logging.validator.value.descriptor.DateValueValidatorDescriptor;
import so.util.logging.validator.value.descriptor.StringValueValidatorDescriptor;
import so.util.logging.validator.value.descriptor.ValueValidatorDescriptor;

/**
 * An implementation of the SAX 2 {@link DefaultHandler} class created to extract data
 * contained within an XML file and to build a {@link LogRecordsValidator} instance from it.
 */
class LogRecordsValidatorBuilder extends DefaultHandler {

    /** Enumerates the possible types of elements which can be recognized by this SAX parser. */
    private enum ElementType { LOG_RECORD, NOTE, PROPERTY, VALUE, FROM, TO }

    /**
     * Maps the names of recognized elements to their types. Property elements can have variable names.
     */
    private static final Map<String, ElementType> ELEMENT_NAMES_TO_TYPES = createElementNamesToTypesMapping();

    /**
     * Creates an instance of the {@link HashMap} which maps names of the elements expected
     * within an XML file containing log records descriptiones.
     */
    private static Map<String, ElementType> createElementNamesToTypesMapping() {

        // The logRecords and properties elements are not listed here, so the handler ignores them
        // and only their children are processed.
        Map<String, ElementType> mapping = new HashMap<String, ElementType>();
        mapping.put(LocalNames.LOG_RECORD_ELEM, ElementType.LOG_RECORD);
        mapping.put(LocalNames.VALUE_ELEM, ElementType.VALUE);
        mapping.put(LocalNames.FROM_ELEM, ElementType.FROM);
        mapping.put(LocalNames.TO_ELEM, ElementType.TO);
        mapping.put(LocalNames.NOTE_ELEM, ElementType.NOTE);
        
        // Property element names are fixed. A property named anything else is ignored when read.
        putPropertyElementNameToTypeMapping(mapping, "os");
        putPropertyElementNameToTypeMapping(mapping, "level");
        putPropertyElementNameToTypeMapping(mapping, "logger");
        putPropertyElementNameToTypeMapping(mapping, "msg");
        putPropertyElementNameToTypeMapping(mapping, "logRecordSrcClass");
        putPropertyElementNameToTypeMapping(mapping, "logRecordSrcMethod");
        putPropertyElementNameToTypeMapping(mapping, "thread");
        putPropertyElementNameToTypeMapping(mapping, "excClass");
        putPropertyElementNameToTypeMapping(mapping, "excMsg");
        putPropertyElementNameToTypeMapping(mapping, "excSrcClass");
        putPropertyElementNameToTypeMapping(mapping, "excSrcMethod");
        putPropertyElementNameToTypeMapping(mapping, "excStackTrace");
        putPropertyElementNameToTypeMapping(mapping, "date");
        return mapping;
    }

    /**
     * Puts to the specified <code>mapping</code> a property name used within a <code>properties</code>
     * element. Those elements are represented by the {@link ElementType#PROPERTY} enum constant.
     */
    private static void putPropertyElementNameToTypeMapping(Map<String, ElementType> mapping, String elemName) {
        mapping.put(elemName, ElementType.PROPERTY);
    }

    /** The {@link LogRecordsValidator} instance built from an XML file. */
    private final LogRecordsValidator logRecordsValidator;

    /** Referenes a {@link LogRecordValidator} instance. */
    private LogRecordValidator logRecordValidator;

    /** References a {@link PropertyValidator} instance. */
    private PropertyValidator propValidator;

    /** Specifies whether the characters, provided within the {@link #characters(char[], int, int)} method,
     * should be collected and finally saved in {@link #valueCharsBuilder}. */
    private boolean collectCharacters;

    private StringBuilder valueCharsBuilder;

    /**
     * Saves a left date limit specified within a <code>from</code> element.
     */
    private Calendar leftDateLimit;

    /**
     * Saves a right date limit specified within a <code>to</code> element.
     */
    private Calendar rightDateLimit;

    /**
     * An instance of the {@link ValueValidatorDescriptor} class, which is creating within the
     * {@link #startElement(String, String, String, Attributes)} method. 
     */
    private ValueValidatorDescriptor valueValidatorDescriptor;

    /**
     * Creates a new instance of class.
     *
     * @param reuseValueValidators passed to the created {@link LogRecordsValidator}; specifies whether
     * its {@link ValueValidator} instances are to be reused
     */
    LogRecordsValidatorBuilder(boolean reuseValueValidators) {

        logRecordsValidator = new LogRecordsValidator(reuseValueValidators);
        valueCharsBuilder = new StringBuilder();
    }

    LogRecordsValidator getValidator() {
        return logRecordsValidator;
    }

    @Override
    public void startElement(String uri, String localName, String qName, Attributes attributes) throws SAXException {
        
        // This relies on the parser filling in localName. SAX reports the empty string there when
        // namespace processing is off, and then every element is ignored.
        ElementType elemType = ELEMENT_NAMES_TO_TYPES.get(localName);
        if (elemType == null) return;
        
        switch (elemType) {
            // A validator is added to its parent as soon as its element starts. When the element
            // ends, normalize removes it again if it got no children.
            case LOG_RECORD : logRecordValidator = new LogRecordValidator();
                              logRecordsValidator.addValidator(logRecordValidator);
                              break;

            case PROPERTY : propValidator = new PropertyValidator(localName);
                            logRecordValidator.addValidator(propValidator);
                            break;

            // The descriptor is created now because attributes are only available in startElement.
            case VALUE : collectCharacters = true;
                         valueValidatorDescriptor = createValueValidatorDescriptor(attributes);
                         break;

            // The limits are kept until the enclosing value element ends, where they form the
            // interval.
            case FROM : leftDateLimit = createDateLimit(attributes); break;
            case TO : rightDateLimit = createDateLimit(attributes); break;
            case NOTE : collectCharacters = true; break;
        }
    }

    /**
     * Creates a date and time description based on a <code>attribs</code> parameter, which
     * has to describe all attributes of a {@link LocalNames#FROM_ELEM} or {@link LocalNames#TO_ELEM} elements expressing date limits.
     * The month attribute is 1-based.
     *
     * @param attribs {@link Attributes} instance describing all attributes in those elements
     * @return newly created description of a date and time
     */
    private Calendar createDateLimit(Attributes attribs) {

        // A new calendar starts at the current time, and every field is then overwritten, the
        // milliseconds cleared. A missing attribute gives null, and parseInt throws
        // NumberFormatException on it.
        Calendar dateLimit = new GregorianCalendar();
        dateLimit.set(Calendar.MILLISECOND, 0);
        dateLimit.set(Calendar.DAY_OF_MONTH, Integer.parseInt(attribs.getValue(LocalNames.DAY_ATTRIB_NAME)));
        // The month is stored 1-based: "3" is set as Calendar.MONTH 2.
        dateLimit.set(Calendar.MONTH, Integer.parseInt(attribs.getValue(LocalNames.MONTH_ATTRIB_NAME))-1);
        dateLimit.set(Calendar.YEAR, Integer.parseInt(attribs.getValue(LocalNames.YEAR_ATTRIB_NAME)));
        dateLimit.set(Calendar.HOUR_OF_DAY, Integer.parseInt(attribs.getValue(LocalNames.HOUR_ATTRIB_NAME)));
        dateLimit.set(Calendar.MINUTE, Integer.parseInt(attribs.getValue(LocalNames.MIN_ATTRIB_NAME)));
        dateLimit.set(Calendar.SECOND, Integer.parseInt(attribs.getValue(LocalNames.SEC_ATTRIB_NAME)));
        return dateLimit;
    }

    @Override
    public void characters(char[] chars, int start, int length) throws SAXException {

        // SAX can split one text node across several calls, so the pieces are appended rather than
        // replaced.
        if (collectCharacters) valueCharsBuilder.append(new String(chars, start, length));
    }

    private ValueValidatorDescriptor createValueValidatorDescriptor(Attributes valueAttributes) {

    	// A property element must already be open, because the value type comes from the current
    	// property.
    	PropertyValidator.ValueType valueType = propValidator.getValueType();
    	switch(valueType) {
    		
    		case CLASS_VALUE : return new ClassValueValidatorDescriptor(
    				acceptingValidation(valueAttributes),
    				usesRegularExpression(valueAttributes),
    				usesInheritance(valueAttributes)
    			);
    		case DATE_VALUE : return new DateValueValidatorDescriptor(acceptingValidation(valueAttributes));
    		case STRING_VALUE : return new StringValueValidatorDescriptor(
    				acceptingValidation(valueAttributes),
    				usesRegularExpression(valueAttributes)
    			);
    		
    		// Stack trace values always use regular expressions, whatever their usesRegExp
    		// attribute says.
    		case STACKTRACE_VALUE : return new StringValueValidatorDescriptor(acceptingValidation(valueAttributes), true);
    	}
    	// Reached only if a value type has no case above.
    	return null;
    }

    private String getValue() {
        return valueCharsBuilder.toString();
    }

    private Date determineDateLimit(Calendar limit) {
        return limit == null ? null : limit.getTime();
    }

    private boolean usesInheritance(Attributes valueAttributes) {
        return LocalNames.TRUE_IDENTIFIER.equals(valueAttributes.getValue(LocalNames.USES_INHERITANCE_ATTRIB_NAME));
    }

    private boolean acceptingValidation(Attributes valueAttributes) {
        
        String acceptingValidation = valueAttributes.getValue(LocalNames.ACCEPTING_VALIDATION_ATTRIB_NAME);
        // A missing attribute means true. Anything other than "true" gives false.
        return acceptingValidation == null || LocalNames.TRUE_IDENTIFIER.equals(acceptingValidation);
    }

    private boolean usesRegularExpression(Attributes valueAttributes) {
        return LocalNames.TRUE_IDENTIFIER.equals(valueAttributes.getValue(LocalNames.USES_REG_EXP_ATTRIB_NAME));
    }

    @Override
    public void endElement(String uri, String localName, String qName) throws SAXException {         

        ElementType type = ELEMENT_NAMES_TO_TYPES.get(localName);
        if (type == null) return;
        
        switch (type) {
        	
            case VALUE : {
	                         PropertyValidator.ValueType valueType = propValidator.getValueType();
                             // Dates take their criterion from the from and to limits. Every other
                             // type takes the collected text, untrimmed.
                             valueValidatorDescriptor.setCriterion(valueType == PropertyValidator.ValueType.DATE_VALUE ?
	                         new DateInterval(determineDateLimit(leftDateLimit), determineDateLimit(rightDateLimit)) :
	                         valueCharsBuilder.toString());
	
	                         // The validator is obtained through the container rather than built
	                         // here, so the reuseValueValidators setting passed to the constructor
	                         // applies.
	                         ValueValidator valueValidator = logRecordsValidator.getValueValidator(valueValidatorDescriptor);
	                         propValidator.addValidator(valueValidator);
	                         stopCollectingCharacters();
	                         // The limits are reset so that a later date value without from or to
	                         // gets a null limit, not the previous value's one.
	                         leftDateLimit = null;
	                         rightDateLimit = null;
	                         break;
                         }

            // Properties end before their log record does, so removing empty properties first can
            // leave a record empty and get it removed too.
            case PROPERTY: normalize(propValidator, logRecordValidator);
            		       break;
            case LOG_RECORD: normalize(logRecordValidator, logRecordsValidator);
                             break;
            case NOTE : logRecordValidator.setLogRecordNote(getValue());
                        stopCollectingCharacters();
                        break;
        }
    }

    private void stopCollectingCharacters() {
        collectCharacters = false;
        // Clearing the buffer makes the next value or note start with empty text.
        valueCharsBuilder.setLength(0);
    }

    /**
     * In order to create {@link ValidatorsContainer} instances which do not contain
     * empty arrays of validators (either arrays of {@link ValueValidator}s or other
     * parent-containers), this method removes the last validator of the
     * <code>parentContainer</code> if the given <code>container</code> has no validators assigned to it.
     *
     * @param container an instance of {@link ValidatorsContainer} to be checked for normalization
     * @param parentContainer a {@link ValidatorsContainer} on which a normalization is to be performed
     */
    private void normalize(ValidatorsContainer container, ValidatorsContainer parentContainer) {
    
	    // The container is always the parent's last child: children are added when they start, and
	    // the parent has added nothing else since.
	    if (container.validatorsCount() == 0) parentContainer.removeValidator(parentContainer.validatorsCount()-1);
    }

    @Override
    public void error(SAXParseException saxParserExc) throws SAXException {

        // Recoverable errors are treated as fatal, so parsing stops at the first one.
        fatalError(saxParserExc);
    }

    @Override
    public void fatalError(SAXParseException saxParserExc) throws SAXException {

        throw saxParserExc;
    }
}
