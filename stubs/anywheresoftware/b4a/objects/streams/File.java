// Stand-in for the B4J runtime's File, which no registry serves: only the members this library calls.
package anywheresoftware.b4a.objects.streams;

import anywheresoftware.b4a.AbsObjectWrapper;

import java.io.InputStream;

public class File {
    public static class InputStreamWrapper extends AbsObjectWrapper<InputStream> {
    }
}
