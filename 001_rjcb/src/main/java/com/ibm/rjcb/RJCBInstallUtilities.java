/*
 * Registers, unregisters and lists Java VMs, Java servers, Java classes, type libraries and DLL
 * servers through native static methods, and wraps them in a command-line tool. Each runTool call
 * builds a fresh instance, whose runRegTool first loads the native library if needed, locating the
 * DLL from the jar's own location. It then calls invokeTool, which reads the tool name and the
 * options and hands off to a list, unregister or register helper. Those helpers check argument
 * counts and call the natives. The per-run fields out, err, toolId and silent are set during
 * parsing and read by the usage and message output.
 */
package com.ibm.rjcb;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.io.PrintWriter;
import java.lang.reflect.Field;
import java.net.URI;
import java.net.URL;

/**
 *  <code> RJCBInstallUtilities </code> is a program for interactively and
 *  administratively installing and uninstalling ActiveX COM DLL servers
 *  in the current Windows system.
 */

// class RJCBInstallUtilities --------------------------

public class RJCBInstallUtilities
{
	//constants -----------------------------------------

	private static final int UNKNOWN_TOOL            = 0x00;
	/**
	 * Codes returned by getToolId and switched on by the invoke methods and showUsage;
	 * UNKNOWN_TOOL (0) means the first argument matched no tool name, so every switch falls to its
	 * default and reports a usage error.
	 */
	private static final int REGISTER_JAVA_VM_TOOL   = 0x01;
	private static final int REGISTER_JAVA_SERVER_TOOL = 0x02;
	private static final int REGISTER_JAVA_CLASS_TOOL  = 0x03;
	private static final int REGISTER_TYPE_LIBRARY_TOOL  = 0x04;
	private static final int REGISTER_DLL_SERVER_TOOL  = 0x05;

	//public nested classes -----------------------------

	public static class JavaVMInfo
	{
		/**
		 * Stores the given references as they are; the options array is kept, not copied.
		 */
		public JavaVMInfo(String jvmId, String jvmDllPath, String[] jvmOptions)
		{
			this.jvmId = jvmId;
			this.jvmDllPath = jvmDllPath;
			this.jvmOptions = jvmOptions;
		}

		/**
		 * listInfo finds these public fields by reflection, and listJavaVmTool passes the literal
		 * "jvmId", so renaming this field breaks listing.
		 */
		public String jvmId;
		public String jvmDllPath;
		public String[] jvmOptions;
	}

	public static class JavaServerInfo
	{
		/**
		 * Stores the given references as they are; the imports array is kept, not copied.
		 */
		public JavaServerInfo(String serverId, String classpath, String[] imports)
		{
			this.serverId = serverId;
			this.classpath = classpath;
			this.imports = imports;
		}

		/**
		 * Looked up by the literal name "serverId" in listJavaServerTool, so the field name must
		 * stay in step with that string.
		 */
		public String serverId;
		public String classpath;
		public String[] imports;
	}

	public static class JavaClassInfo
	{
		/**
		 * Callers building a class to register get a null inprocServer32, which listInfo then
		 * skips when printing.
		 */
		public JavaClassInfo(String progId, String clsid, String classname,
			String jvmId, String serverId)
		{
			this(progId, clsid, classname, jvmId, serverId, null);
		}

		/**
		 * Only getRegisteredJavaClasses supplies inprocServer32, taken from the sixth column of
		 * the native listing.
		 */
		protected JavaClassInfo(String progId, String clsid, String classname,
			String jvmId, String serverId, String inprocServer32)
		{
			this.progId = progId;
			this.clsid = clsid;
			this.classname = classname;
			this.jvmId = jvmId;
			this.serverId = serverId;
			this.inprocServer32 = inprocServer32;
		}
		
		/**
		 * Looked up by the literal name "progId" in listJavaClassTool; every other non-null field
		 * here is printed indented under it.
		 */
		public String progId;
		public String clsid;
		public String classname;
		public String jvmId;
		public String serverId;
		public String inprocServer32;
	}

	//native static functions -----------------------------------

