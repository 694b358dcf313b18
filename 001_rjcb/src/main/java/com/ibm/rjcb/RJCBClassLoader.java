package com.ibm.rjcb;

import java.io.File;
import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

public class RJCBClassLoader extends URLClassLoader
{
    //
    // static data members
    //

    private static Hashtable loaders = null;
    /**
     * Holds loaders registered through registerServer. It is kept separate from loaders, and
     * findExistingLoader checks loaders first.
     */
    private static Hashtable foreignLoaders = null;

    //
    // instance data members
    //

    private String serverId;
    private RJCBClassLoader[] imports;

    //
    // static methods
    //

    public static synchronized RJCBClassLoader newInstance(String serverId, URL[] urls,
                                              RJCBClassLoader[] importedLoaders,
                                              ClassLoader parent) {

        RJCBClassLoader result;
        // With a null parent the one-argument URLClassLoader constructor is used, which takes the
        // system class loader as parent.
        if (parent == null) {
            result = new RJCBClassLoader(serverId, urls, importedLoaders);
        } else {
            result = new RJCBClassLoader(serverId, urls, importedLoaders, parent);
        }

        if (loaders == null)
            loaders = new Hashtable();

        // A later newInstance with the same serverId replaces the earlier entry without any check,
        // unlike registerServer, which throws on a duplicate.
        loaders.put(serverId, result);

        if (RJCBTrace.enabled) {
            RJCBTrace.println("Successfully created " + result.toString());
        }

        return result;

    } // method newInstance()


    /**
     * This method returns a class loader used to load client/server
     * classes specified by the serverId parameter.
     * <p>
     * If a class loader with the specified serverId has been
     * previously registered, this method returns that class loader.
     * If no class loader for the specified serverId has been
     * previously registered, this method returns <code>null</code>.
     *
     * @param serverId the "serverid" of the COM server we are loading
     *
     * @return the previously registered class loader for the specified
     *         serverId.
     */
    public static ClassLoader findExistingLoader(String serverId) {

        ClassLoader result = null;

        if (serverId == null) {
            throw new RuntimeException("a non-null serverId parameter must be specified");
        }

        if (loaders != null) {
            // The cast succeeds because newInstance only ever stores RJCBClassLoader instances in
            // this table.
            result = (RJCBClassLoader) loaders.get(serverId);
        }

        // Checked only when no RJCBClassLoader is registered for this serverId, so an entry in
        // loaders takes precedence over a foreign one with the same id.
        if ((result == null) && (foreignLoaders != null)) {
            result = (ClassLoader) foreignLoaders.get(serverId);
        }

        if (RJCBTrace.enabled) {
            if (result == null) {
                RJCBTrace.println("No existing class loader with serverId=\"" + serverId + "\" found.");
            } else {
                RJCBTrace.println("Found existing class loader with serverId=\"" + serverId + "\".");
            }
        }

        return result;

    } // method findExistingLoader()



    /**
     * Registers a class loader used to load client/server classes
     * specified by the serverId parameter.  The specified class
     * loader may be either a standard
     * <code>java.lang.ClassLoader</code> or an instance of
     * class loader class from a framework that uses the
     * IBM Rational Java/COM Bridge.
     * <p>
     * If a class loader with the specified serverId has already been
     * registered, an exception is thrown.
     *
     * @param serverId the "serverid" of the COM server being loaded
     *
     * @param loader the class loader used to load classes for the
     *               specified serverId
     */
    public static synchronized void registerServer(String serverId,
                                                   ClassLoader loader) {

        // The table is created before the arguments are checked, so it exists even when the call
        // then throws.
        if (foreignLoaders == null) {
            foreignLoaders = new Hashtable();
        }

        if (serverId == null) {
            throw new RuntimeException("a non-null serverId parameter must be specified");
        }

        if (loader == null) {
            throw new RuntimeException("a non-null loader parameter must be specified");
        }


        // Checks only foreignLoaders. A serverId already used by newInstance can still be
        // registered here.
        if (foreignLoaders.containsKey(serverId)) {
            throw new RuntimeException("class loader \"" +
                                       serverId +
                                       "\" already registered");
        }

        foreignLoaders.put(serverId, loader);

        if (RJCBTrace.enabled) {
            RJCBTrace.println("Registered foreign class loader \"" + loader.toString() + "\" with serverId=\"" + serverId + "\".");
        }

    } // method registerServer()




