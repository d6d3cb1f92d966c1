/*
 * Static helpers logging at SEVERE, INFO and WARNING to one shared java.util.logging logger named
 * "ixlavik".
 */
package ixlavik.loginfo;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * 项目自己的日志类,基于java.util.logging.
 */
public class SelfLogger {
	private static final Logger logger = Logger.getLogger("ixlavik");

	public static void errorInfo(String title, String className, String methodName, Throwable e, Object... params) {
		logger.log(Level.SEVERE, title + " " + Arrays.toString(params), e);
	}

	public static void tempParam(Object... params) {
		Throwable e = null;
		// The last Throwable among params is attached; with none, e stays null and no stack trace
		// is logged.
		for (Object p : params) {
			if (p instanceof Throwable) {
				e = (Throwable) p;
			}
		}
		logger.log(Level.INFO, Arrays.toString(params), e);
	}

	public static void warm(String tag, String msg) {
		logger.warning(tag + " " + msg);
	}
}
