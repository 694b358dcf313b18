package com.ibm.rjcb;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Hashtable;
import java.util.Vector;

class DispIdData
{
    /**
     * Builds the data for cls on its first request and serves the stored copy afterwards.
     */
    static DispIdData getData(Class cls) {
        DispIdData result = (DispIdData)data.get(cls);
        if (result == null)
        {
            result = new DispIdData(cls);
            data.put(cls, result);
        }
        return result;
    }

    private static Hashtable data = new Hashtable();

    Class cls;
    Field[] fields;
    Method[] methods;
    /**
     * overloads[i] lists the method ids behind overload id firstOverloadDispId + i; properties[i]
     * holds the PROPGET, PROPPUT and PROPPUTREF ids for firstPropertyDispId + i.
     */
    int[][] overloads;
    int[][] properties;

    final static int PROPGET_INDEX = 0;
    final static int PROPPUT_INDEX = 1;
    final static int PROPPUTREF_INDEX = 2;

    Hashtable dispIds;

    int firstFieldDispId;
    int lastFieldDispId;
    int firstMethodDispId;
    int lastMethodDispId;
    int firstOverloadDispId;
    int lastOverloadDispId;
    int firstPropertyDispId;
    int lastPropertyDispId;

    private DispIdData(Class cls)
    {
        this.cls = cls;
        initMembers();
    }

    /**
     * For fields a, b and methods foo(), foo(int), getBar() in that order: fields get 1 and 2,
     * methods 3 to 5, "foo" moves to overload id 6 holding {3, 4}, and "bar" becomes property 7
     * with entry {5, -1, -1}.
     */
    private void initMembers()
    {
         this.fields = cls.getFields();
        this.methods = getPublicMethods(cls);

        this.dispIds = new Hashtable();

        firstFieldDispId = 1;
        lastFieldDispId = fields.length;
        initFieldDispIds();

        // firstOverloadDispId must be set before initMethodDispIds, which numbers new overload
        // sets from it.
        firstMethodDispId = lastFieldDispId + 1;
        lastMethodDispId = lastFieldDispId + methods.length;
        firstOverloadDispId = lastMethodDispId + 1;
        Vector getters = new Vector();
        Vector setters = new Vector();
        initMethodDispIds(getters, setters);

        // Lower these now that possible overloads have been identified
        lastOverloadDispId = lastMethodDispId + overloads.length;
        firstPropertyDispId = lastOverloadDispId + 1;
        Vector props = new Vector();
        // Getters run first and both calls append to the same props list, so setters join or
        // extend the same entries.
        initPropertyDispIds(props, getters, true);
        initPropertyDispIds(props, setters, false);

        properties = (int[][])props.toArray(new int[props.size()][]);
        lastPropertyDispId = lastOverloadDispId + properties.length;
    }

    private void initFieldDispIds()
    {
        for (int i = 0; i < fields.length; i++)
        {
            Field field = fields[i];
            int dispId = i+1;

            String lcFieldName = field.getName().toLowerCase();
            // Fields whose names differ only in case collide here; the first keeps the name.
            Integer dispIdObj = (Integer)dispIds.get(lcFieldName);

            // Fields always take precedence over methods
            if (dispIdObj == null)
                dispIds.put(lcFieldName, new Integer(dispId));
        }
    }

    private void initMethodDispIds(Vector getters, Vector setters)
    {
        // Incremented at the top of the loop, so methods[i] always gets lastFieldDispId + i + 1,
        // even when its name is skipped.
        int dispId = lastFieldDispId;
        Vector overloadMethods = new Vector();
        int overloadDispId = firstOverloadDispId;

        for (int i = 0; i < methods.length; i++)
        {
            Method method = methods[i];
            ++dispId;

            String lcMethodName = method.getName().toLowerCase();
            Integer dispIdObj = (Integer)dispIds.get(lcMethodName);

            // Skip duplicate methods and fields
            if (dispIdObj == null)
                dispIds.put(lcMethodName, new Integer(dispId));
            else
            {
                // Skip duplicate fields
                int existingDispId = dispIdObj.intValue();
                // The name belongs to a field, so this method gets no name, and the continue also
                // keeps it out of getters and setters.
                if (existingDispId < firstMethodDispId)
                    continue;

                // Create overload set
                Vector overload;
                // The second method with a name turns the plain id into a new overload set; later
                // ones find the overload id and append. Sets and ids are created in step, so the
                // set's index is the id minus firstOverloadDispId.
                if (existingDispId <= lastMethodDispId)
                {
                    overload = new Vector();
                    overload.addElement(dispIdObj);
                    overloadMethods.addElement(overload);
                    dispIds.put(lcMethodName, new Integer(overloadDispId));
                    ++overloadDispId;
                }
                else
                {
                    overload = (Vector)overloadMethods.get(existingDispId - firstOverloadDispId);
                }

                // Add this method to the overload set
                overload.addElement(new Integer(dispId));
            }

            // At least four characters leaves a property name after the prefix. A getter takes no
            // arguments and returns a value; a setter takes one argument and returns void.
            if (lcMethodName.length() >= 4)
            {
                if (lcMethodName.startsWith("get"))
                {
                    Class[] pTypes = method.getParameterTypes();
                    if (pTypes.length == 0)
                    {
                        Class rType = method.getReturnType();
                        if (rType != null && !void.class.equals(rType))
                            getters.addElement(new Integer(dispId));
                    }
                }
                else if (lcMethodName.startsWith("set"))
                {
                    Class[] pTypes = method.getParameterTypes();
                    if (pTypes.length == 1)
                    {
                        Class rType = method.getReturnType();
                        if (rType == null || void.class.equals(rType))
                            setters.addElement(new Integer(dispId));
                    }
                }
            }
        }

        int count = overloadMethods.size();
        overloads = new int[count][];
        for (int i = 0; i < count; i++)
        {
            Vector overload = (Vector)overloadMethods.get(i);

            int[] o = new int[overload.size()];
            for (int j = 0; j < o.length; j++)
            {
                Integer dispIdObj = (Integer)overload.get(j);
                o[j] = dispIdObj.intValue();
            }

            overloads[i] = o;
        }
    }

