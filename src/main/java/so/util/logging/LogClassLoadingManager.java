/*
 * Provides one shared object that turns class names into Class objects through the current
 * thread's context class loader. getInstance creates it on first use, holding the class lock. If
 * the system property named by INSTANCE_PROP is set, the named class is loaded and instantiated
 * inside a privileged action. If the property is unset or that step fails, a plain
 * LogClassLoadingManager is used instead. Progress and failures are reported through
 * LogDebugOutput.
 */
package so.util.logging;

import java.security.AccessController;
import java.security.PrivilegedAction;

public class LogClassLoadingManager
{
	/**
	 * Its value must name a subclass of this class that has an accessible no-argument constructor.
	 */
	private static final String INSTANCE_PROP = "so.util.logging.classloading.manager";


	/**
	 * Stays null until the first getInstance call and is only read or written while that
	 * synchronized method holds the class lock.
	 */
	private static LogClassLoadingManager INSTANCE;


	protected LogClassLoadingManager()
	{
		super();
	}


	public synchronized static LogClassLoadingManager getInstance()
	{
		// The test and the assignment share the lock, so threads racing on the first call still
		// end up with a single instance.
		if (INSTANCE == null)
			INSTANCE = createInstance();
		return INSTANCE;
	}


	private static LogClassLoadingManager createInstance()
	{
		String instanceClassName = System.getProperty(LogClassLoadingManager.INSTANCE_PROP);
		LogClassLoadingManager instance = null;
		if (instanceClassName == null)
		{
			log("Missing system property " + LogClassLoadingManager.INSTANCE_PROP + "!");
			instance = new LogClassLoadingManager();
		}
		else
		{
			instance = createInstance(instanceClassName);
		}
		log("Log class loading manager class : " + instance.getClass().getName() + "!");
		return instance;
	}


	private static LogClassLoadingManager createInstance(final String className)
	{
		PrivilegedAction<LogClassLoadingManager> createInstancePrivilegedAction = new PrivilegedAction<LogClassLoadingManager>(){
			public LogClassLoadingManager run()
			{
				try
				{
					// Passing false defers static initialization to newInstance. A class that is
					// not a subclass fails the cast with ClassCastException, which the catch below
					// handles.
					Class instanceClass = Class.forName(className, false, Thread.currentThread().getContextClassLoader());
					return (LogClassLoadingManager) instanceClass.newInstance();
				}
				catch (Throwable thr)
				{
					error(thr, "Unable to create log class loading manager instance from class " + className + "!");
				}
				// Reached only after a failure, so getInstance never hands back null.
				return new LogClassLoadingManager();
			}
		};
		// Under a security manager, the load and instantiation run with this class's own
		// permissions rather than those of the caller's stack.
		return AccessController.doPrivileged(createInstancePrivilegedAction);
	}


	private static void error(Throwable thr, String message)
	{
		LogDebugOutput.error(LogClassLoadingManager.class, thr, message);
	}


	private static void error(Throwable thr)
	{
		LogDebugOutput.error(LogClassLoadingManager.class, thr);
	}


	private static void log(String message)
	{
		LogDebugOutput.log(LogClassLoadingManager.class, message);
	}


	private static void error(String message)
	{
		LogDebugOutput.error(LogClassLoadingManager.class, message);
	}


	public boolean supportDynamicClassLoader()
	{
		return false;
	}


	public Class<?> classForName(String className)
	{
		try
		{
			// A missing class returns null silently, while linking or initializer failures are
			// reported before null is returned.
			return Class.forName(className, false, getClassLoader());
		}
		catch (ClassNotFoundException classNotFoundExc)
		{
		}
		catch (ExceptionInInitializerError excInInitErr)
		{
			error(excInInitErr.getException());
		}
		catch (LinkageError linkageErr)
		{
			error(linkageErr);
		}
		return null;
	}


	public ClassLoader getClassLoader()
	{
		return Thread.currentThread().getContextClassLoader();
	}
}
