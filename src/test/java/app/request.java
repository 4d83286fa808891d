/*
 * Test handler that joins with "|" everything ServletRequest reports about the request, so
 * RequestTest and HttpsTest can check each value by its position in one string. The last field is
 * the body, read only when the read parameter asks for it.
 */
package app;

import java.io.IOException;
import java.nio.charset.StandardCharsets;

import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** Answers with what it reads of the request, the body first when the query asks for it. */
public class request {
    public void _handle(ServletRequest req, ServletResponse resp) throws IOException {
        // A missing parameter comes back as "" (RequestTest sees "[]" for the missing one), so
        // equals does not throw when read is absent.
        String read = req.GetParameter("read");
        // read=body and read=stream reach the body's bytes by two routes; any other value leaves
        // the last field empty.
        String body = read.equals("body") ? req.ReadBody()
            : read.equals("stream") ? new String(req.getInputStream().getObject().readAllBytes(), StandardCharsets.UTF_8) : "";
        // The field order is fixed, and RequestTest's expected strings depend on it, so adding or
        // moving a field means changing those strings.
        resp.Write(String.join("|", req.getMethod(), req.getRequestURI(), req.GetQueryString(), req.GetParameter("a"),
            req.GetParameter("b"), "[" + req.GetParameter("missing") + "]", req.getParameterMap().getObject().toString(),
            String.join(",", req.GetParameterValues("a")), req.GetHeader("X-A"), req.GetHeaders("X-A").getObject().toString(),
            (String) req.GetHeaderMap().getObject().get("X-A"), req.getContentType(), req.getCharacterEncoding(),
            String.valueOf(req.getContentLength()), req.getRemoteAddress(), String.valueOf(req.getSecure()),
            req.getFullRequestURI(), body));
    }
}
