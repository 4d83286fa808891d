/*
 * Exposes an Undertow session to B4X code, and each method forwards to the wrapped session.
 * ServletRequest.GetSession builds a new wrapper on every call, and the wrapper holds no state of
 * its own.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.objects.collections.List;

import io.undertow.server.session.Session;

@BA.ShortName("HttpSession")
public class HttpSessionWrapper {
    private Session session;
    
    @BA.Hide
    public HttpSessionWrapper(Session session) {
        this.session = session;
    }
    
    public String getId() {
        return session.getId();
    }
    
    public Object GetAttribute(String name) {
        return session.getAttribute(name);
    }
    
    /**
     * Falls back to defaultValue when the attribute is absent or stored as null, e.g. a missing
     * "count" with default 0 returns 0.
     */
    public Object GetAttribute2(String name, Object defaultValue) {
        Object value = session.getAttribute(name);
        return value != null ? value : defaultValue;
    }
    
    public void SetAttribute(String name, Object value) {
        session.setAttribute(name, value);
    }
    
    public void RemoveAttribute(String name) {
        session.removeAttribute(name);
    }
    
    /**
     * Tests for null, so an attribute stored with a null value counts as absent.
     */
    public boolean HasAttribute(String name) {
        return session.getAttribute(name) != null;
    }
    
    /**
     * Invalidates the session without passing the current exchange.
     */
    public void Invalidate() {
        session.invalidate(null);
    }
    
    public long getCreationTime() {
        return session.getCreationTime();
    }
    
    public long getLastAccessedTime() {
        return session.getLastAccessedTime();
    }
    
    public int getMaxInactiveInterval() {
        return session.getMaxInactiveInterval();
    }
    
    public void setMaxInactiveInterval(int maxInactiveInterval) {
        session.setMaxInactiveInterval(maxInactiveInterval);
    }
    
    /**
     * Copies the names into a new B4X List, so attributes added or removed later do not change the
     * returned list.
     */
    public List getAttributeNames() {
        List names = new List();
        names.Initialize();
        for (String name : session.getAttributeNames()) {
            names.Add(name);
        }
        return names;
    }
    
    /**
     * True only while the last-access time still equals the creation time, i.e. the session has
     * not been accessed since it was created.
     */
    public boolean IsNew() {
        return session.getCreationTime() == session.getLastAccessedTime();
    }
}
