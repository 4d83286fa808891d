/*
 * Test handler for sessions: op=has reports HasSession, and op=end invalidates the session. Any
 * other op counts visits in a session attribute and echoes the count, IsNew and the maximum
 * inactive interval.
 */
package app;

import nz.obverel.undertow.HttpSessionWrapper;
import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** Counts a session's visits; op=has asks HasSession, op=end invalidates. */
public class visits {
    public void _handle(ServletRequest req, ServletResponse resp) {
        String op = req.GetParameter("op");
        if (op.equals("has")) {
            resp.Write(String.valueOf(req.HasSession()));
            return;
        }
        // SessionTest expects null here when sessions were not enabled, giving "no session".
        HttpSessionWrapper session = req.GetSession();
        if (session == null) {
            resp.Write("no session");
        } else if (op.equals("end")) {
            session.Invalidate();
            resp.Write("ended");
        } else {
            // GetAttribute2 gives 0 when count is absent, so a first visit stores and writes 1.
            int count = (Integer) session.GetAttribute2("count", 0) + 1;
            session.SetAttribute("count", count);
            resp.Write(count + " " + session.IsNew() + " " + session.getMaxInactiveInterval());
        }
    }
}
