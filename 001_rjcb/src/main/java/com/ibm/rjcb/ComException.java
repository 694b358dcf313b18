package com.ibm.rjcb;

import java.io.IOException;

/**
 * Representation of a COM HRESULT exception.
 *
 */
public class ComException extends IOException {

    private int code;
    private String source;

    /**
     * Constructor.
     *
     * @param code
     *            the HRESULT code.
     * @param source
     *            the source of the error
     * @param description
     *            the description of the error
     */
    public ComException(int code, String source, String description) {
        // The description becomes the exception message. getDescription() and toString() both read
        // it back through getMessage(), so it may be null.
        super(description);
        this.code = code;
        this.source = source;
    }

    /**
     * Gets the code returned by HRESULT.
     *
     * @return the code value.
     */
    public int getCode() {
        return code;
    }

    /**
     * Gets the source of the error.
     *
     * @return a string representation of the source error.
     */
    public String getSource() {
        return source;
    }

    /**
     * Gets the description of the error.
     *
     * @return a string representation of the description error.
     */
    public String getDescription() {
        return getMessage();
    }

    /**
     * Return an information string.
     */
    public String toString() {
        String result = getClass().getName();
        String description = getMessage();

        // toHexString prints the code as unsigned with no zero padding, so a code of -1 shows as
        // "ffffffff" and a code of 1 shows as "1".
        result += ": HRESULT=0x" + Integer.toHexString(code);
        if (source != null)
            result += ": " + source;
        if (description != null)
            result += ": " + description;

        return result;
    }

}
