/*
 * Drives the Respond handler through each op in turn and checks status, headers and body. The
 * cases are bytes with status 201 and a replaced header, a streamed body with an explicit length,
 * a 302 redirect, and a 418 error whose message is the whole body.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ResponseTest extends Fixture {
    @Test
    void statusHeadersBodiesRedirectsAndErrors() throws Exception {
        start(s -> s.AddHandler("/", "Respond", ba));
        // Read as bytes so the three raw values compare exactly.
        HttpResponse<byte[]> bytes = client.send(request("/?op=bytes").build(), HttpResponse.BodyHandlers.ofByteArray());
        assertEquals(201, bytes.statusCode());
        assertEquals("application/octet-stream", bytes.headers().firstValue("Content-Type").get());
        assertEquals(java.util.List.of("2"), bytes.headers().allValues("X-B"));
        assertArrayEquals(new byte[] {1, 2, 3}, bytes.body());
        HttpResponse<String> stream = get("/?op=stream");
        assertEquals("hello", stream.body());
        assertEquals("5", stream.headers().firstValue("Content-Length").get());
        // The default client does not follow redirects, so the 302 and its Location header are
        // seen directly.
        HttpResponse<String> redirect = get("/?op=redirect");
        assertEquals(302, redirect.statusCode());
        assertEquals("/elsewhere", redirect.headers().firstValue("Location").get());
        // "error" is no case in Respond, so its default branch sends 418 with "teapot".
        HttpResponse<String> error = get("/?op=error");
        assertEquals(418, error.statusCode());
        assertEquals("teapot", error.body());
    }
}
