/*
 * Sends log messages through one replaceable instance that the package can see. The static helpers
 * forward to that instance and silently drop messages while it is null.
 */
package jalnevia;

public abstract class Log {
	public abstract void logDebug(String msg);
	public abstract void logInfo(String msg);
	public abstract void logWarning(String msg);
	public abstract void logError(String msg);
	public abstract void logError(String msg, Throwable ex);
	
	/**
	 * The default sink discards debug messages and prints the other levels to standard error with
	 * a level prefix. The two-argument error also prints the throwable's stack trace there.
	 */
	static Log m_instance = new Log() { //default implementation
		@Override public void logDebug(String msg) {}
		@Override public void logInfo(String msg) { System.err.println("INFO: " + msg); }
		@Override public void logWarning(String msg) { System.err.println("WARNING: " + msg); }
		@Override public void logError(String msg) { System.err.println("ERROR: " + msg); }
		@Override public void logError(String msg, Throwable ex)
			{ System.err.println("ERROR: " + msg); ex.printStackTrace(System.err); }
	};
	
	
	/**
	 * Passing null turns off all logging, because every static helper checks for null before
	 * forwarding.
	 */
	public static void setInstance(Log log) { m_instance = log; }
	
	public static void debug(String msg) 		{ if (m_instance != null) m_instance.logDebug(msg);	}
	public static void info(String msg) 		{ if (m_instance != null) m_instance.logInfo(msg); 	}
	public static void warning(String msg) 		{ if (m_instance != null) m_instance.logWarning(msg); }
	public static void error(String msg) 		{ if (m_instance != null) m_instance.logError(msg); }
	public static void error(String msg, Throwable ex) 
												{ if (m_instance != null) m_instance.logError(msg, ex); }

}
