/*
 * Registers filters on a wildcard, a prefix and an exact path. It checks that Tag runs on every
 * request, and that Deny stops requests under /admin/ and at /secret before the handler or the SSE
 * stream answers.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class FilterTest extends Fixture {
    @Test
    void filtersRunByPathBeforeHandlersAndStreams() throws Exception {
        start(s -> {
            s.AddFilter("*", "Tag", ba);
            s.AddFilter("/admin/*", "Deny", ba);
            s.AddFilter("/secret", "Deny", ba);
            s.AddHandler("/", "Hello", ba);
            s.AddSseHandler("/admin/events", "Events", ba);
        });
        HttpResponse<String> open = get("/open");
        // Two spaces, because without a name parameter the handler appends an empty name after
        // "hello ".
        assertEquals("hello  on owner", open.body());
        assertEquals("seen", open.headers().firstValue("X-Tag").get());
        for (String path : new String[] {"/admin/page", "/secret", "/admin/events"}) {
            HttpResponse<String> denied = get(path);
            assertEquals(403, denied.statusCode(), path);
            assertEquals("denied", denied.body(), path);
            // Tag, registered first, has still set its header on requests that Deny ended.
            assertEquals("seen", denied.headers().firstValue("X-Tag").get());
        }
        // /secret is matched exactly, so /secret/page passes through to the handler with 200.
        assertEquals(200, get("/secret/page").statusCode());
    }
}
