/*
 * Gives B4X handler code a read view of one Undertow exchange's request: method, URI, headers,
 * query and form parameters, cookies, raw body and session. Form bodies are parsed lazily by
 * getFormData and cached, so GetParameter, getParameterMap and GetParts share a single parse.
 * URL-encoded bodies are always handled, and multipart bodies only when a temp directory was
 * supplied. Several methods switch the exchange to blocking mode, and ReadBody, getInputStream and
 * form parsing all read the same single request body stream.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.AbsObjectWrapper;
import anywheresoftware.b4a.BA;
import anywheresoftware.b4a.keywords.Common;
import anywheresoftware.b4a.objects.collections.List;
import anywheresoftware.b4a.objects.collections.Map;
import anywheresoftware.b4a.objects.streams.File;

import io.undertow.server.HttpServerExchange;
import io.undertow.server.handlers.Cookie;
import io.undertow.server.handlers.form.FormData;
import io.undertow.server.handlers.form.FormDataParser;
import io.undertow.server.handlers.form.FormEncodedDataDefinition;
import io.undertow.server.handlers.form.FormParserFactory;
import io.undertow.server.handlers.form.MultiPartParserDefinition;
import io.undertow.server.session.Session;
import io.undertow.server.session.SessionConfig;
import io.undertow.server.session.SessionManager;
import io.undertow.util.HeaderMap;
import io.undertow.util.HeaderValues;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Paths;
import java.util.Deque;

@BA.ShortName("ServletRequest")
public class ServletRequest {
    private HttpServerExchange exchange;
    /**
     * When null, multipart bodies are not parsed and only URL-encoded forms are handled.
     */
    private String multipartTempDir;
    private FormData cachedFormData = null;
    /**
     * Kept apart from cachedFormData because null is a valid parse result (no matching parser, or
     * an IOException), and the flag stops a second parse attempt.
     */
    private boolean formDataParsed = false;
    
    @BA.Hide
    public ServletRequest(HttpServerExchange exchange, String multipartTempDir) {
        this.exchange = exchange;
        this.multipartTempDir = multipartTempDir;
    }
    
    // Parses the request body at most once; later calls return the cached result.
    @BA.Hide
    private FormData getFormData() {
        if (formDataParsed) {
            return cachedFormData;
        }
        // Set before parsing, so a failed parse is not retried and later calls get null.
        formDataParsed = true;
        try {
            // Blocking parse needs the exchange in blocking mode.
            exchange.startBlocking();
            FormParserFactory.Builder builder = FormParserFactory.builder(false).addParser(new FormEncodedDataDefinition());
            if (multipartTempDir != null) {
                builder.addParser(new MultiPartParserDefinition(Paths.get(multipartTempDir)));
            }
            FormParserFactory factory = builder.build();
            // createParser returns null when the content type matches none of the registered
            // parsers, e.g. a JSON body, which leaves cachedFormData null.
            FormDataParser parser = factory.createParser(exchange);
            if (parser != null) {
                cachedFormData = parser.parseBlocking();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
        return cachedFormData;
    }
    
    public String getMethod() {
        return exchange.getRequestMethod().toString();
    }
    
    public String getRequestURI() {
        return exchange.getRequestURI();
    }
    
    public String GetQueryString() {
        return exchange.getQueryString();
    }
    
    /**
     * Looks in the query string first and then in the form body, taking the first value of each;
     * file parts are skipped and "" means absent. With "?a=1" and form field a=2 the result is
     * "1".
     */
    public String GetParameter(String name) {
        Deque<String> values = exchange.getQueryParameters().get(name);
        if (values != null && !values.isEmpty()) {
            return values.getFirst();
        }
        FormData formData = getFormData();
        if (formData != null) {
            Deque<FormData.FormValue> formValues = formData.get(name);
            if (formValues != null && !formValues.isEmpty()) {
                FormData.FormValue fv = formValues.getFirst();
                if (!fv.isFileItem()) {
                    return fv.getValue();
                }
            }
        }
        return "";
    }
    
    /**
     * Form values are put after query values, so the form wins on a shared name, which is the
     * opposite of GetParameter: "?a=1" with form a=2 maps a to "2". Only the first value per name
     * is kept.
     */
    public Map getParameterMap() {
        Map paramMap = new Map();
        paramMap.Initialize();
        for (java.util.Map.Entry<String, Deque<String>> entry : exchange.getQueryParameters().entrySet()) {
            if (!entry.getValue().isEmpty()) {
                paramMap.Put(entry.getKey(), entry.getValue().getFirst());
            }
        }
        FormData formData = getFormData();
        if (formData != null) {
            for (String name : formData) {
                Deque<FormData.FormValue> formValues = formData.get(name);
                if (formValues != null && !formValues.isEmpty()) {
                    FormData.FormValue fv = formValues.getFirst();
                    if (!fv.isFileItem()) {
                        paramMap.Put(name, fv.getValue());
                    }
                }
            }
        }
        return paramMap;
    }
    
    public String GetHeader(String name) {
        return exchange.getRequestHeaders().getFirst(name);
    }
    
    public String getRemoteAddress() {
        // The peer socket's IP, with no forwarding headers considered.
        return exchange.getSourceAddress().getAddress().getHostAddress();
    }
    
    public boolean getSecure() {
        return exchange.getRequestScheme().equalsIgnoreCase("https");
    }
    
    public String getContentType() {
        String contentType = exchange.getRequestHeaders().getFirst(Headers.CONTENT_TYPE);
        return contentType != null ? contentType : "";
    }
    
    /**
     * Finds "charset=" case-sensitively: "text/html; charset=utf-8; x=y" splits to "utf-8; x=y",
     * then trim and cut at ";" give "utf-8". Quotes around the value are kept.
     */
    public String getCharacterEncoding() {
        String contentType = getContentType();
        if (contentType.contains("charset=")) {
            String[] parts = contentType.split("charset=");
            if (parts.length > 1) {
                return parts[1].trim().split(";")[0];
            }
        }
        return "";
    }
    
    public long getContentLength() {
        // Undertow reports -1 when the request declares no length.
        return exchange.getRequestContentLength();
    }
    
    public List GetHeaders(String name) {
        List values = new List();
        values.Initialize();
        HeaderValues headers = exchange.getRequestHeaders().get(name);
        if (headers != null) {
            for (String value : headers) {
                values.Add(value);
            }
        }
        return values;
    }
    
    /**
     * Reads only the query string; form fields are never included, and an absent name gives an
     * empty array.
     */
    public String[] GetParameterValues(String name) {
        Deque<String> values = exchange.getQueryParameters().get(name);
        if (values != null && !values.isEmpty()) {
            return values.toArray(new String[0]);
        }
        return new String[0];
    }
    
    public String getFullRequestURI() {
        String scheme = exchange.getRequestScheme();
        String host = exchange.getHostName();
        int port = exchange.getHostPort();
        String path = exchange.getRequestURI();
        String query = exchange.getQueryString();
        StringBuilder url = new StringBuilder();
        url.append(scheme).append("://").append(host);
        if (!((scheme.equals("http") && port == 80) || (scheme.equals("https") && port == 443))) {
            url.append(":").append(port);
        }
        url.append(path);
        if (query != null && !query.isEmpty()) {
            url.append("?").append(query);
        }
        return url.toString();
    }
    
    /**
     * Builds one wrapper per cookie in the map's iteration order, returning an empty array when
     * there are no cookies.
     */
    public CookieWrapper[] GetCookies() {
        java.util.Map<String, Cookie> cookieMap = exchange.getRequestCookies();
        if (cookieMap == null || cookieMap.isEmpty()) {
            return new CookieWrapper[0];
        }
        CookieWrapper[] wrappers = new CookieWrapper[cookieMap.size()];
        int idx = 0;
        for (Cookie cookie : cookieMap.values()) {
            wrappers[idx++] = new CookieWrapper(cookie);
        }
        return wrappers;
    }
    
    public File.InputStreamWrapper getInputStream() throws IOException {
        // Blocking mode is required before the raw stream can be read synchronously.
        exchange.startBlocking();
        File.InputStreamWrapper wrapper = (File.InputStreamWrapper) AbsObjectWrapper.ConvertToWrapper(
            new File.InputStreamWrapper(), exchange.getInputStream());
        return wrapper;
    }
    
    /**
     * Reads to end of stream in 1 KB chunks and decodes as UTF-8 whatever charset the request
     * declares; the stream is not closed here.
     */
    public String ReadBody() throws IOException {
        exchange.startBlocking();
        InputStream is = exchange.getInputStream();
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        byte[] buffer = new byte[1024];
        int bytesRead;
        while ((bytesRead = is.read(buffer)) != -1) {
            baos.write(buffer, 0, bytesRead);
        }
        return baos.toString("UTF-8");
    }
    
    /**
     * Includes both file and text parts, keeping only the first value per name; an unparsed or
     * non-form body gives an empty map.
     */
    public Map GetParts() {
        Map parts = new Map();
        parts.Initialize();
        FormData formData = getFormData();
        if (formData == null) {
            return parts;
        }
        for (String name : formData) {
            Deque<FormData.FormValue> values = formData.get(name);
            if (values != null && !values.isEmpty()) {
                FormData.FormValue fv = values.getFirst();
                parts.Put(name, new PartWrapper(fv));
            }
        }
        return parts;
    }
    
    public HttpSessionWrapper GetSession() {
        return GetSession(true);
    }
    
    /**
     * Needs a SessionManager attached to the exchange, otherwise it logs a warning and returns
     * null. It also returns null when create is false and no session exists.
     */
    public HttpSessionWrapper GetSession(boolean create) {
        SessionManager manager = exchange.getAttachment(SessionManager.ATTACHMENT_KEY);
        if (manager == null) {
            Common.Log("WARNING: Sessions are not enabled. Call server.EnableSessions before using GetSession.");
            return null;
        }
        SessionConfig config = exchange.getAttachment(SessionConfig.ATTACHMENT_KEY);
        Session session = manager.getSession(exchange, config);
        if (session == null && create) {
            session = manager.createSession(exchange, config);
        }
        return session != null ? new HttpSessionWrapper(session) : null;
    }
    
    /**
     * Only looks up an existing session and never creates one; with sessions disabled it returns
     * false without logging.
     */
    public boolean HasSession() {
        SessionManager manager = exchange.getAttachment(SessionManager.ATTACHMENT_KEY);
        if (manager == null) {
            return false;
        }
        SessionConfig config = exchange.getAttachment(SessionConfig.ATTACHMENT_KEY);
        return manager.getSession(exchange, config) != null;
    }

    /**
     * Keeps the first value of each header; GetHeaders returns every value of a single header.
     */
    public Map GetHeaderMap() {
        Map headerMap = new Map();
        headerMap.Initialize();
        HeaderMap headers = exchange.getRequestHeaders();
        for (HttpString name : headers.getHeaderNames()) {
            String key = name.toString();
            String value = headers.getFirst(key);
            if (value != null) {
                headerMap.Put(key, value);
            }
        }
        return headerMap;
    }
}
