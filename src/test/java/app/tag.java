package app;

import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** A filter that returns no value and so lets the request go on. */
public class tag {
    public void _filter(ServletRequest req, ServletResponse resp) {
        // The test expects this header on allowed and on denied responses alike.
        resp.SetHeader("X-Tag", "seen");
    }
}
