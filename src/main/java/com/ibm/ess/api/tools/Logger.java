package com.ibm.ess.api.tools;

/**
 * Writes one line per call to System.err. Info lines are written only while tracing is on; warnings,
 * errors and exceptions always are. The source is a String or any object, named by its class.
 */
public final class Logger
{
	private static volatile boolean traceEnabled = false;

	public static void setTraceEnabled(boolean isTraceEnabled)
	{
		traceEnabled = isTraceEnabled;
	}

	public static void info(Object source, String method, String text)
	{
		if (traceEnabled)
		{
			write("INFO", source, method, text);
		}
	}

	public static void warn(Object source, String method, String text)
	{
		write("WARN", source, method, text);
	}

	public static void error(Object source, String method, String text)
	{
		write("ERROR", source, method, text);
	}

	public static void exception(Object source, String method, Throwable t)
	{
		write("EXCEPTION", source, method, t.toString());
	}

	private static void write(String level, Object source, String method, String text)
	{
		String name = source instanceof String ? (String) source : source.getClass().getSimpleName();
		System.err.println(level + " " + name + "." + method + ": " + text);
	}
}
