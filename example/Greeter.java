package example;

/**
 * The example's server: a plain Java class that COM clients reach through RJCB.
 */
public class Greeter {
	public String greeting = "Hello";   // a field
	/**
	 * Goes up by one on each greet call and is read back as Count.
	 */
	private int count;

	public String greet(String name) {  // a method
		count++;
		return greeting + ", " + name + "!";
	}

	public int getCount() {             // the property "Count"
		return count;
	}
}
