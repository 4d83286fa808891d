// The example program's handler class, named in lowercase as B4J names its compiled classes.
package b4j.example;

import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

public class hellohandler {
    public void _handle(ServletRequest req, ServletResponse resp) {
        String name = req.GetParameter("name");
        resp.setContentType("text/plain; charset=utf-8");
        // GetParameter gives an empty string for a missing parameter, so isEmpty also covers a
        // request without name.
        resp.Write(name.isEmpty() ? "Hello! Add ?name=YourName to be greeted." : "Hello, " + name + "!");
    }
}
