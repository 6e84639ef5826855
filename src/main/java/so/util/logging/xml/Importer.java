/*
 * Parses XML with a SAX parser made through ContextClassLoaderUtil, hands the parse events to a
 * LogRecordsValidatorBuilder, and returns the validator the builder holds once parsing has
 * finished.
 */
package so.util.logging.xml;

import javax.xml.parsers.SAXParserFactory;

import org.xml.sax.InputSource;

import so.util.ContextClassLoaderUtil;
import so.util.logging.validator.LogRecordsValidator;

/**
 * Reads the log records descriptions that {@link Exporter} writes back into a
 * {@link LogRecordsValidator}.
 */
public class Importer {

    private Importer() {}

    public static LogRecordsValidator importFromXML(final InputSource source, final boolean validating,
            final boolean reuseValueValidators) throws Exception {
        SAXParserFactory factory = ContextClassLoaderUtil.newSAXParserFactory();
        // The builder keys on local names, which only a namespace-aware parser reports.
        factory.setNamespaceAware(true);
        // With validating true the parser checks the document against its DTD;
        // reuseValueValidators goes to the builder unchanged.
        factory.setValidating(validating);
        LogRecordsValidatorBuilder builder = new LogRecordsValidatorBuilder(reuseValueValidators);
        // Parse and I/O failures propagate out of this method, and no validator is returned then.
        factory.newSAXParser().parse(source, builder);
        return builder.getValidator();
    }
}
