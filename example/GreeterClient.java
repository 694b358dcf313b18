/*
 * Looks up the CLSID for the ProgID "Example.Greeter", creates the object through a proxy, and
 * reaches its method, field and property only by dispatch id. It prints "Hello, COM!", then sets
 * greeting and prints "Good day, Java!", reads greeting back, and reads Count as 2 after the two
 * greet calls.
 */
package example;

import com.ibm.rjcb.ComObjectProxy;
import com.ibm.rjcb.IRJCBDispatch;
import com.ibm.rjcb.RJCBUtilities;

/**
 * The example's client: creates the registered server class "Example.Greeter" as a COM object
 * and calls it by name.
 */
public class GreeterClient {
	public static void main(String[] args) throws Exception {
		String clsid = RJCBUtilities.CLSIDFromProgID("Example.Greeter");
		ComObjectProxy greeter = new ComObjectProxy(clsid, IRJCBDispatch.IID);

		int greet = greeter.idispatch_getIdOfName("greet");
		System.out.println(greeter.idispatch_invoke(greet, IRJCBDispatch.DISPATCH_METHOD, 0, new Object[] { "COM" }));

		int greeting = greeter.idispatch_getIdOfName("greeting");
		// A public field can be written with a property put, as if it were a property.
		greeter.idispatch_invoke(greeting, IRJCBDispatch.DISPATCH_PROPERTYPUT, 0, new Object[] { "Good day" });
		System.out.println(greeter.idispatch_invoke(greet, IRJCBDispatch.DISPATCH_METHOD, 0, new Object[] { "Java" }));
		// A property get takes no arguments, so an empty array is passed.
		System.out.println("greeting = " + greeter.idispatch_invoke(greeting, IRJCBDispatch.DISPATCH_PROPERTYGET, 0, new Object[0]));

		int count = greeter.idispatch_getIdOfName("Count");
		System.out.println("Count = " + greeter.idispatch_invoke(count, IRJCBDispatch.DISPATCH_PROPERTYGET, 0, new Object[0]));
		// The proxy is released once the last call has been made.
		greeter.release();
	}
}
