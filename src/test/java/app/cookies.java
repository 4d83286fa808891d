/*
 * Test handler that echoes the request's cookies as name=value; pairs in the order they are read.
 * It sets two cookies, one left at the wrapper's defaults and one with HttpOnly turned off, so
 * CookieTest can compare their attributes.
 */
package app;

import nz.obverel.undertow.CookieWrapper;
import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** Lists the request's cookies and sets a strict one and a relaxed one. */
public class cookies {
    public void _handle(ServletRequest req, ServletResponse resp) {
        StringBuilder names = new StringBuilder();
        for (CookieWrapper cookie : req.GetCookies()) {
            names.append(cookie.getName()).append('=').append(cookie.getValue()).append(';');
        }
        CookieWrapper strict = new CookieWrapper();
        strict.Initialize("strict", "1");
        resp.AddCookie(strict);
        CookieWrapper relaxed = new CookieWrapper();
        relaxed.Initialize("relaxed", "2");
        // Only this cookie changes a default; CookieTest expects it to keep Secure but lose
        // HttpOnly.
        relaxed.setHttpOnly(false);
        resp.AddCookie(relaxed);
        resp.Write(names.toString());
    }
}
