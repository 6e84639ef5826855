package so.util.logging;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;
import java.util.logging.FileHandler;
import java.util.logging.Filter;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogManager;
import java.util.logging.Logger;
import java.util.logging.MemoryHandler;
import java.util.logging.SocketHandler;

import org.xml.sax.InputSource;

import so.util.logging.filter.ExceptionLogRecordsFilter;
import so.util.logging.validator.LogRecordsValidator;
import so.util.logging.xml.Importer;

/**
 * Log manager that builds the loggers, handlers, filters and formatters from
 * namespaced configuration keys and allows setting multiple handlers to a logger.
 * <p>
 * The Java Logging errors are reported thru LogDebugOutput!
 */
public class SOLogManager extends LogManager {
    
    /**
     * Logger namespace prefix.
     */
    private static final String LOGGER_NS_PREFIX = "logger";

    /**
     * Handler namespace prefix.
     */
    private static final String HANDLER_NS_PREFIX = "handler";
    
    /**
     * Filter namespace prefix.
     */
    private static final String FILTER_NS_PREFIX = "filter";
    
    /**
     * Formatter namespace prefix.
     */
    private static final String FORMATTER_NS_PREFIX = "formatter";
    
    /**
     * The delimiter between the namespace prefix and the component(element) name.
     */
    private static final String NS_PREFIX_NAME_DELIMITER = "-";

    /**
     *  The delimiter between the keys prefix and the key.
     */
    private static final String KEYS_PREFIX_KEY_DELIMITER = "-";

    /**
     * The delimiter that separates the parts of the logger names.
     */
    private static final char LOGGER_NAMES_DELIMITER = '.';

    /**
     * The root logger name.
     */
    private static final String ROOT_LOGGER_NAME = "";

    /**
     * The left brace.
     */
    private static final String QUALIFIED_NAME_OPEN_BRACE = "[";

    /**
     * The right brace.
     */
    private static final String QUALIFIED_NAME_CLOSE_BRACE = "]";

    /**
     * The handlers key.
     */
    private static final String HANDLERS_KEY = "handlers";

    /**
     * The class key.
     */
    private static final String CLASS_KEY = "class";

    /**
     * The encoding key.
     */
    private static final String ENCODING_KEY = "encoding";

    /**
     * The filter key.
     */
    private static final String FILTER_KEY = "filter";

    /**
     * The validator file key.
     */
    private static final String VALIDATOR_FILE_KEY = "validatorFile";

    /**
     * The formatter key.
     */
    private static final String FORMATTER_KEY = "formatter";

    /**
     * The level key.
     */
    private static final String LEVEL_KEY = "level";

    /**
     * The pattern key.
     */
    private static final String PATTERN_KEY = "pattern";

    /**
     * The limit key.
     */
    private static final String LIMIT_KEY = "limit";

    /**
     * The count key.
     */
    private static final String COUNT_KEY = "count";

    /**
     * The append key.
     */
    private static final String APPEND_KEY = "append";

    /**
     * The size key.
     */
    private static final String SIZE_KEY = "size";

    /**
     * The push key.
     */
    private static final String PUSH_KEY = "push";

    /**
     * The target key.
     */
    private static final String TARGET_KEY = "target";

    /**
     * The host key.
     */
    private static final String HOST_KEY = "host";

    /**
     * The port key.
     */
    private static final String PORT_KEY = "port";

    /**
     * The 'use parent filter' key.
     */
    private static final String USE_PARENT_FILTER_KEY = "useParentFilter";

    /**
     * The 'use parent level' key.
     */
    private static final String USE_PARENT_LEVEL_KEY = "useParentLevel";

    /**
     * The 'use parent handlers' key.
     */
    private static final String USE_PARENT_HANDLERS_KEY = "useParentHandlers";

    /**
     * The default logger level.
     */
    private static final Level DEFAULT_LOGGER_LEVEL = Level.INFO;

    /**
     * The default logger 'use parent filter' flag value.
     */
    private static final boolean DEFAULT_LOGGER_USE_PARENT_FILTER = true;

    /**
     * The default logger 'use parent level' flag value.
     */
    private static final boolean DEFAULT_LOGGER_USE_PARENT_LEVEL = true;

    /**
     * The default logger 'use parent handlers' flag value.
     */
    private static final boolean DEFAULT_LOGGER_USE_PARENT_HANDLERS = true;

