package com.ibm.rjcb;

/**
 * Java object that corresponds to the Microsoft VARIANT VT_ERROR/DISP_E_PARAMNOTFOUND.
 * <p>
 * This object is passed for optional arguments that are not given.
 *
 */
public class MissingVariant {

    /**
     * The value to be a place holder for an optional argument.
     */
    public static final MissingVariant VALUE  = new MissingVariant();

}