    //
    // public instance methods
    //

    public String toString() {

        return "RJCBClassLoader with serverId=\"" +
               serverId +
               "\", classpath=\"" +
               getClasspathString() +
               "\", and imports=" +
               getImportsString();

    } // method toString()


    public String getServerId() {
	return serverId;
    } // method getServerId()


    public RJCBClassLoader[] getImports() {

        if (imports == null) {
            return null;
        } else {
            // Returns a copy so callers cannot alter the search order. The loaders in the copy are
            // the same objects.
            RJCBClassLoader[] result = new RJCBClassLoader[imports.length];
            System.arraycopy(imports, 0, result, 0, imports.length);
            return result;
        }
    } // method getImports()


    //
    // private constructors
    //

    private RJCBClassLoader(String serverId, URL[] urls,
                            RJCBClassLoader[] imports, ClassLoader parent) {

        super(urls, parent);
        this.serverId = serverId;
        this.imports = imports;

    } // constructor(String, URL[], RJCBClassLoader[], ClassLoader)


    private RJCBClassLoader(String serverId, URL[] urls,
                            RJCBClassLoader[] imports) {

        super(urls);
        this.serverId = serverId;
        this.imports = imports;

    } // constructor(String, URL[], RJCBClassLoader[])


    //
    // public methods (overrides of super methods)
    //

    /**
     * Loads a class.
     *
     * This method is called by the instance method loadClass
     * for the COM server (or client) represented
     * by this instance.
     *
     * @param name A <code>String</code> representing the name of
     *             the class to load.
     *
     * @param resolve If true, then call resolveClass on the resulting Class object.
     *
     * @return A <code>java.lang.Class</code> for the class named <code>name</code>.
     *
     * @exception ClassNotFoundException If the class is not found by this
     *                                   class loader or any of its imported
     *                                   class loaders.
     */
    protected synchronized Class loadClass(String name, boolean resolve)
        throws ClassNotFoundException {

        /*
         * NOTE: All "context appropriate" loaders (ie: imports in
         *       this case), need to load the same instance of the
         *       required class.  Otherwise, casts fail.  That is
         *       why we do the following:
         */

	if (imports != null) {
		int count = imports.length;
		for (int i = 0; i < count; ++i) {
            // Asks the imports for a class any of them has already defined before delegating. This
            // way every loader that imports another shares one Class object, and casts between
            // them work. Only already-loaded classes are shared here; classes not yet loaded go
            // through normal parent delegation.
            Class c = imports[i].findAlreadyLoadedClass(name);
            if (c != null) {
                if (resolve) resolveClass(c);
                return c;
		    }
		}
	    }

	    // Parent delegation applies here, and findClass below is reached only when the parent
	    // fails.
	    return super.loadClass(name, resolve);	// not one of ours

	}


	/**
	 * Finds a class.
	 *
	 * This method is called by the instance method
	 * <code>loadClass</code> for the COM server represented by this instance.
	 * The imported class loaders are searched first.
	 *
	 * @param name A <code>String</code> representing the name of
	 *             the class to find.
	 *
	 * @return A <code>java.lang.Class</code> for the class named <code>name</code>.
	 *
	 * @exception ClassNotFoundException If the class is not found by this
	 *                                   class loader or any of its imported
	 *                                   class loaders.
	 */
	protected Class findClass(String name)
        throws ClassNotFoundException {

	int count;

	if (imports != null) {
		count = imports.length;
		for (int i = 0; i < count; ++i) {
            try {
                // The first import that defines the class wins, in array order. A
                // ClassNotFoundException from one import only moves the search on to the next.
                return imports[i].findClass(name);
            } catch (ClassNotFoundException e) {}
		}
	    }

	    return super.findClass(name);

	}


