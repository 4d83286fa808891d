package app;

import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** Names its own server in the Server header. */
public class branded {
    public void _handle(ServletRequest req, ServletResponse resp) {
        // The tests expect this header kept by default and removed when the server is told to.
        resp.SetHeader("Server", "MyApp/1.0");
        resp.Write("branded");
    }
}