    private void initPropertyDispIds(Vector props, Vector accessors, boolean getters)
    {
        boolean setters = !getters;
        int count = accessors.size();
        // Starts after entries added by an earlier call, so setter-only properties follow getter
        // properties.
        int propertyDispId = firstPropertyDispId + props.size();

        for (int i = 0; i < count; i++)
        {
            Integer methodDispIdObj = (Integer)accessors.get(i);
            int methodDispId = methodDispIdObj.intValue();

            Method method = methods[methodDispId - firstMethodDispId];
            String methodName = method.getName();

            String propertyName = methodName.substring(3);  // Skip the "get" or "set" prefix
            boolean isByRef = false;
            // setFooByRef fills the PROPPUTREF slot of property Foo; the length test keeps
            // setByRef as a plain setter of property ByRef.
            if (setters && propertyName.length() > 5 && propertyName.endsWith("ByRef"))
            {
                propertyName = propertyName.substring(0, propertyName.length() - 5);
                isByRef = true;
            }
            String lcPropertyName = propertyName.toLowerCase();
            Integer dispIdObj = (Integer)dispIds.get(lcPropertyName);

            int[] accessorDispIds;
            if (dispIdObj == null)
            {
                // DISPID_UNKNOWN marks an empty accessor slot. The slots are ordered PROPGET,
                // PROPPUT, PROPPUTREF.
                accessorDispIds = new int[] { IRJCBDispatch.DISPID_UNKNOWN, IRJCBDispatch.DISPID_UNKNOWN, IRJCBDispatch.DISPID_UNKNOWN };
                props.addElement(accessorDispIds);
                dispIdObj = new Integer(propertyDispId);
                dispIds.put(lcPropertyName, dispIdObj);
                ++propertyDispId;
            }
            else
            {
                int dispId = dispIdObj.intValue();
                if (dispId < firstPropertyDispId)
                    continue;  // It's really a field or method -- skip it
                // The existing property entry, found by its offset from firstPropertyDispId.
                accessorDispIds = (int[])props.get(dispId - firstPropertyDispId);
            }

            int index;
            if (getters)
                index = PROPGET_INDEX;
            else
            {
                if (isByRef)
                    index = PROPPUTREF_INDEX;
                else
                    index = PROPPUT_INDEX;
            }

            int existingDispId = accessorDispIds[index];
            if (existingDispId == IRJCBDispatch.DISPID_UNKNOWN)
                accessorDispIds[index] = methodDispId;
            else
            {
                // A second accessor for the same slot, such as setBar(int) beside setBar(String),
                // means the name is overloaded, so the slot takes the overload id of "setbar" and
                // the call can choose between them.
                if (existingDispId <= lastMethodDispId)  // have an overload set
                {
                    String lcMethodName = methodName.toLowerCase();
                    methodDispIdObj = (Integer)dispIds.get(lcMethodName);
                    if (methodDispIdObj != null)
                    {
                        methodDispId = methodDispIdObj.intValue();
                        if (methodDispId >= firstOverloadDispId && methodDispId <= lastOverloadDispId)
                            accessorDispIds[index] = methodDispId;
                    }
                }
            }
        }
    }

    private Method[] getPublicMethods(Class c)
    {
        // Outside a public class, methods come from public interfaces and superclasses, keyed by
        // signature so one reached by several paths appears once; ids then follow Hashtable
        // iteration order.
        int modifiers = c.getModifiers();
        if (Modifier.isPublic(modifiers))
            return c.getMethods();

        Hashtable allPublicMethods = new Hashtable();
        getPublicMethods(c, allPublicMethods);

        Method[] publicMethods = new Method[allPublicMethods.size()];
        return (Method[])allPublicMethods.values().toArray(publicMethods);
    }

    private void getPublicMethods(Class c, Hashtable allPublicMethods)
    {
        int modifiers = c.getModifiers();
        // A public type ends the walk; a non-public one is searched through its interfaces, then
        // its superclass.
        if (Modifier.isPublic(modifiers))
        {
            Method[] publicMethods = c.getMethods();
            for (int i = 0; i < publicMethods.length; i++)
            {
                Method publicMethod = publicMethods[i];
                String sig = getMethodSignature(publicMethod);
                allPublicMethods.put(sig, publicMethod);
            }
        }
        else
        {
            // Check interfaces
            Class[] ifaces = c.getInterfaces();
            for (int i = 0; i < ifaces.length; i++)
                getPublicMethods(ifaces[i], allPublicMethods);

            // Check superclass
            Class superclass = c.getSuperclass();
            if (superclass != null)
            getPublicMethods(superclass, allPublicMethods);
        }
    }

    /**
     * Gives keys such as "foo#java.lang.String,int"; the return type is left out.
     */
    private String getMethodSignature(Method m)
    {
        StringBuffer buf = new StringBuffer();

        buf.append(m.getName());
        buf.append("#");
        Class[] paramTypes = m.getParameterTypes();
        for (int i = 0; i < paramTypes.length; i++)
        {
            if (i != 0)
                buf.append(",");
            buf.append(paramTypes[i].getName());
        }

        return buf.toString();
    }

}
