/*
 * Test handler whose op parameter picks how it answers: raw bytes with a status and headers, a
 * stream with a set length, a redirect, or, for any other op, an error. ResponseTest walks through
 * all four.
 */
package app;

import java.io.IOException;

import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** Answers in the way that the query's op names. */
public class respond {
    public void _handle(ServletRequest req, ServletResponse resp) throws IOException {
        switch (req.GetParameter("op")) {
            case "bytes":
                resp.setStatus(201);
                resp.setContentType("application/octet-stream");
                // The second SetHeader replaces the first; ResponseTest expects X-B to carry only
                // "2".
                resp.SetHeader("X-B", "1");
                resp.SetHeader("X-B", "2");
                resp.WriteBytes(new byte[] {1, 2, 3});
                break;
            case "stream":
                // Set before writing, so the response carries Content-Length 5, matching the five
                // bytes of "hello".
                resp.setContentLength(5);
                resp.getOutputStream().write("hello".getBytes());
                break;
            case "redirect":
                resp.SendRedirect("/elsewhere");
                break;
            default:
                resp.SendError(418, "teapot");
        }
    }
}
