package com.ibm.rjcb;

/**
 * Specifies the context in which to invoke <code>IDispatch.Invoke</code> against a dispatch interface.
 *
 */
public interface IRJCBDispatch {

    /**
     * Indicates that a method is called.
     */
    static final int DISPATCH_METHOD = 0x1;

    /**
     * Indicates that the value of a property is returned.
     */
    static final int DISPATCH_PROPERTYGET = 0x2;

    /**
     * Indicates that the value of a property is changed.
     */
    static final int DISPATCH_PROPERTYPUT = 0x4;

    /**
     * Indicates that the reference (rather than the value) of a property is changed.
     */
    static final int DISPATCH_PROPERTYPUTREF = 0x8;

    /**
     * Default value to initialize <code>dispIds</code>
     */
    static final int DISPID_UNKNOWN = -1;

    /**
     * The interface identifier of IDispatch.
     */
    static final String IID = "00020400-0000-0000-C000-000000000046";

}
