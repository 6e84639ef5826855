/*
 * Prints diagnostic lines to standard error or standard output, each prefixed with the source
 * class name and an ERROR or LOG label. Every method is synchronized on the class, so a label line
 * and its stack trace are not split by other calls into this class.
 */
package so.util.logging;

public class LogDebugOutput
{
	private static final String ERROR_LABEL_SUFFIX = " ERROR : ";
	private static final String LOG_LABEL_SUFFIX = " LOG : ";
	
	
	public synchronized static void error(Class srcClass, String message)
	{
		System.err.println(createLabelAndMessage(srcClass, ERROR_LABEL_SUFFIX, message));
	}
	
	
	private static String createLabelAndMessage(Class srcClass, String labelSuffix, String message)
	{
		StringBuilder strBuilder = new StringBuilder();
		strBuilder.append(srcClass.getName());
		strBuilder.append(labelSuffix);
		// A null message leaves only the label, for example
		// "so.util.logging.LogClassLoadingManager ERROR : ".
		if (message != null) strBuilder.append(message);
		return strBuilder.toString();
	}


	public synchronized static void error(Class srcClass, Throwable thr)
	{
		error(srcClass, thr, null);
	}
	
	
	public synchronized static void error(Class srcClass, Throwable thr, String message)
	{
		// Class locks are reentrant, so calling the synchronized overload from here does not
		// block.
		error(srcClass, message);
		thr.printStackTrace(System.err);
	}


	public synchronized static void log(Class srcClass, String message)
	{
		System.out.println(createLabelAndMessage(srcClass, LOG_LABEL_SUFFIX, message));
	}
	
}
