/*
 * Runs each test against the Request handler at /req and compares its "|"-joined report with an
 * exact string. The tests cover query parameters, repeated headers, a form body, two ways of
 * reading the body and the full request URI.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.io.InputStream;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class RequestTest extends Fixture {
    @BeforeEach
    void startServer() throws Exception {
        start(s -> s.AddHandler("/req", "Request", ba));
    }

    @Test
    void queryAndHeaders() throws Exception {
        // In order: method, URI, query, the first a, an empty b, [] for missing, a map keeping
        // only the first a, all values of a, the first X-A, both X-A values and the map's X-A. A
        // GET then gives an empty content type and encoding and a length of -1.
        assertEquals("GET|/req|a=1&a=2&q=x|1||[]|{a=1, q=x}|1,2|v1|[v1, v2]|v1|||-1|127.0.0.1|false|http://127.0.0.1:"
            + server.getPort() + "/req?a=1&a=2&q=x|", get("/req?a=1&a=2&q=x", "X-A", "v1", "X-A", "v2").body());
    }

    @Test
    void formBodyComesAfterTheQuery() throws Exception {
        // GetParameter and GetParameterValues give the query's a=q, yet the map shows the body's
        // a=b and b=2. A missing X-A gives null but [] from GetHeaders. 7 is the length of
        // "a=b&b=2", and everything from the remote address on is cut off.
        assertEquals("POST|/req|a=q|q|2|[]|{a=b, b=2}|q|null|[]|null|application/x-www-form-urlencoded; charset=UTF-8|UTF-8|7|",
            post("/req?a=q", "application/x-www-form-urlencoded; charset=UTF-8", "a=b&b=2").body().replaceAll("127.0.0.1.*", ""));
    }

    @Test
    void bodyAsStringOrStream() throws Exception {
        // "ü" checks that ReadBody decodes the body as UTF-8 although text/plain names no charset.
        assertTrue(post("/req?read=body", "text/plain", "plain ü").body().endsWith("|plain ü"));
        assertTrue(post("/req?read=stream", "text/plain", "streamed").body().endsWith("|streamed"));
    }

    @Test
    void fullRequestUriLeavesOutTheDefaultPort() throws IOException {
        // A raw socket can send HTTP/1.0 with a Host that lacks a port, and the full URI must then
        // omit the port; HTTP/1.0 lets the connection end after the answer, so readAllBytes
        // returns.
        try (Socket socket = new Socket("127.0.0.1", server.getPort())) {
            socket.getOutputStream().write("GET /req HTTP/1.0\r\nHost: example\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            InputStream in = socket.getInputStream();
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("|http://example/req|"));
        }
    }
}
