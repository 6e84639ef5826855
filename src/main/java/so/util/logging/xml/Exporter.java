package so.util.logging.xml;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.ParserConfigurationException;
import javax.xml.transform.Result;
import javax.xml.transform.TransformerException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

import so.util.logging.validator.LogRecordValidator;
import so.util.logging.validator.LogRecordsValidator;
import so.util.logging.validator.PropertyValidator;
import so.util.logging.validator.value.ClassValueValidator;
import so.util.logging.validator.value.DateInterval;
import so.util.logging.validator.value.DateValueValidator;
import so.util.logging.validator.value.PatternValueValidator;
import so.util.logging.validator.value.StringValueValidator;
import so.util.logging.validator.value.ValueValidator;
import so.util.logging.validator.value.descriptor.PatternValueValidatorDescriptor;

/**
 * Class handling the creation of XML files containing the descripions
 * of log records represented by the specified {@link LogRecordsValidator}
 * instance.
 */
public class Exporter {

    /**
     * Holds only static methods and is never instantiated.
     */
    private Exporter() {}

    /**
     * This method exports log records descriptions represented by the specified <code>logRecordsValidator</code>
     * to an XML file represented by the specified {@link Result} instance.
     *
     * @param logRecordsValidator an instance of {@link LogRecordsValidator} containing log records descriptions
     * @param result a {@link Result} instance specifying an XML file in which the log records descriptions are to be saved
     * @throws ParserConfigurationException if the implementation of an XML parser (which is used to create
     * an internal, XML document-compatible representation of the log records descriptions) is
     * not available or does not match the current configuration
     * @throws TransformerException if the implementation of a {@link javax.xml.transform.Transformer} (which is used
     * to serialize the XML document representing the log records descriptions to the specified {@link Result}) is not
     * available, or fails to be instantiated; this exception can also be thrown during serialization
     */
    public static void exportToXML(final LogRecordsValidator logRecordsValidator, final Result result) 
     throws ParserConfigurationException, TransformerException {

    	// The whole DOM tree is built in memory first; the transformer is only called once the
    	// tree is complete.
    	DocumentBuilder docBuilder = Util.createDocumentBuilder();
    	Document doc = docBuilder.newDocument();
    	createLogRecordsElement(doc, logRecordsValidator);
    	Util.transform(Util.createTransformer(), doc, result);
    }

    /**
     * Creates a root element of an XML file. The root element represents multiple instances of {@link LogRecordValidator}
     * and contains {@link LocalNames#LOG_RECORD_ELEM} child elements.
     */
    private static void createLogRecordsElement(Document doc, LogRecordsValidator logRecordsValidator) {

    	// Each log record validator becomes one child, in index order. With no validators the root
    	// is still written, just empty.
    	Element logRecordsElem = Util.addElement(doc, LocalNames.LOG_RECORDS_ELEM);
        for (int i = 0; i < logRecordsValidator.validatorsCount(); i++)
        	createLogRecordElement(logRecordsElem, logRecordsValidator.getValidator(i));
    }

    /**
     * Creates a {@link LocalNames#LOG_RECORD_ELEM} of an XML file. This element is a child
     * of a {@link LocalNames#LOG_RECORDS_ELEM} element and contains
     * a {@link LocalNames#PROPERTIES_ELEM} child.
     */
    private static void createLogRecordElement(final Element logRecordsElem, final LogRecordValidator logRecordValidator) {
        
    	// Properties are written before the note. The builder attaches a note to whichever log
    	// record is currently open, so reading does not depend on this order.
    	Element logRecordElem = Util.addElement(logRecordsElem, LocalNames.LOG_RECORD_ELEM);
        createPropertiesElement(logRecordElem, logRecordValidator);
        createNoteElement(logRecordElem, logRecordValidator);
    }

    /**
     * Creates a {@link LocalNames#NOTE_ELEM} element representing the <code>logRecordValidator</code>'s note.
     */
    private static void createNoteElement(final Element logRecordElem, final LogRecordValidator logRecordValidator) {

    	String note = logRecordValidator.getLogRecordNote();
    	// A null note produces no note element, so reading the file back leaves the note unset. An
    	// empty string still produces an element.
    	if (note != null)
    		Util.addElement(logRecordElem, LocalNames.NOTE_ELEM, note); 
    }

