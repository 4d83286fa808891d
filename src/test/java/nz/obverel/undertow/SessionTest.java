/*
 * Runs Visits with and without sessions enabled. With them, one session cookie is followed through
 * counting, HasSession and invalidation, then back to a count starting at 1.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class SessionTest extends Fixture {
    @Test
    void attributesLastUntilInvalidate() throws Exception {
        start(s -> {
            // The 5 reads as minutes, since the first visit reports 300 seconds as its maximum
            // inactive interval.
            s.EnableSessionsWithTimeout(5);
            s.AddHandler("/", "Visits", ba);
        });
        HttpResponse<String> has = get("/?op=has");
        assertEquals("false", has.body());
        // Asking HasSession must not create a session, so no cookie is set.
        assertTrue(has.headers().firstValue("Set-Cookie").isEmpty());
        HttpResponse<String> first = get("/");
        assertEquals("1 true 300", first.body());
        String setCookie = first.headers().firstValue("Set-Cookie").get();
        assertTrue(setCookie.toLowerCase().contains("secure"), setCookie);
        // Keeps only name=value from Set-Cookie, to send back as the Cookie header.
        String cookie = setCookie.split(";")[0];
        assertEquals("2", get("/", "Cookie", cookie).body().split(" ")[0]);
        assertEquals("true", get("/?op=has", "Cookie", cookie).body());
        assertEquals("ended", get("/?op=end", "Cookie", cookie).body());
        // After invalidation the same cookie finds no session, and the next visit starts a new one
        // that counts from 1.
        assertEquals("false", get("/?op=has", "Cookie", cookie).body());
        assertEquals("1", get("/", "Cookie", cookie).body().split(" ")[0]);
    }

    @Test
    void noSessionWhenSessionsAreOff() throws Exception {
        start(s -> s.AddHandler("/", "Visits", ba));
        assertEquals("no session", get("/").body());
        // Visits writes "no session" when GetSession gives null.
        assertEquals("false", get("/?op=has").body());
    }
}
