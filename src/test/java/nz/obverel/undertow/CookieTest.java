package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.net.http.HttpResponse;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * Sends two cookies and checks that the handler reads them back in order, and that its two
 * Set-Cookie headers carry the expected attributes.
 */
class CookieTest extends Fixture {
    @Test
    void requestCookiesAndStrictDefaults() throws Exception {
        start(s -> s.AddHandler("/", "Cookies", ba));
        HttpResponse<String> answer = get("/", "Cookie", "a=1; b=2");
        assertEquals("a=1;b=2;", answer.body());
        List<String> set = answer.headers().allValues("Set-Cookie");
        assertEquals(2, set.size());
        // Lowercased so the attribute checks match whatever case the server writes them in.
        String strict = set.stream().filter(c -> c.startsWith("strict=1")).findFirst().get().toLowerCase();
        String relaxed = set.stream().filter(c -> c.startsWith("relaxed=2")).findFirst().get().toLowerCase();
        // A cookie left at its defaults is expected to carry path /, Secure, HttpOnly and
        // SameSite=Strict.
        for (String attribute : new String[] {"path=/", "secure", "httponly", "samesite=strict"}) {
            assertTrue(strict.contains(attribute), strict);
        }
        // Turning HttpOnly off must leave Secure in place.
        assertTrue(relaxed.contains("secure") && !relaxed.contains("httponly"), relaxed);
    }
}