    /**
     * Creates a {@link LocalNames#PROPERTIES_ELEM} element of an XML file. This element is
     * a child of the corresponding {@link LocalNames#LOG_RECORD_ELEM} element and takes as
     * its children the properties descripted by the <code>logRecordValidator</code> instance.
     */
    private static void createPropertiesElement(final Element logRecordElem, final LogRecordValidator logRecordValidator) {

        Element propertiesElem = Util.addElement(logRecordElem, LocalNames.PROPERTIES_ELEM);
        for (int i = 0; i < logRecordValidator.validatorsCount(); i++)
        	createLogRecordPropertyElement(propertiesElem, logRecordValidator.getValidator(i));
    }

    /**
     * Creates an XML {@link Element} representing a single log record property specified
     * by the <code>propValidator</code> instance.
     */
    private static void createLogRecordPropertyElement(final Element logRecordElem, final PropertyValidator propValidator) {

    	// The element is named after the property itself. On import the builder only recognises
    	// the property names it has mapped, so any other name is written here but skipped when
    	// read.
    	Element logRecordPropElem = Util.addElement(logRecordElem, propValidator.getPropertyName());
    	PropertyValidator.ValueType valueType = propValidator.getValueType();
    	// Every value validator becomes one value element, in index order. Its type comes from the
    	// property, not from the validator.
    	for (int i = 0; i < propValidator.validatorsCount(); i++)
    		createValueElement(logRecordPropElem, valueType, (ValueValidator<?,?,?>)propValidator.getValidator(i));
    }

    /**
     * Creates a {@link LocalNames#VALUE_ELEM} of an XML file describing a single value
     * represented by arbitrary type of {@link ValueValidator} described by the specified
     * <code>valueValidator</code> parameter.
     */
    private static void createValueElement(final Element logRecordPropertyElem, final PropertyValidator.ValueType valueType, final ValueValidator<?,?,?> valueValidator) {
    	
    	// Each cast must match the property's value type, otherwise it throws ClassCastException.
    	// Stack trace values have their own writer because the builder always reads them as
    	// regular expressions.
    	switch(valueType) {
    		
    		case CLASS_VALUE : createClassValueElement(logRecordPropertyElem, (ClassValueValidator) valueValidator); break;
    		case DATE_VALUE : createDateValueElement(logRecordPropertyElem, (DateValueValidator) valueValidator); break;
    		case STRING_VALUE : createStringValueElement(logRecordPropertyElem, (StringValueValidator) valueValidator); break;
    		case STACKTRACE_VALUE : createStackTraceValueElement(logRecordPropertyElem, (StringValueValidator) valueValidator); break;
    	}
    }

    /**
     * Creates a new {@link LocalNames#VALUE_ELEM} element depending
     * on the value represented by an instance of a {@link ValueValidator} implementation.
     *
     * @param logRecordPropertyElem a parent of the created {@link LocalNames#VALUE_ELEM} element
     * @param valueValidator an instance of a generic {@link ValueValidator} implementation
     * @return an element point to the created {@link LocalNames#VALUE_ELEM} element
     * of an XML file representing the value specified by this <code>valueValidator</code>.
     */
    private static Element createValueElement(final Element logRecordPropertyElem, final ValueValidator<?,?,?> valueValidator, final String value) {
    	
    	// Date values pass null here because their criterion is written as from and to child
    	// elements instead.
    	Element valueElem = Util.addElement(logRecordPropertyElem, LocalNames.VALUE_ELEM, value);
        // The attribute is written only when it is false. The builder treats a missing attribute
        // as true, so the default survives a round trip.
        if (!valueValidator.acceptingValidation())
            Util.addAttribute(valueElem, LocalNames.ACCEPTING_VALIDATION_ATTRIB_NAME, LocalNames.FALSE_IDENTIFIER);
        return valueElem;
    }

    /**
     * Creates a {@link LocalNames#VALUE_ELEM} element describing the value represented by
     * specified {@link DateValueValidator} instance. Its criterion is an instance
     * of the {@link DateInterval} class.
     *
     * @param logRecordPropertyElem a {@link Element} instance pointing to the property element
     * of an XML file, in which the described value is placed
     * @param valueValidator an implementation of the  {@link ValueValidator} providing the value to be described
     */
    private static void createDateValueElement(final Element logRecordPropertyElem, final DateValueValidator valueValidator) {

    	Element valueElem = createValueElement(logRecordPropertyElem, valueValidator, null);
        DateInterval dateInterval = valueValidator.getCriterion();
        // A null limit is written as no element at all. The builder then leaves that side of the
        // interval null.
        createDateLimitElement(valueElem, dateInterval.getLeftLimit(), LocalNames.FROM_ELEM);
        createDateLimitElement(valueElem, dateInterval.getRightLimit(), LocalNames.TO_ELEM);
    }

