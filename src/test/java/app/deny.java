package app;

import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** A filter that ends the request. */
public class deny {
    public boolean _filter(ServletRequest req, ServletResponse resp) {
        resp.setStatus(403);
        resp.Write("denied");
        // False ends the chain, so no later filter, handler or event stream runs.
        return false;
    }
}
