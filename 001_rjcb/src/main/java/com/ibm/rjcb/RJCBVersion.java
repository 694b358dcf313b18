package com.ibm.rjcb;

/**
	Contains version identifier for the RJCB runtime.
*/

public
interface RJCBVersion
{
	/**
	 * Text form of the two numeric fields below; keep all three in step.
	 */
	static final String VERSION = "2.4";
	static final int RJCB_MAJOR_VERSION = 2;
	static final int RJCB_MINOR_VERSION = 4;
}