    /**
     * No usesRegExp attribute is written, because the builder always rebuilds stack trace values
     * with regular expressions on.
     */
    private static void createStackTraceValueElement(final Element logRecordPropertyElem, final StringValueValidator valueValidator) {   
    	createValueElement(logRecordPropertyElem, valueValidator, valueValidator.getCriterion());
    }

    /**
     * Creates a {@link LocalNames#FROM_ELEM} or {@link LocalNames#TO_ELEM} elements
     * specifying a date limit. The month is written 1-based.
     *
     * @param valueElem a reference to the {@link LocalNames#VALUE_ELEM} of an XML structure
     * @param dateLimit a limit of a date to be expressed
     * @param elemName a name of expressed element ({@link LocalNames#FROM_ELEM} of {@link LocalNames#TO_ELEM})
     */
    private static void createDateLimitElement(final Element valueElem, final Date dateLimit, final String elemName) {
    	
    	if (dateLimit != null) {

	    	Element dateLimitElem = Util.addElement(valueElem, elemName);
	        // The fields are taken in the default time zone. The builder reads them back the same
	        // way, so a file only restores the same instant within that zone. Milliseconds are not
	        // written.
	        GregorianCalendar calendar = new GregorianCalendar();
	        calendar.setTime(dateLimit);
	        Util.addAttribute(dateLimitElem, LocalNames.DAY_ATTRIB_NAME, String.valueOf(calendar.get(Calendar.DAY_OF_MONTH)));
	        // Calendar.MONTH is zero-based: March gives 2, which is written as "3". The builder
	        // subtracts 1 again when reading.
	        Util.addAttribute(dateLimitElem, LocalNames.MONTH_ATTRIB_NAME, String.valueOf(calendar.get(Calendar.MONTH) + 1));
	        Util.addAttribute(dateLimitElem, LocalNames.YEAR_ATTRIB_NAME, String.valueOf(calendar.get(Calendar.YEAR)));
	        // HOUR_OF_DAY runs from 0 to 23, so no AM/PM attribute is needed.
	        Util.addAttribute(dateLimitElem, LocalNames.HOUR_ATTRIB_NAME, String.valueOf(calendar.get(Calendar.HOUR_OF_DAY)));
	        Util.addAttribute(dateLimitElem, LocalNames.MIN_ATTRIB_NAME, String.valueOf(calendar.get(Calendar.MINUTE)));
	        Util.addAttribute(dateLimitElem, LocalNames.SEC_ATTRIB_NAME, String.valueOf(calendar.get(Calendar.SECOND)));
    	}
    }

    /**
     * Creates an XML data representing a single {@link StringValueValidator} instance.
     */
    private static void createStringValueElement(final Element logRecordPropertyElem, final StringValueValidator valueValidator) {
          
        // String values are written like any pattern value, so usesRegExp is included when it is
        // set.
        createPatternValueElement(logRecordPropertyElem, valueValidator);
    }

    /**
     * Creates an XML data representing a single {@link ClassValueValidator} instance.
     */
    private static void createClassValueElement(final Element logRecordPropertyElem, final ClassValueValidator valueValidator) {

    	Element valueElem = createPatternValueElement(logRecordPropertyElem, valueValidator);
        // Written only when true. The builder reads a missing attribute as false.
        if (valueValidator.usesInheritance())
            Util.addAttribute(valueElem, LocalNames.USES_INHERITANCE_ATTRIB_NAME, LocalNames.TRUE_IDENTIFIER);
    }

    /**
     * Shared by string and class values. It returns the element so class values can add their own
     * attribute.
     */
    private static Element createPatternValueElement(final Element logRecordPropertyElem, final PatternValueValidator<? extends PatternValueValidatorDescriptor> valueValidator) {
       
    	Element valueElem = createValueElement(logRecordPropertyElem, valueValidator, valueValidator.getCriterion());
        // Written only when true. The builder reads a missing attribute as false.
        if (valueValidator.usesRegularExpression())
            Util.addAttribute(valueElem, LocalNames.USES_REG_EXP_ATTRIB_NAME, LocalNames.TRUE_IDENTIFIER);
        return valueElem;
    }   
}
