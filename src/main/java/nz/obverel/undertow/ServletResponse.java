/*
 * Writes the response for one Undertow exchange from B4X code: status, headers, cookies and body.
 * Text and bytes go through Undertow's response sender, while getOutputStream switches to blocking
 * mode for stream writing. SendRedirect and SendError end the exchange, so headers and cookies
 * must be set before them. characterEncoding is only stored and returned, and neither Write nor
 * WriteBytes applies it.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.BA;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

@BA.ShortName("ServletResponse")
public class ServletResponse {
    private HttpServerExchange exchange;
    private String characterEncoding = "UTF-8";
    
    @BA.Hide
    public ServletResponse(HttpServerExchange exchange) {
        this.exchange = exchange;
    }
    
    public void setStatus(int status) {
        exchange.setStatusCode(status);
    }
    
    public int getStatus() {
        return exchange.getStatusCode();
    }
    
    public void setContentType(String contentType) {
        // put replaces any Content-Type set earlier instead of adding a second one.
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, contentType);
    }
    
    public String getContentType() {
        return exchange.getResponseHeaders().getFirst(Headers.CONTENT_TYPE);
    }
    
    public void setCharacterEncoding(String encoding) {
        this.characterEncoding = encoding;
    }
    
    public String getCharacterEncoding() {
        return characterEncoding;
    }
    
    /**
     * Taking an int caps a declared length at Integer.MAX_VALUE bytes.
     */
    public void setContentLength(int length) {
        exchange.getResponseHeaders().put(Headers.CONTENT_LENGTH, String.valueOf(length));
    }
    
    public void SetHeader(String name, String value) {
        exchange.getResponseHeaders().put(new HttpString(name), value);
    }
    
    /**
     * Undertow's sender encodes the text itself, independent of characterEncoding.
     */
    public void Write(String content) {
        exchange.getResponseSender().send(content);
    }
    
    public void WriteBytes(byte[] data) {
        exchange.getResponseSender().send(ByteBuffer.wrap(data));
    }
    
    public OutputStream getOutputStream() {
        exchange.startBlocking();
        return exchange.getOutputStream();
    }
    
    /**
     * Sets 302 and the Location exactly as given, then ends the exchange, so later writes cannot
     * add a body.
     */
    public void SendRedirect(String location) {
        exchange.setStatusCode(302);
        exchange.getResponseHeaders().put(Headers.LOCATION, location);
        exchange.endExchange();
    }
    
    /**
     * A null or empty message sends no body, only the status; the exchange ends either way.
     */
    public void SendError(int statusCode, String message) throws IOException {
        exchange.setStatusCode(statusCode);
        if (message != null && !message.isEmpty()) {
            exchange.getResponseSender().send(message);
        }
        exchange.endExchange();
    }
    
    /**
     * The cookie must have been initialized, otherwise a null cookie is passed on.
     */
    public void AddCookie(CookieWrapper cookie) {
        exchange.setResponseCookie(cookie.getCookie());
    }
}
