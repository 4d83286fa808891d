/*
 * Wraps an Undertow cookie so B4X code can read and change it, and each getter and setter passes
 * straight through to the held cookie. Initialize builds a new cookie with strict defaults, while
 * the hidden constructor wraps a cookie that already exists, as ServletRequest.GetCookies does.
 * ServletResponse.AddCookie takes the inner cookie through getCookie. The public no-argument
 * constructor leaves the cookie null, so Initialize must run before any accessor is used.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.BA;

import io.undertow.server.handlers.Cookie;
import io.undertow.server.handlers.CookieImpl;

@BA.ShortName("Cookie")
public class CookieWrapper {
    private Cookie cookie;
    
    public CookieWrapper() { }
    
    @BA.Hide
    public CookieWrapper(Cookie cookie) {
        this.cookie = cookie;
    }
    
    /**
     * Starts with Secure, SameSite Strict, HttpOnly and path "/", and callers can loosen each of
     * these afterwards with the setters.
     */
    public void Initialize(String name, String value) {
        this.cookie = new CookieImpl(name, value);
        this.cookie.setSecure(true);
        this.cookie.setSameSiteMode("Strict");
        this.cookie.setHttpOnly(true);
        this.cookie.setPath("/");
    }
    
    public String getName() {
        return cookie.getName();
    }
    
    public String getValue() {
        return cookie.getValue();
    }
    
    public void setValue(String value) {
        this.cookie.setValue(value);
    }
    
    public String getPath() {
        return cookie.getPath();
    }
    
    public void setPath(String path) {
        this.cookie.setPath(path);
    }
    
    public String getDomain() {
        return cookie.getDomain();
    }
    
    public void setDomain(String domain) {
        this.cookie.setDomain(domain);
    }
    
    /**
     * Undertow keeps max age as an Integer that is null when it was never set; that case is
     * reported as -1, so callers cannot tell it apart from an explicit setMaxAge(-1).
     */
    public int getMaxAge() {
        Integer maxAge = cookie.getMaxAge();
        return maxAge != null ? maxAge : -1;
    }
    
    public void setMaxAge(int maxAge) {
        this.cookie.setMaxAge(maxAge);
    }
    
    public boolean getSecure() {
        return cookie.isSecure();
    }
    
    public void setSecure(boolean secure) {
        this.cookie.setSecure(secure);
    }
    
    public boolean getHttpOnly() {
        return cookie.isHttpOnly();
    }
    
    public void setHttpOnly(boolean httpOnly) {
        this.cookie.setHttpOnly(httpOnly);
    }
    
    public String getComment() {
        return cookie.getComment();
    }
    
    public void setComment(String comment) {
        this.cookie.setComment(comment);
    }
    
    public String getSameSiteMode() {
        return cookie.getSameSiteMode();
    }
    
    public void setSameSiteMode(String sameSiteMode) {
        this.cookie.setSameSiteMode(sameSiteMode);
    }
    
    /**
     * Hidden from B4X; ServletResponse.AddCookie uses it to pass the Undertow cookie to the
     * exchange.
     */
    @BA.Hide
    public Cookie getCookie() {
        return cookie;
    }
}
