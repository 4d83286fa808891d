package app;

import anywheresoftware.b4a.BA;
import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** A handler as B4J compiles a class: _initialize(me, ba), and subs that take me first. */
public class hello {
    private BA ba;

    /**
     * Keeps the BA so each request can compare its thread with the owner thread.
     */
    public void _initialize(hello me, BA ba) {
        this.ba = ba;
    }

    public void _handle(hello me, ServletRequest req, ServletResponse resp) {
        // The tests expect "on owner", so handlers run on the BA's owner thread.
        resp.Write("hello " + req.GetParameter("name") + (Thread.currentThread() == ba.getOwnerThread() ? " on owner" : " elsewhere"));
    }
}
