package example;

/** The example's remote object. */
public class HelloImpl implements Hello {
    public String greet(String name) {
        return "Hello, " + name;
    }
}
