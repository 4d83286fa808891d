/*
 * Streams Server-Sent Events over one Undertow exchange. The hidden constructor sets event-stream
 * headers and status 200, takes a blocking output stream and marks the emitter open. Each send
 * formats an SSE frame, then writes and flushes it while holding the object's lock so concurrent
 * frames do not interleave. A write IOException or an outside call to markClosed turns the emitter
 * off and runs onClose once. Close turns it off and shuts the stream and exchange without running
 * onClose.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.BA;

import io.undertow.server.HttpServerExchange;
import io.undertow.util.Headers;
import io.undertow.util.HttpString;

import java.io.IOException;
import java.io.OutputStream;
import java.util.concurrent.atomic.AtomicBoolean;

@BA.ShortName("SseEmitter")
public class SseEmitter {
    private HttpServerExchange exchange;
    private OutputStream outputStream;
    /**
     * Atomic because senders, Close and disconnect handling can run on different threads, and only
     * the one that turns it off may close the stream or run onClose.
     */
    private final AtomicBoolean open = new AtomicBoolean(false);
    private Runnable onClose;
    
    /**
     * Leaves exchange and stream null and open false, so every send returns at once and Close does
     * nothing.
     */
    public SseEmitter() {
    }
    
    @BA.Hide
    public SseEmitter(HttpServerExchange exchange) {
        this.exchange = exchange;
        exchange.getResponseHeaders().put(Headers.CONTENT_TYPE, "text/event-stream");
        exchange.getResponseHeaders().put(new HttpString("Cache-Control"), "no-cache");
        exchange.getResponseHeaders().put(Headers.CONNECTION, "keep-alive");
        // Asks nginx-style reverse proxies not to buffer, so events reach the client as they are
        // flushed.
        exchange.getResponseHeaders().put(new HttpString("X-Accel-Buffering"), "no");
        exchange.setStatusCode(200);
        
        exchange.startBlocking();
        this.outputStream = exchange.getOutputStream();
        // Set only once the stream exists, so no send can see a null stream while open is true.
        this.open.set(true);
    }
    
    @BA.Hide
    public void setOnClose(Runnable runnable) {
        this.onClose = runnable;
    }

    public boolean getOpen() {
        return open.get();
    }
    
    public void Send(String data) {
        sendEvent(null, null, data);
    }
    
    public void Send2(String event, String data) {
        sendEvent(null, event, data);
    }
    
    public void Send3(String id, String event, String data) {
        sendEvent(id, event, data);
    }

    public void SendComment(String text) {
        if (!open.get()) {
            return;
        }
        try {
            synchronized (this) {
                // A comment frame carries no data for the client and is commonly used as a
                // keep-alive.
                String payload = ": " + text + "\n\n";
                outputStream.write(payload.getBytes("UTF-8"));
                outputStream.flush();
            }
        } catch (IOException e) {
            handleDisconnect();
        }
    }

    public void SendRetry(int millis) {
        if (!open.get()) {
            return;
        }
        try {
            synchronized (this) {
                // SendRetry(3000) writes "retry: 3000", the client's reconnect delay in
                // milliseconds.
                String payload = "retry: " + millis + "\n\n";
                outputStream.write(payload.getBytes("UTF-8"));
                outputStream.flush();
            }
        } catch (IOException e) {
            handleDisconnect();
        }
    }
    
    public void Close() {
        // Only the caller that flips open runs the shutdown, and errors are ignored since the
        // client may already be gone.
        if (open.compareAndSet(true, false)) {
            try {
                outputStream.close();
            } catch (IOException e) {
            }
            try {
                exchange.endExchange();
            } catch (Exception e) {
            }
        }
    }
    
    /**
     * Lets outside disconnect handling report a dropped connection; it does the same as
     * handleDisconnect, running onClose only if this call turns the emitter off.
     */
    @BA.Hide
    public void markClosed() {
        if (open.compareAndSet(true, false)) {
            if (onClose != null) {
                try {
                    onClose.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    private void handleDisconnect() {
        if (open.compareAndSet(true, false)) {
            if (onClose != null) {
                try {
                    onClose.run();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }
    }
    
    /**
     * Send3("7", "tick", "a\nb") produces "id: 7", "event: tick", "data: a", "data: b" and a blank
     * line. An empty id or event is left out, and null data gives a frame with no data lines.
     */
    private void sendEvent(String id, String event, String data) {
        if (!open.get()) {
            return;
        }
        try {
            StringBuilder sb = new StringBuilder();
            
            if (id != null && !id.isEmpty()) {
                sb.append("id: ").append(id).append('\n');
            }
            
            if (event != null && !event.isEmpty()) {
                sb.append("event: ").append(event).append('\n');
            }
            if (data != null) {
                // Each line of a multi-line payload needs its own "data:" field.
                String[] lines = data.split("\n", -1); 
                for (String line : lines) {
                    sb.append("data: ").append(line).append('\n');
                }
            }
            
            sb.append('\n');
            // Formatting happens outside the lock, and only the write and flush are serialized.
            synchronized (this) {
                String payload = sb.toString();
                outputStream.write(payload.getBytes("UTF-8"));
                outputStream.flush();
            }
            
        } catch (IOException e) {
            handleDisconnect();
        }
    }
}