	public native static void registerDllServer(String dllPath);

	public native static void unregisterDllServer(String dllPath);

	public native static void installDll(String dllPath, String installPath);

	public native static void uninstallDll(String dllPath, String installPath);

	public native static void registerTypeLibrary(String typelibPath);

	public native static void unregisterTypeLibrary(String typelibPath);

	public native static void registerJavaVM(String jvmId,
		String jvmDllPath, String[] jvmOptions);
	/**
	 * Unpacks the holder into the native call; a null info throws NullPointerException before any
	 * native code runs.
	 */
	public static void registerJavaVM(JavaVMInfo info)
	{
		registerJavaVM(info.jvmId, info.jvmDllPath, info.jvmOptions);
	}

	public native static void unregisterJavaVM(String jvmId);

	/**
	 * Converts the native rows, each laid out as [jvmId, jvmDllPath, String[] options], into
	 * holders. A null result becomes an empty array, so listing prints "No Java VMs registered.".
	 * A row with another shape fails with ClassCastException or ArrayIndexOutOfBoundsException,
	 * which runRegTool reports as an error.
	 */
	public static JavaVMInfo[] getRegisteredJavaVMs()
	{
		Object[][] allRawInfo = getAllRegisteredJavaVMs();
		if (allRawInfo == null) return new JavaVMInfo[0];
		JavaVMInfo[] allInfo = new JavaVMInfo[allRawInfo.length];
		for (int i = 0; i < allRawInfo.length; ++i)
		{
			Object[] rawInfo = allRawInfo[i];
			String jvmId = (String) rawInfo[0];
			String jvmDllPath = (String) rawInfo[1];
			String[] jvmOptions = (String[]) rawInfo[2];
			allInfo[i] = new JavaVMInfo(jvmId, jvmDllPath, jvmOptions);
		}
		return allInfo;
	}
	private native static Object[][] getAllRegisteredJavaVMs();

	public native static void registerJavaServer(String serverId,
		String classpath, String[] imports);
	public static void registerJavaServer(JavaServerInfo info)
	{
		registerJavaServer(info.serverId, info.classpath, info.imports);
	}

	public native static void unregisterJavaServer(String serverId);

	/**
	 * Same conversion as for VMs, with rows laid out as [serverId, classpath, String[] imports]; a
	 * null result yields an empty array.
	 */
	public static JavaServerInfo[] getRegisteredJavaServers()
	{
		Object[][] allRawInfo = getAllRegisteredJavaServers();
		if (allRawInfo == null) return new JavaServerInfo[0];
		JavaServerInfo[] allInfo = new JavaServerInfo[allRawInfo.length];
		for (int i = 0; i < allRawInfo.length; ++i)
		{
			Object[] rawInfo = allRawInfo[i];
			String serverId = (String) rawInfo[0];
			String classpath = (String) rawInfo[1];
			String[] imports = (String[]) rawInfo[2];
			allInfo[i] = new JavaServerInfo(serverId, classpath, imports);
		}
		return allInfo;
	}
	private native static Object[][] getAllRegisteredJavaServers();

	public native static void registerJavaClass(String progId, String clsid,
		String classname, String jvmId, String serverId);
	/**
	 * The inprocServer32 field is not passed on, since the native registration takes only the five
	 * identifying values.
	 */
	public static void registerJavaClass(JavaClassInfo info)
	{
		registerJavaClass(info.progId, info.clsid, info.classname,
			info.jvmId, info.serverId);
	}

	public native static void unregisterJavaClass(String progId);

	/**
	 * Rows have six String columns in constructor order, the last filling inprocServer32; a null
	 * result yields an empty array.
	 */
	public static JavaClassInfo[] getRegisteredJavaClasses()
	{
		Object[][] allRawInfo = getAllRegisteredJavaClasses();
		if (allRawInfo == null) return new JavaClassInfo[0];
		JavaClassInfo[] allInfo = new JavaClassInfo[allRawInfo.length];
		for (int i = 0; i < allRawInfo.length; ++i)
		{
			Object[] rawInfo = allRawInfo[i];
			String progId = (String) rawInfo[0];
			String clsid = (String) rawInfo[1];
			String classname = (String) rawInfo[2];
			String jvmId = (String) rawInfo[3];
			String serverId = (String) rawInfo[4];
			String inprocServer32 = (String) rawInfo[5];
			allInfo[i] = new JavaClassInfo(progId, clsid, classname,
				jvmId, serverId, inprocServer32);
		}
		return allInfo;
	}
	private native static Object[][] getAllRegisteredJavaClasses();