	/**
	 * Returns an enumeration of the resource URLs having the specified name,
	 * those of the imported class loaders first, then those of this one.
	 *
	 * @exception IOException If an I/O error occurs while trying to load the resources.
	 */
	public Enumeration findResources(String name)
        throws IOException {

	Enumeration e;
	int count;
	Vector v = new Vector();

	    /*
	     * We call all imports, but only call "super" as the last. When finished, concatenate
	     * all the enumerations of resources (as URLs) to be returned.
	     */

	    if (imports != null) {
		count = imports.length;
		for(int i = 0; i < count; i++) {
		    e = imports[i].findResources(name);
		    while (e.hasMoreElements()) v.addElement(e.nextElement());
		}
	    }

	    // Always added last, so resources from imports come first in the combined enumeration. A
	    // null result is tolerated.
	    e = super.findResources(name);	// the default "super" resources always go last!
	    if (e != null) {
		while (e.hasMoreElements()) v.addElement(e.nextElement());
	    }

	    return v.elements();

	}



	/**
	 * Returns a URL for a resource.
	 *
	 * The imported class loaders are searched first; if none of them finds
	 * the resource, this class loader's own search path is used.
	 */
	public URL findResource(String resName) {

	if (imports != null) {
		int count = imports.length;
		for (int i = 0; i < count; ++i) {
            URL r = imports[i].findResource(resName);
            // Returns the first match, trying imports in array order before this loader's own
            // URLs.
            if (r != null) return r;
		}
	    }

	    return super.findResource(resName);

	} // method findResource()


    /**
     * Searches for an already loaded class.
     * Checks this class loader and
     * any imported class loaders and returns
     * its <code>Class</code> object if found;
     * otherwise, returns <code>null</code>.
     */
    private Class findAlreadyLoadedClass(String name) {

        if (imports != null) {
            int count = imports.length;
            for (int i = 0; i < count; ++i) {
                // Searches depth-first through the imports before this loader. A cycle of imports
                // would recurse without end.
                Class c = imports[i].findAlreadyLoadedClass(name);
                if (c != null) return c;
            }
        }

        return findLoadedClass(name);

    } // method findAlreadyLoadedClass()


    private String getClasspathString() {

        String result = "";
        URL[] urls = getURLs();

        for (int i = 0; i < urls.length; ++i) {
            String urlStr = urls[i].toString();
            if (urlStr.startsWith("file:")) {
                // Drops the five characters of "file:". For "file:/C:/lib/a.jar" that leaves
                // "/C:/lib/a.jar", and the leading slash is then stripped, giving "C:/lib/a.jar"
                // before separators are converted. A UNC-style "//host/..." is kept as it is.
                urlStr = urlStr.substring(5);
                if (!urlStr.startsWith("//"))
                    if (urlStr.startsWith("/"))
                       urlStr = urlStr.substring(1);
                urlStr = urlStr.replace( '/', File.separatorChar );
            }

            if (i != 0) {
                // Entries are joined with the platform path separator, giving output such as
                // "a.jar;b.jar" on Windows.
                result += File.pathSeparatorChar;
            }
            result = result + urlStr;
        }

        return result;
    }


    private String getImportsString() {

        // Prints the literal "null" when there are no imports. Otherwise prints the quoted
        // serverIds in braces, for example {"a", "b"}.
        String result = "null";

        if (imports != null) {
            result = "{";
            for (int i = 0; i < imports.length; ++i) {
                String importedServerId = imports[i].getServerId();
                if (i != 0) { result = result + ", "; }
                result = result + "\"" + importedServerId + "\"";
            }
            result = result + "}";
        }

        return result;
    }


} // class RJCBClassLoader