    /**
     * The true boolean property value.
     */
    private static final String TRUE = "true";

    /**
     * The false boolean property value.
     */
    private static final String FALSE = "false";

    /**
     * The default file handler pattern.
     */
    private static final String DEFAULT_FILE_HANDLER_PATTERN = "%h/java%u.log";
    
    /**
     * The default file handler limit.
     */
    private static final int DEFAULT_FILE_HANDLER_LIMIT = 0;
    
    /**
     * The default file handler count.
     */
    private static final int DEFAULT_FILE_HANDLER_COUNT = 1;
    
    /**
     * The default file handler append option.
     */
    private static final boolean DEFAULT_FILE_HANDLER_APPEND = false;

    /**
     * The default memory handler size.
     */
    private static final int DEFAULT_MEMORY_HANDLER_SIZE = 1000;

    /**
     * The default memory handler push level.
     */
    private static final Level DEFAULT_MEMORY_HANDLER_PUSH_LEVEL = Level.SEVERE;

    /**
     * The glued logger names delimiters string.
     */
    private static final String GLUED_LOGGER_NAMES_DELIMITERS_STRING = createGluedLoggerNamesDelimitersString();

    /**
     * Builds the two-character string of adjacent delimiters that checkLoggerName refuses inside a
     * logger name.
     */
    private static String createGluedLoggerNamesDelimitersString() {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(LOGGER_NAMES_DELIMITER);
        strBuilder.append(LOGGER_NAMES_DELIMITER);
        return strBuilder.toString();
    }

    /**
     * Mapping of the validator files to the log records validators.
     */
    private Map<File, LogRecordsValidator> filesToValidators;
    
    /**
     * The mapping of the logger names to loggers.
     */
    private Hashtable<String, Logger> namesToLoggers = new Hashtable<>();

    /**
     * Property indicating whether or not the configuration is already read.
     */
    private boolean configurationIsRead;

    public SOLogManager() {
        this.filesToValidators = new HashMap<>();
    }

    /**
     * Always returns a logger. An unknown name gets a new SOLogger, which addLogger configures
     * from the loaded properties before registering it.
     */
    @Override
    public synchronized Logger getLogger(String name) {
        Logger logger = namesToLoggers.get(name);
        if (logger == null) {
            // If addLogger rejects the name, this new logger is still returned but not registered,
            // so the next call with the same name builds another one.
            logger = new SOLogger(name);
            addLogger(logger);
        }
        return logger;
    }

    @Override
    public synchronized boolean addLogger(Logger logger) {
        // Only SOLogger instances are registered, so every logger this manager hands out has been
        // through initLogger.
        if (logger == null || !(logger instanceof SOLogger)) {
            return false;
        }

        String loggerName = logger.getName();
        // The first registration of a name wins; a second logger with the same name is refused and
        // left unconfigured.
        if (namesToLoggers.containsKey(loggerName)) {
            return false;
        }

        if (!checkLoggerName(loggerName)) {
            return false;
        }

        // The logger is configured only here, once, when it is first added. Ancestors that
        // setParent creates register themselves first, through reentrant calls into this
        // synchronized manager. The logger itself goes into the map only after its setup is
        // finished.
        initLogger(logger);
        
        namesToLoggers.put(loggerName, logger);
        return true;
    }