	//command line access ---------------------------------------------

	public static void main(String[] args)
	{
		// The process exit code is 0 after success, after an explicit help request or after a
		// listing, and 1 after a usage error or any other failure.
		System.exit(runTool(args));
	}

	public static int runTool(String[] args, PrintWriter outWriter,
		PrintWriter errWriter)
	{
		// A new instance per call keeps toolId and silent from leaking between runs.
		RJCBInstallUtilities utils = new RJCBInstallUtilities();
		return utils.runRegTool(args, outWriter, errWriter);
	}

	public static int runTool(String[] args, PrintStream outStream,
		PrintStream errStream)
	{
		// Auto-flushing writers push out each println; the closing flushes also push out the
		// partial lines printed with print.
		PrintWriter outWriter = new PrintWriter(outStream, true);
		PrintWriter errWriter = new PrintWriter(errStream, true);
		int status = runTool(args, outWriter, errWriter);
		outWriter.flush();
		errWriter.flush();
		return status;
	}

	public static int runTool(String[] args)
	{
		return runTool(args, System.out, System.err);
	}

	//implementation ---------------------------------------------

	private RJCBInstallUtilities()
	{
	}

	private PrintWriter out;
	private PrintWriter err;
	private int toolId  = UNKNOWN_TOOL;
	private boolean silent = false;

	/**
	 * Stores the writers for all later output, loads the native library once per VM when it is not
	 * yet loaded, then runs the tool. Any IllegalArgumentException, from parsing or from a called
	 * routine, prints usage to err. Usage is chosen by whatever toolId was set by then, so an
	 * unknown tool name gets the general text.
	 */
	private int runRegTool(String[] args, PrintWriter outWriter,
		PrintWriter errWriter)
	{
		out = outWriter;
		err = errWriter;
		try
		{
			if (!NativeObject.isRJCBLoaded())
			{
				RJCBUtilities.loadRJCB(getRjcbrtDllPath());
			}
			invokeTool(args);
			return 0;
		}
		catch (IllegalArgumentException e)
		{
			showUsage(err);
			return 1;
		}
		catch (Exception e)
		{
			// The /s option hides the error text, but the status stays 1; failures to load the
			// library are reported the same way.
			if (!silent)
			{
				String message = e.getMessage();
				if (message == null)
				{
					message = e.toString();
				}
				err.println(message);
			}
			return 1;
		}
	}

	private void invokeTool(String[] args)
	{
		boolean list = false;
		boolean unregister = false;
		// With no arguments toolId is still UNKNOWN_TOOL, so the general usage is shown and 1 is
		// returned.
		if (args.length < 1) throw new IllegalArgumentException();
		String arg0 = args[0];
		if ("/?".equals(arg0))
		{
			showUsage(out);
			return;
		}
		// An unrecognised name is not rejected here; it fails later in the chosen switch's default
		// branch.
		this.toolId = getToolId(arg0);
		int i;
		// Options end at the first argument that is empty or does not start with '-' or '/'. Each
		// option must be exactly two characters, so "/us" is rejected. For example,
		// {"regsvr32","/u","/s","a.dll"} ends with i = 3, unregister and silent set, and remaining
		// {"a.dll"}. An option after a positional argument is taken as positional.
		for (i = 1; i < args.length; ++i)
		{
			String arg = args[i];
			int argLen = arg.length();
			if (argLen == 0) break;
			char c = arg.charAt(0);
			if (c != '-' && c != '/') break;
			if (argLen != 2) throw new IllegalArgumentException();
			c = arg.charAt(1);
			switch (c)
			{
			case 'l':
				list = true;
				break;
			case 's':
				silent = true;
				break;
			case 'u':
				unregister = true;
				break;
			// toolId is already known here, so the tool-specific usage goes to out and the run
			// returns 0 without doing anything.
			case '?':
				showUsage(out);
				return;
			default:
				throw new IllegalArgumentException();
			}
		}
		String[] remainingArgs = getRemainingArgs(args, i);
		if (list)
		{
			// Listing takes no other option and no positional arguments; /s and /u here are usage
			// errors.
			if (silent || unregister || remainingArgs.length != 0) throw new IllegalArgumentException();
			invokeListTool();
		}
		else if (unregister)
		{
			invokeUnregisterTool(remainingArgs);
		}
		else
		{
			invokeRegisterTool(remainingArgs);
		}
	}

