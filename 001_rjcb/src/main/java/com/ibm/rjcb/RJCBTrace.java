package com.ibm.rjcb;

import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintWriter;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 *  The <code>RJCBTrace</code> writes timestamped trace output to a log file
 *  and to System.err when the RJCB_TRACE system property is set.
 */

// class RJCBTrace --------------------------------

public class RJCBTrace
{
	//internal --------------------------------------

	private static String log_name = "RJCBTrace.log";
	private static PrintWriter log_writer = null;
	private static SimpleDateFormat date_formatter = null;
	private static boolean cur_line_is_timestamped = false;
  	/**
  	 * Set once by the static initializer; all print methods return early when false.
  	 */
  	public static boolean enabled = false;

	static
	{
		// Tracing is chosen once at class load; setting the property later has no effect.
		if (System.getProperty("RJCB_TRACE") != null)
		{
			enabled = true;
			init();
		}
	}

	//internal --------------------------------------

	private static void init()
	{
		try
		{
			// set up a full path for the log file
			String directory = System.getProperty("user.home");
			if (directory != null)
				log_name = directory + File.separator + log_name;

			// check if there is RJCB_TRACE_LOG property;
			// it overrides the log file path (see above)
			String log_name_property = System.getProperty("RJCB_TRACE_LOG");
			// An explicit RJCB_TRACE_LOG path replaces the home-directory default entirely.
			if (log_name_property != null)
				log_name = log_name_property;

			date_formatter = new SimpleDateFormat("[yyyy/MM/dd HH:mm:ss.SSS]  ");
			// The log is truncated on every start; if opening fails, log_writer stays null and
			// the trace goes to System.err alone.
			FileOutputStream file_stream = new FileOutputStream(log_name, false);

			log_writer = new PrintWriter(file_stream, true);
		} catch (Throwable e) {
			System.err.println("RJCBTrace.init(): " + e.getMessage());
		}
	}

	//internal --------------------------------------

	private static String timestampMessage(String message)
	{
		// Only the first fragment of a line gets a timestamp, so print followed by println yields
		// one stamped line.
		String msg = (message == null) ? "" : message;
		if (cur_line_is_timestamped)
			return msg;

		String date_string = date_formatter.format(new Date());
		return date_string + msg;
	}

	//public ----------------------------------------

	public static synchronized void print(String message)
	{
		if (!enabled)
			return;

		try
		{
			String timestamped_message = timestampMessage(message);
			// Set before writing so a failure below still leaves the line marked as stamped.
			cur_line_is_timestamped = true;

			if (log_writer != null) {
				log_writer.print(timestamped_message);
				log_writer.flush();
			}

			System.err.print(timestamped_message);
		} catch (Throwable e) {
			System.err.println("RJCBTrace.print(): " + e.getMessage());
		}
	}

	public static synchronized void println(String message)
	{
		if (!enabled)
			return;

		try
		{
			String timestamped_message = timestampMessage(message);

			if (log_writer != null)
				log_writer.println(timestamped_message);

			System.err.println(timestamped_message);
		} catch (Throwable e) {
			System.err.println("RJCBTrace.println(): " + e.getMessage());
		}

		// Reset even if writing failed, so the next message starts a fresh stamped line.
		cur_line_is_timestamped = false;
	}

	public static synchronized void printException(Throwable t)
	{
		if (!enabled)
			return;

		try
		{
			// Emits just a timestamp so the stack trace begins on a stamped line.
			print("");

			if (log_writer != null)
				t.printStackTrace(log_writer);

			t.printStackTrace(System.err);
		} catch (Throwable e) {
			System.err.println("RJCBTrace.printException(): " + e.getMessage());
		}

		cur_line_is_timestamped = false;
	}

	public static synchronized void printThread()
	{
		println("In thread \"" + Thread.currentThread().getName() + "\":");
	}
}

// end of file ------------------------------------