    /**
     * Checks whether the logger name is correct and prints error message if it is incorrect.
     * @param name the logger name.
     * @return true if the name is correct and false if it is incorrect.
     */
    private boolean checkLoggerName(String name) {
        if (name == null) {
            logError("Logger with no name!");
            return false;
        } else if (ROOT_LOGGER_NAME.equals(name)) {
            return true;
        }
        
        // The root name was accepted above; every other name is checked with its surrounding
        // whitespace removed.
        name = name.trim();
        if (name.charAt(0) == LOGGER_NAMES_DELIMITER
                || name.charAt(name.length() - 1) == LOGGER_NAMES_DELIMITER) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("Incorrect logger name '").append(name).
                append("'! Leading and trailing '").append(LOGGER_NAMES_DELIMITER).
                    append("' characters are prohibited!");
            logError(strBuilder.toString());
            return false;
        } else if (name.indexOf(GLUED_LOGGER_NAMES_DELIMITERS_STRING) > 0) {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("Incorrect logger name '").append(name).
                append("'! Glued '").append(LOGGER_NAMES_DELIMITER).
                    append("' characters are prohibited!");
            logError(strBuilder.toString());
            return false;
        }
        return true;
    }

    /**
     * Inits the logger.
     * @param logger the logger.
     */
    private void initLogger(Logger logger) {
        // The parent must be set first, because setFilter and setLevel fall back to the parent's
        // filter and level.
        setParent(logger);
        String keysPrefix = createLoggerKeysPrefix(logger.getName());
        addHandlers(logger, keysPrefix);
        setFilter(logger, keysPrefix);
        setLevel(logger, keysPrefix);
        setUseParentHandlers(logger, keysPrefix);
    }

    /**
     * Sets the use parent handlers flag.
     * @param logger the logger.
     * @param keysPrefix the keys prefix.
     */
    private void setUseParentHandlers(Logger logger, String keysPrefix) {
        boolean useParentHandlers = 
            getBooleanProperty(keysPrefix, USE_PARENT_HANDLERS_KEY, DEFAULT_LOGGER_USE_PARENT_HANDLERS);
        logger.setUseParentHandlers(useParentHandlers);
    }

    /**
     * Sets the level of the logger and it if does not exist for the logger, tries to get 
     * the level of the parent. If there is no parent, the default level is set.
     * @param logger the logger.
     * @param keysPrefix the keys prefix.
     */
    private void setLevel(Logger logger, String keysPrefix) {
        // An explicitly configured level always wins over the 'use parent level' flag.
        Level level = createLevel(keysPrefix);
        if (level == null) {
            boolean useParentLevel = getBooleanProperty(keysPrefix, USE_PARENT_LEVEL_KEY, DEFAULT_LOGGER_USE_PARENT_LEVEL);
            
            if (useParentLevel) {
                Logger parentLogger = logger.getParent();
                // The parent's level is copied once. Because the logger then holds its own
                // non-null level, later changes to the parent's level do not reach it.
                level = parentLogger == null ? DEFAULT_LOGGER_LEVEL : parentLogger.getLevel();
            } else {
                level = DEFAULT_LOGGER_LEVEL;
            }
        }
        logger.setLevel(level);
    }

    /**
     * Sets the filter of the logger and it if does not exist for the logger, tries to get the
     * filter of the parent.
     * @param logger the logger.
     * @param keysPrefix the keys prefix.
     */
    private void setFilter(Logger logger, String keysPrefix) {
        Filter filter = createFilter(keysPrefix);
        if (filter == null) {
            boolean useParentFilter = getBooleanProperty(keysPrefix, USE_PARENT_FILTER_KEY, DEFAULT_LOGGER_USE_PARENT_FILTER);
            if (useParentFilter) {
                Logger parentLogger = logger.getParent();
                if (parentLogger != null) {
                    // The parent's filter is copied at creation; a parent without a filter leaves
                    // this logger with none.
                    logger.setFilter(parentLogger.getFilter());
                }
            }
        }
        if (filter != null) {
            logger.setFilter(filter);
        }
    }

    /**
     * Sets the parent.
     * @param logger the logger.
     */
    private void setParent(Logger logger) {
        String loggerName = logger.getName();
        if (!ROOT_LOGGER_NAME.equals(loggerName)) {
            // Walks the dotted name from the right, so the nearest configured ancestor wins. For
            // example, "a.b.c" tries "a.b" first and then "a".
            for (int i = loggerName.length() - 1; i >= 0; --i) {
                char ch = loggerName.charAt(i);
                if (ch == LOGGER_NAMES_DELIMITER) {
                    String parentLoggerName = loggerName.substring(0, i);
                    Logger parentLogger = getParent(parentLoggerName);
                    if (parentLogger != null) {
                        logger.setParent(parentLogger);
                        return;
                    }
                }
            }
            // No configured ancestor was found, so the parent is the root logger.
            logger.setParent(Logger.getLogger(ROOT_LOGGER_NAME));
        }
    }

    /**
     * Get the parent logger.
     * @param name the logger name.
     * @return the parent logger.
     */
    private Logger getParent(String name) {
        String keysPrefix = createLoggerKeysPrefix(name);
        // An ancestor counts only if at least one logger key is configured for it. Unconfigured
        // intermediate names are skipped and never become loggers here.
        if (getProperty(keysPrefix, FILTER_KEY) != null
            || getProperty(keysPrefix, LEVEL_KEY) != null
            || getProperty(keysPrefix, HANDLERS_KEY) != null
            || getProperty(keysPrefix, USE_PARENT_FILTER_KEY) != null
            || getProperty(keysPrefix, USE_PARENT_HANDLERS_KEY) != null
            || getProperty(keysPrefix, USE_PARENT_LEVEL_KEY) != null) {
                // Creates or fetches the ancestor, which in turn runs the whole setup for that
                // ancestor and its own parent chain.
                return Logger.getLogger(name);
        }
        return null;
    }

    /**
     * Adds each handler named in the whitespace separated handlers property
     * to the logger.
     * @param logger the logger.
     * @param keysPrefix the keys prefix.
     */
    private void addHandlers(Logger logger, String keysPrefix) {
        String handlerNames = getProperty(keysPrefix, HANDLERS_KEY);
        if (handlerNames != null) { // there is a handler defined
            StringBuilder handlerNameBuilder = new StringBuilder();
            // Starts as true so that leading whitespace never yields an empty handler name.
            boolean previousIsWhiteSpaceChar = true;
            for (int i = 0; i < handlerNames.length(); ++i) {
                char handlerNamesChar = handlerNames.charAt(i);
                if (Character.isWhitespace(handlerNamesChar)) {
                    if (!previousIsWhiteSpaceChar) {
                        previousIsWhiteSpaceChar = true;
                        // Each run of non-whitespace is one handler name. For example, "console
                        // file" adds "console" and then "file".
                        addHandler(logger, handlerNameBuilder.toString());
                        handlerNameBuilder.delete(0, handlerNameBuilder.length()); 
                    }
                } else {
                    if (previousIsWhiteSpaceChar) {
                        previousIsWhiteSpaceChar = false;
                    }
                    handlerNameBuilder.append(handlerNamesChar);
                }
            }
            // The last name has no whitespace after it; the value is trimmed before it gets here.
            if (handlerNameBuilder.length() > 0) {
                addHandler(logger, handlerNameBuilder.toString());
            }
        }
    }

    /**
     * Adds a handler with the specified handler name to the specified logger.
     * @param logger the logger to which the handler will be added
     * @param handlerName the handler name
     */
    private void addHandler(Logger logger, String handlerName) {
        Handler handler = createHandler(handlerName);
        if (handler != null) {
            logger.addHandler(handler);
        }
    }

    /**
     * Creates a handler.
     * @param name the handler name
     * @return the handler.
     */
    private Handler createHandler(String name) {
        Handler handler = null;
        String keysPrefix = createHandlerKeysPrefix(name);
        String className = getProperty(keysPrefix, CLASS_KEY);
        
        // These three handler types need constructor arguments, so they are built from their own
        // keys rather than through a no-argument constructor.
        if (FileHandler.class.getName().equals(className)) {
            handler = createFileHandler(keysPrefix);
        } else if (MemoryHandler.class.getName().equals(className)) {
            handler = createMemoryHandler(keysPrefix);
        } else if (SocketHandler.class.getName().equals(className)) {
            handler = createSocketHandler(keysPrefix);
        } else {
            // Any other class is created through its no-argument constructor. Each call creates a
            // new instance, so a handler named by several loggers, or named twice, is a separate
            // object every time.
            handler = (Handler) createInstance(keysPrefix);
        }
        
        // Encoding, filter, formatter and level keys apply to the built-in types and to custom
        // handler classes alike.
        if (handler != null) {
            initHandler(handler, keysPrefix);
        }
        
        return handler;
    }

    /**
     * Creates a socket handler.
     * @param keysPrefix the keys prefix.
     * @return the socket handler.
     */
    private SocketHandler createSocketHandler(String keysPrefix) {
        String host = getHost(keysPrefix);
        if (host == null) {
            return null;
        }
        int port = getPort(keysPrefix);
        // A port of -1 means the port key was missing or not an integer.
        if (port < 0) {
            return null;
        }
        SocketHandler handler = null;
        try {
            handler = new SocketHandler(host, port);
        } catch (Exception exc) {
            logError(exc);
        }
        return handler;
    }

    /**
     * Gets the host.
     * @param keysPrefix the keys prefix.
     * @return the host.
     */
    private String getHost(String keysPrefix) {
        return getMandatoryProperty(keysPrefix, HOST_KEY);
    }

    /**
     * Gets the port.
     * @param keysPrefix the keys prefix.
     * @return the port.
     */
    private int getPort(String keysPrefix) {
        String port = getMandatoryProperty(keysPrefix, PORT_KEY);
        return createInteger(port, -1);
    }

    /**
     * Creates a memory handler.
     * @param keysPrefix the keys prefix.
     * @return the memory handler.
     */
    private MemoryHandler createMemoryHandler(String keysPrefix) {
        // Without a target handler no memory handler is created. The target is another handler
        // section, built with its own keys.
        Handler targetHandler = createTargetHandler(keysPrefix);
        if (targetHandler == null) {
            return null;
        }

        int size = getIntegerProperty(keysPrefix, SIZE_KEY, DEFAULT_MEMORY_HANDLER_SIZE);
        Level pushLevel = createPushLevel(keysPrefix);
        
        // The size defaults to 1000 records and the push level to SEVERE when those keys are
        // absent or invalid.
        return new MemoryHandler(targetHandler, size, pushLevel);
    }

    /**
     * Creates the handler push level.
     * @param keysPrefix the keys prefix.
     * @return the push level.
     */
    private Level createPushLevel(String keysPrefix) {
        String pushLevel = getProperty(keysPrefix, PUSH_KEY);
        return createLevelObject(pushLevel, DEFAULT_MEMORY_HANDLER_PUSH_LEVEL);
    }

    /**
     * Creates the target handler.
     * @param keysPrefix the keys prefix.
     * @return the target handler.
     */
    private Handler createTargetHandler(String keysPrefix) {
        String targetHandlerName = getMandatoryProperty(keysPrefix, TARGET_KEY);
        if (targetHandlerName == null) {
            return null;
        }
        return createHandler(targetHandlerName);
    }

    /**
     * Creates a file handler.
     * @param keysPrefix the keys prefix.
     * @return the file handler.
     */
    private FileHandler createFileHandler(String keysPrefix) {
        // The defaults are: pattern in the user's home directory with a unique number, a limit of
        // 0 (no size limit), one file, and overwrite rather than append.
        String pattern = getProperty(keysPrefix, PATTERN_KEY, DEFAULT_FILE_HANDLER_PATTERN);
        int limit = getIntegerProperty(keysPrefix, LIMIT_KEY, DEFAULT_FILE_HANDLER_LIMIT);
        int count = getIntegerProperty(keysPrefix, COUNT_KEY, DEFAULT_FILE_HANDLER_COUNT);
        boolean append = getBooleanProperty(keysPrefix, APPEND_KEY, DEFAULT_FILE_HANDLER_APPEND);

        FileHandler handler = null;
        try {
            // A failure to open the file is reported, and null is returned, so addHandler skips
            // this handler.
            handler = new FileHandler(pattern, limit, count, append);
        } catch (Exception exc) {
            logError(exc);
        }
        return handler;
    }

    /**
     * Inits the handler by setting it's encoding, filter, formatter and level.
     * @param handler the handler.
     * @param keysPrefix the keys prefix.
     */
    private void initHandler(Handler handler, String keysPrefix) {
        // Setting the encoding comes first, so it is in place before any record is published
        // through this handler.
        setEncoding(handler, keysPrefix);
        setFilter(handler, keysPrefix);
        setFormatter(handler, keysPrefix);
        setLevel(handler, keysPrefix); 
    }

    /**
     * Sets the handler level.
     * @param handler the handler.
     * @param keysPrefix the keys prefix.
     */
    private void setLevel(Handler handler, String keysPrefix) {
        Level level = createLevel(keysPrefix);
        // Without a level key, the handler keeps its own default level.
        if (level != null) {
            handler.setLevel(level);
        }
    }

    /**
     * Creates a level.
     * @param keysPrefix the keys prefix.
     * @return the level.
     */
    private Level createLevel(String keysPrefix) {
        String level = getProperty(keysPrefix, LEVEL_KEY);
        return createLevelObject(level, null);
    }

    /**
     * Gets the level object for the specified string.
     * @param level the level object string.
     * @param defaultLevel the default level if all fails.
     * @return the level.
     */
    private Level createLevelObject(String level, Level defaultLevel) {
        if (level == null) {
            return defaultLevel;
        }
        try {
            // Level.parse accepts level names such as "FINE" and integer values such as "500".
            // Anything else is reported, and the default is used.
            return Level.parse(level);
        } catch (Exception exc) {
            logError(exc);
            return defaultLevel;
        }
    }

    /**
     * Sets the handler formatter.
     * @param handler the handler.
     * @param keysPrefix the keys prefix.
     */
    private void setFormatter(Handler handler, String keysPrefix) {
        Formatter formatter = createFormatter(keysPrefix);
        if (formatter != null) {
            handler.setFormatter(formatter);
        }
    }

    /**
     * Creates a formatter.
     * @param keysPrefix the keys prefix.
     * @return the formatter.
     */
    private Formatter createFormatter(String keysPrefix) {
        String formatterName = getProperty(keysPrefix, FORMATTER_KEY);
        if (formatterName == null) {
            return null;
        }
        // The handler names a formatter section. For example, "[handler-file]-formatter" set to
        // "simple" makes the class come from "[formatter-simple]-class".
        String formatterKeysPrefix = createFormatterKeysPrefix(formatterName);
        Formatter formatter = (Formatter) createInstance(formatterKeysPrefix);
        if (formatter != null) {
            initFormatter(formatter, formatterKeysPrefix);
        }
        return formatter;
    }

    /**
     * Inits a formatter.
     * @param formatter the formatter.
     * @param keysPrefix the keys prefix.
     */
    private void initFormatter(Formatter formatter, String keysPrefix) {
    }

    /**
     * Sets the handler filter.
     * @param handler the handler.
     * @param keysPrefix the keys prefix.
     */
    private void setFilter(Handler handler, String keysPrefix) {
        Filter filter = createFilter(keysPrefix);
        if (filter != null) {
            handler.setFilter(filter);
        }
    }

    /**
     * Creates a filter.
     * @param keysPrefix the keys prefix.
     * @return the filter.
     */
    private Filter createFilter(String keysPrefix) {
        String filterName = getProperty(keysPrefix, FILTER_KEY);
        if (filterName == null) {
            return null;
        }
        String filterKeysPrefix = createFilterKeysPrefix(filterName);
        Filter filter = (Filter) createInstance(filterKeysPrefix);
        if (filter != null) {
            initFilter(filter, filterKeysPrefix);
        }
        return filter;
    }

    /**
     * Inits a filter.
     * @param filter the filter.
     * @param keysPrefix the keys prefix.
     */
    private void initFilter(Filter filter, String keysPrefix) {
        // Only this filter type reads extra keys, namely the validator file from its own filter
        // section.
        if (filter instanceof ExceptionLogRecordsFilter) {
            setValidatorFile((ExceptionLogRecordsFilter) filter, keysPrefix);
        }
    }

    /**
     * Gets the integer property.
     * @param keysPrefix the keys prefix.
     * @param key the property key.
     * @param defaultValue the default value.
     * @return the integer property.
     */
    private int getIntegerProperty(String keysPrefix, String key, int defaultValue) {
        String value = getProperty(keysPrefix, key);
        return createInteger(value, defaultValue);
    }
    
    /**
     * Creates an integer for the specified value.
     * @param value the value.
     * @param defaultValue the default value.
     * @return the integer.
     */
    private int createInteger(String value, int defaultValue) {
        if (value == null) {
            return defaultValue;
        }
        try {
            // Values reach this point already trimmed. A non-integer is reported, and the default
            // is used instead.
            return Integer.parseInt(value);
        } catch (Exception exc) {
            logError(exc);
            return defaultValue;
        }
        
    }
    /**
     * Gets the boolean property.
     * @param keysPrefix the keys prefix.
     * @param key the property key.
     * @param defaultValue the default value.
     * @return the boolean property.
     */
    private boolean getBooleanProperty(String keysPrefix, String key, boolean defaultValue) {
        String finalKey = createKey(keysPrefix, key);
        String value = getTrimmedProperty(finalKey);
        if (value == null) {
            return defaultValue;
        }
        
        // Only the exact lowercase words are accepted. "TRUE" or "yes" is reported as an error and
        // gives the default.
        if (TRUE.equals(value)) {
            return true;
        } else if (FALSE.equals(value)) {
            return false;
        } else {
            StringBuilder strBuilder = new StringBuilder();
            strBuilder.append("Unrecognized property value '").append(value);
            strBuilder.append("' (property=").append(finalKey).append(')');
            strBuilder.append("! Should be one of '").append(TRUE);
            strBuilder.append("' or '").append(FALSE).append("'!");
            logError(strBuilder.toString());
            return defaultValue;
        }
    }

    /**
     * Sets the validator file for the exception logging records filter.
     * @param filter the exception logging records filter.
     * @param keysPrefix the keys prefix.
     */
    private void setValidatorFile(ExceptionLogRecordsFilter filter, String keysPrefix) {
        String validatorFilePath = getValidatorFile(keysPrefix);
        if (validatorFilePath != null) {
            File file = new File(validatorFilePath);
            filter.setValidator(getValidator(file));
        }
    }

    /**
     * Gets the log records validator for the specified file.
     * @param file the validator file.
     * @return the log records validator.
     */
    private LogRecordsValidator getValidator(File file) {
        // Validators are cached per File, so filters naming the same path share one instance. File
        // equality compares paths, so two different paths to one file are parsed separately.
        LogRecordsValidator validator = filesToValidators.get(file);
        if (validator == null) {
            try {
                validator =
                    Importer.importFromXML(new InputSource(new FileInputStream(file)), false, true);
                // A failed import is not cached, so it is tried again next time, and null is
                // returned to the filter.
                filesToValidators.put(file, validator);
            } catch (Exception exc) {
                logError(exc);
            }
        }
        return validator;
    }

    /**
     * Gets the validator file.
     * @param keysPrefix the keys prefix.
     * @return the validator file path.
     */
    private String getValidatorFile(String keysPrefix) {
        return getMandatoryProperty(keysPrefix, VALIDATOR_FILE_KEY);
    }

    /**
     * Sets the handler encoding.
     * @param handler the handler.
     * @param keysPrefix the keys prefix.
     */
    private void setEncoding(Handler handler, String keysPrefix) {
        String encoding = getEncoding(keysPrefix);
        if (encoding != null) {
            try {
                handler.setEncoding(encoding);
            } catch (Exception exc) {
                logError(exc);
            }
        }
    }

    /**
     * Gets the encoding.
     * @param keysPrefix the keys prefix.
     * @return the encoding.
     */
    private String getEncoding(String keysPrefix) {
        return getProperty(keysPrefix, ENCODING_KEY);
    }

    /**
     * Creates an instance of the class named by the class property.
     * @param keysPrefix the keys prefix.
     * @return the object instance.
     */
    private Object createInstance(String keysPrefix) {
        String className = getMandatoryProperty(keysPrefix, CLASS_KEY);
        if (className == null) {
            return null;
        }
        try {
            // The class is loaded through the thread's context loader without running its static
            // initializer yet. newInstance then needs an accessible no-argument constructor.
            Class instanceClass = Class.forName(className, false, 
                Thread.currentThread().getContextClassLoader());
            return instanceClass.newInstance();
        } catch (Throwable thr) {
            logError(thr);
            return null;
        }
    }

    /**
     * Gets the trimmed property value for the specified key and logs an error if it is missing.
     * @param keysPrefix the keys prefix.
     * @param key the property key.
     * @return the trimmed property value or null if it is missing.
     */
    private String getMandatoryProperty(String keysPrefix, String key) {
        String finalKey = createKey(keysPrefix, key);
        String value = getTrimmedProperty(finalKey);
        // A blank value counts as missing.
        if (value == null) {
            logError("Missing mandatory property '" + finalKey + "'!");
        }
        return value;
    }

    /**
     * Prints an error message to the debug output.
     * @param message the error message string.
     */
    private void logError(String message) {
        LogDebugOutput.error(SOLogManager.class, message);
    }

    /**
     * Prints an throwable to the debug output.
     * @param thr the throwable object.
     */
    private void logError(Throwable thr) {
        LogDebugOutput.error(SOLogManager.class, thr);
    }
    
    /**
     * Prints an throwable with error message string to the debug output.
     * @param thr the throwable object.
     * @param message the error message string.
     */
    private void logError(Throwable thr, String message) {
        LogDebugOutput.error(SOLogManager.class, thr, message);
    }

    /**
     * Gets the property.
     * @param keysPrefix the keys prefix.
     * @param key the property key.
     * @return the property value.
     */
    private String getProperty(String keysPrefix, String key) {
    	return getProperty(keysPrefix, key, null);
    }

    /**
     * Gets the property.
     * @param keysPrefix the keys prefix.
     * @param key the property key.
     * @param defaultValue the default value.
     * @return the property value.
     */
    private String getProperty(String keysPrefix, String key, String defaultValue) {
        return getTrimmedProperty(createKey(keysPrefix, key), defaultValue);
    }

    /**
     * Gets the property value for the specified key with all leading and trailing whte spaces trimmmed.<br>
     * In case the value after the trimming has zero length null is returned.
     * @param key the property key.
     * @return the trimmed property value.
     */
    private String getTrimmedProperty(String key) {
        return getTrimmedProperty(key, null);
    }

    /**
     * Gets the property value for the specified key with all leading and trailing whte spaces trimmmed.<br>
     * In case the value after the trimming has zero length the default value is returned.
     * @param key the property key.
     * @param defaultValue the default value.
     * @return the trimmed property value.
     */
    private String getTrimmedProperty(String key, String defaultValue) {
        // Reads from the properties loaded by readConfiguration. A key that is unset, or set only
        // to whitespace, gives the default value.
        String value = getProperty(key);
        if (value == null) {
            return defaultValue;
        }
        value = value.trim();
        if (value.length() == 0) {
            return defaultValue;
        }
        return value;
    }

    /**
     * Creates a key.
     * @param keysPrefix the keys prefix.
     * @param key the property key.
     * @return the final key.
     */
    private String createKey(String keysPrefix, String key) {
        StringBuilder strBuilder = new StringBuilder();
        // For example, prefix "[logger-a.b]" with key "level" gives "[logger-a.b]-level".
        strBuilder.append(keysPrefix).append(KEYS_PREFIX_KEY_DELIMITER).append(key);
        return strBuilder.toString();
    }

    /**
     * Creates a logger keys prefix.
     * @param name the name.
     * @return the logger keys prefix.
     */
    private String createLoggerKeysPrefix(String name) {
        return createKeysPrefix(LOGGER_NS_PREFIX, name);
    }

    /**
     * Creates a filter keys prefix.
     * @param name the name.
     * @return the filter keys prefix.
     */
    private String createFilterKeysPrefix(String name) {
        return createKeysPrefix(FILTER_NS_PREFIX, name);
    }

    /**
     * Creates a handler keys prefix.
     * @param name the name.
     * @return the handler keys prefix.
     */
    private String createHandlerKeysPrefix(String name) {
        return createKeysPrefix(HANDLER_NS_PREFIX, name);
    }
    
    /**
     * Creates a formatter keys prefix.
     * @param name the name.
     * @return the formatter keys prefix.
     */
    private String createFormatterKeysPrefix(String name) {
        return createKeysPrefix(FORMATTER_NS_PREFIX, name);
    }
    
    /**
     * Creates a keys prefix.
     * @param nsPrefix the namespace prefix.
     * @param name the name.
     * @return the keys prefix.
     */
    private String createKeysPrefix(String nsPrefix, String name) {
        StringBuilder strBuilder = new StringBuilder();
        strBuilder.append(QUALIFIED_NAME_OPEN_BRACE).append(nsPrefix);
        // The root logger's empty name gives just "[logger]", so its keys look like
        // "[logger]-level".
        if (name != null && name.length() > 0) {
            strBuilder.append(NS_PREFIX_NAME_DELIMITER).append(name);
        }
        strBuilder.append(QUALIFIED_NAME_CLOSE_BRACE);
        return strBuilder.toString();
    }
    
    /** 
     * Reads the configuration once; further readings are refused and reported as errors.
     * 
     * @param configInputStream the configuration input stream data.
     * @throws IOException if an I/O error occurs.
     * @throws SecurityException if security manager exists and if the caller does not have 
     * LoggingPermission("control").
     */
    @Override
    public void readConfiguration(InputStream configInputStream) throws IOException, SecurityException {
        // Only the first load is accepted; later loads are reported and ignored. Loggers created
        // before the first load keep the setup they got then, since initLogger runs only once per
        // logger.
        if (configurationIsRead) {
            logError("The configuration is already read! Multiple configuration readings are forbidden!");
        } else {
            super.readConfiguration(configInputStream);
            configurationIsRead = true;
        }
    }
    
    @Override
    public synchronized Enumeration<String> getLoggerNames() {
        // Lists only the loggers registered by this manager.
        return namesToLoggers.keys();
    }
}