	/**
	 * Only the VM, server and class tools can list; /l with registerTypeLibrary or regsvr32 falls
	 * to the default and shows that tool's usage.
	 */
	private void invokeListTool()
	{
		switch (this.toolId)
		{
		case REGISTER_JAVA_VM_TOOL:
			listJavaVmTool();
			break;
		case REGISTER_JAVA_SERVER_TOOL:
			listJavaServerTool();
			break;
		case REGISTER_JAVA_CLASS_TOOL:
			listJavaClassTool();
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	private void invokeUnregisterTool(String[] remainingArgs)
	{
		switch (this.toolId)
		{
		case REGISTER_JAVA_VM_TOOL:
			unregisterJavaVmTool(remainingArgs);
			break;
		case REGISTER_JAVA_SERVER_TOOL:
			unregisterJavaServerTool(remainingArgs);
			break;
		case REGISTER_JAVA_CLASS_TOOL:
			unregisterJavaClassTool(remainingArgs);
			break;
		case REGISTER_TYPE_LIBRARY_TOOL:
			unregisterTypeLibraryTool(remainingArgs);
			break;
		case REGISTER_DLL_SERVER_TOOL:
			unregisterDllServerTool(remainingArgs);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	private void invokeRegisterTool(String[] remainingArgs)
	{
		switch (this.toolId)
		{
		case REGISTER_JAVA_VM_TOOL:
			registerJavaVmTool(remainingArgs);
			break;
		case REGISTER_JAVA_SERVER_TOOL:
			registerJavaServerTool(remainingArgs);
			break;
		case REGISTER_JAVA_CLASS_TOOL:
			registerJavaClassTool(remainingArgs);
			break;
		case REGISTER_TYPE_LIBRARY_TOOL:
			registerTypeLibraryTool(remainingArgs);
			break;
		case REGISTER_DLL_SERVER_TOOL:
			registerDllServerTool(remainingArgs);
			break;
		default:
			throw new IllegalArgumentException();
		}
	}

	private void listJavaVmTool()
	{
		listInfos("jvmId", "VMs", getRegisteredJavaVMs());
	}

	private void listJavaServerTool()
	{
		listInfos("serverId", "servers", getRegisteredJavaServers());
	}

	private void listJavaClassTool()
	{
		listInfos("progId", "classes", getRegisteredJavaClasses());
	}

	/**
	 * An empty array prints a single "No Java ... registered." line built from infosName, for
	 * example "No Java servers registered.".
	 */
	private void listInfos(String idFieldName, String infosName, Object[] infos)
	{
		if (infos.length == 0)
		{
			out.println("No Java "+infosName+" registered.");
		}
		else
		{
			for (int i = 0; i < infos.length; ++i)
			{
				listInfo(idFieldName, infos[i]);
			}
		}
	}

	/**
	 * Prints the id followed by a colon, then each other non-null declared field as four spaces,
	 * its name and its value, e.g. "    classpath: <value>". A reflection failure prints a stack
	 * trace and ends only this entry, not the whole listing.
	 */
	private void listInfo(String idFieldName, Object info)
	{
		try
		{
			Class infoClass = info.getClass();
			Field idField = infoClass.getDeclaredField(idFieldName);
			String id = (String) idField.get(info);
			out.println(id+":");
			Field[] fields = infoClass.getDeclaredFields();
			for (int i = 0; i < fields.length; ++i)
			{
				Field field = fields[i];
				String fieldName = field.getName();
				if (!idFieldName.equals(fieldName))
				{
					Object fieldValue = field.get(info);
					// Null fields are left out, so a missing serverId or inprocServer32 produces
					// no line.
					if (fieldValue == null) continue;
					out.print("    "+fieldName+": ");
					listValue(fieldValue);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
	}

	/**
	 * Any value that is not a String is cast to String[] and printed space-separated. For example
	 * {"-Xmx64m","-Dx=1"} prints "-Xmx64m -Dx=1", and an empty array prints an empty line after
	 * the label.
	 */
	private void listValue(Object fieldValue)
	{
		if (fieldValue instanceof String)
		{
			out.println(fieldValue);
		}
		else
		{
			String[] values = (String[]) fieldValue;
			for (int i = 0; i < values.length; ++i)
			{
				String value = values[i];
				if (i != 0)
				{
					out.print(' ');
				}
				out.print(value);
			}
			out.println();
		}
	}

	private void registerJavaVmTool(String[] remainingArgs)
	{
		// Three or more arguments means at least one JVM option is required, matching the usage
		// text.
		if (remainingArgs.length < 3) throw new IllegalArgumentException();
		String jvmId = remainingArgs[0];
		String jvmDllPath = remainingArgs[1];
		String[] jvmOptions = getRemainingArgs(remainingArgs, 2);
		registerJavaVM(jvmId, jvmDllPath, jvmOptions);
		if (!silent)
		{
			out.println("Successfully registered Java VM \""+jvmId+"\"");
		}
	}

	private void registerJavaServerTool(String[] remainingArgs)
	{
		// Imports are optional; with exactly two arguments an empty array is passed to the native
		// call.
		if (remainingArgs.length < 2) throw new IllegalArgumentException();
		String serverId = remainingArgs[0];
		String classpath = remainingArgs[1];
		String[] imports = getRemainingArgs(remainingArgs, 2);
		registerJavaServer(serverId, classpath, imports);
		if (!silent)
		{
			out.println("Successfully registered Java server \""+serverId+"\"");
		}
	}

	private void registerJavaClassTool(String[] remainingArgs)
	{
		// Four or five arguments; without the fifth, serverId is passed as null.
		if (remainingArgs.length < 4 || remainingArgs.length > 5) throw new IllegalArgumentException();
		String progId = remainingArgs[0];
		String classId = remainingArgs[1];
		String className = remainingArgs[2];
		String jvmId = remainingArgs[3];
		String serverId = (remainingArgs.length == 5 ? remainingArgs[4] : null);
		registerJavaClass(progId, classId, className, jvmId, serverId);
		if (!silent)
		{
			out.println("Successfully registered Java class \""+progId+"\"");
		}
	}

	private void registerTypeLibraryTool(String[] remainingArgs)
	{
		// Exactly one path; extra arguments are a usage error rather than being ignored.
		if (remainingArgs.length != 1) throw new IllegalArgumentException();
		String typelibPath = remainingArgs[0];
		registerTypeLibrary(typelibPath);
		if (!silent)
		{
			out.println("Successfully registered type library \""+typelibPath+"\"");
		}
	}

	private void registerDllServerTool(String[] remainingArgs)
	{
		if (remainingArgs.length != 1) throw new IllegalArgumentException();
		String dllPath = remainingArgs[0];
		registerDllServer(dllPath);
		if (!silent)
		{
			out.println("Successfully registered \""+dllPath+"\"");
		}
	}

	private void unregisterJavaVmTool(String[] remainingArgs)
	{
		if (remainingArgs.length != 1) throw new IllegalArgumentException();
		String jvmId = remainingArgs[0];
		unregisterJavaVM(jvmId);
		if (!silent)
		{
			out.println("Successfully unregistered Java VM \""+jvmId+"\"");
		}
	}

	private void unregisterJavaServerTool(String[] remainingArgs)
	{
		if (remainingArgs.length != 1) throw new IllegalArgumentException();
		String serverId = remainingArgs[0];
		unregisterJavaServer(serverId);
		if (!silent)
		{
			out.println("Successfully unregistered Java server \""+serverId+"\"");
		}
	}

	private void unregisterJavaClassTool(String[] remainingArgs)
	{
		if (remainingArgs.length != 1) throw new IllegalArgumentException();
		String progId = remainingArgs[0];
		unregisterJavaClass(progId);
		if (!silent)
		{
			out.println("Successfully unregistered Java class \""+progId+"\"");
		}
	}

	private void unregisterTypeLibraryTool(String[] remainingArgs)
	{
		if (remainingArgs.length != 1) throw new IllegalArgumentException();
		String typelibPath = remainingArgs[0];
		unregisterTypeLibrary(typelibPath);
		if (!silent)
		{
			out.println("Successfully unregistered type library \""+typelibPath+"\"");
		}
	}

	private void unregisterDllServerTool(String[] remainingArgs)
	{
		if (remainingArgs.length != 1) throw new IllegalArgumentException();
		String dllPath = remainingArgs[0];
		unregisterDllServer(dllPath);
		if (!silent)
		{
			out.println("Successfully unregistered \""+dllPath+"\"");
		}
	}

	/**
	 * Returns a new array holding args from index i onward. An i equal to args.length gives an
	 * empty array, and the callers never pass a larger i.
	 */
	private String[] getRemainingArgs(String[] args, int i)
	{
		int remainingArgCount = args.length - i;
		String[] remainingArgs = new String[remainingArgCount];
		System.arraycopy(args, i, remainingArgs, 0, remainingArgCount);
		return remainingArgs;
	}

	/**
	 * Output depends on toolId, so this must run after getToolId to show tool-specific help.
	 */
	private void showUsage(PrintWriter writer)
	{
		switch (this.toolId)
		{
		case REGISTER_JAVA_VM_TOOL:
			showRegisterJavaVmUsage(writer);
			break;
		case REGISTER_JAVA_SERVER_TOOL:
			showRegisterJavaServerUsage(writer);
			break;
		case REGISTER_JAVA_CLASS_TOOL:
			showRegisterJavaClassUsage(writer);
			break;
		case REGISTER_TYPE_LIBRARY_TOOL:
			showRegisterTypeLibraryUsage(writer);
			break;
		case REGISTER_DLL_SERVER_TOOL:
			showRegisterDllServerUsage(writer);
			break;
		default:
			writer.println("Usage: RJCBRT.jar /?");
			writer.println("Usage: RJCBRT.jar toolName /?");
			writer.println("       RJCBRT.jar toolName toolArgs");
			writer.println();
			writer.println("    toolName    name of tool (registerJavaVM, registerJavaServer,");
			writer.println("                    registerJavaClass, registerTypeLibrary, or regsvr32)");
			writer.println("    toolArgs    arguments of tool (use \"toolName /?\" for more info)");
			break;
		}
	}

	private void showRegisterJavaVmUsage(PrintWriter writer)
	{
		writer.println("Usage: RJCBRT.jar registerJavaVM [/s] jvmId jvmDllPath jvmOptions ...");
		writer.println("       RJCBRT.jar registerJavaVM /u [/s] jvmId");
		writer.println("       RJCBRT.jar registerJavaVM /l");
	}

	private void showRegisterJavaServerUsage(PrintWriter writer)
	{
		writer.println("Usage: RJCBRT.jar registerJavaServer [/s] serverId classpath [imports ...]");
		writer.println("       RJCBRT.jar registerJavaServer /u [/s] serverId");
		writer.println("       RJCBRT.jar registerJavaServer /l");
	}

	private void showRegisterJavaClassUsage(PrintWriter writer)
	{
		writer.println("Usage: RJCBRT.jar registerJavaClass [/s] progId clsid javaclassname jvmId [serverId]");
		writer.println("       RJCBRT.jar registerJavaClass /u [/s] progId");
		writer.println("       RJCBRT.jar registerJavaClass /l");
	}

	private void showRegisterTypeLibraryUsage(PrintWriter writer)
	{
		writer.println("Usage: RJCBRT.jar registerTypeLibrary [/s] typelib");
		writer.println("       RJCBRT.jar registerTypeLibrary /u [/s] typelib");
	}

	private void showRegisterDllServerUsage(PrintWriter writer)
	{
		writer.println("Usage: RJCBRT.jar regsvr32 [/s] dllPath");
		writer.println("       RJCBRT.jar regsvr32 /u [/s] dllPath");
	}

	private int getToolId(String toolName)
	{
		// Matching is case-insensitive, so "RegSvr32" and "regsvr32" pick the same tool.
		String lcToolName = toolName.toLowerCase();
		if ("registerjavavm".equals(lcToolName))
		{
			return REGISTER_JAVA_VM_TOOL;
		}
		else if ("registerjavaserver".equals(lcToolName))
		{
			return REGISTER_JAVA_SERVER_TOOL;
		}
		else if ("registerjavaclass".equals(lcToolName))
		{
			return REGISTER_JAVA_CLASS_TOOL;
		}
		else if ("registertypelibrary".equals(lcToolName))
		{
			return REGISTER_TYPE_LIBRARY_TOOL;
		}
		else if ("regsvr32".equals(lcToolName))
		{
			return REGISTER_DLL_SERVER_TOOL;
		}
		return UNKNOWN_TOOL;
	}

	/**
	 * For a jar at "C:\app\lib\RJCBRT.jar", an existing "C:\app\bin\RJCBRT.dll" is used. Otherwise
	 * the last three characters are swapped, giving "C:\app\lib\RJCBRT.dll". The swap relies on
	 * getRjcbrtJarPath only returning paths ending in ".jar".
	 */
	private String getRjcbrtDllPath() throws Exception
	{
		// normally the RJCBRT.dll is in the same directory as the RJCBRT.jar
		String jarPath = getRjcbrtJarPath();
		File jarFile = new File(jarPath);
		File jarParentFolder = jarFile.getParentFile();
		String dllPath = null;
		if ("lib".equalsIgnoreCase(jarParentFolder.getName()))
		{
			// but when it's in a lib subdirectory then RJCBRT.dll is
			// in the accompanying bin subdirectory.
			File libParent = jarParentFolder.getParentFile();
			File binFolder = new File(libParent, "bin");
			File dllFile = new File(binFolder, "RJCBRT.dll");
			if (dllFile.isFile())
			{
				dllPath = dllFile.getPath();
			}
		}
		if (dllPath == null)
		{
			dllPath = jarPath.substring(0, jarPath.length() - 3)+"dll";
		}
		return dllPath;
	}

	private String getRjcbrtJarPath() throws Exception
	{
		// The jar location is that of this class's code; the message names the DLL because that
		// is what the caller needs.
		URL[] urls = { this.getClass().getProtectionDomain().getCodeSource().getLocation() };
		for (int i = 0; i < urls.length; ++i)
		{
			URL url = urls[i];
			String urlStr = url.toString().toLowerCase();
			if (urlStr.endsWith("/rjcbrt.jar"))
			{
				return getPathFromUrl(url);
			}
		}
		throw new FileNotFoundException("RJCBRT.dll");
	}

	private String getPathFromUrl(URL url) throws Exception
	{
		// Converting through URI decodes escapes, e.g. "file:/C:/My%20Dir/RJCBRT.jar" gives
		// "/C:/My Dir/RJCBRT.jar".
		URI uri = new URI(url.toString());
		String file = uri.getPath();
		file = file.replace('/', File.separatorChar);
		// On Windows this becomes "\C:\My Dir\RJCBRT.jar"; since a colon sits at index 2, the
		// leading separator is dropped, leaving "C:\My Dir\RJCBRT.jar".
		if (file.charAt(0) == File.separatorChar && file.indexOf(':') == 2)
		{
			file = file.substring(1);
		}
		return file;
	}
}

// end of file -----------------------------------------
