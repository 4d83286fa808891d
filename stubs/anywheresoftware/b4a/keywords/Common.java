// Stand-in for the B4J runtime's keywords, which no registry serves: only the members this library
// calls.
package anywheresoftware.b4a.keywords;

public class Common {
    public static void Log(String message) {
        System.out.println(message);
    }
}
