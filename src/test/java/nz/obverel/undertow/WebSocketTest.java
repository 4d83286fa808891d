/*
 * Opens WebSocket connections to the Chat handler with the JDK client, whose listener turns each
 * text, binary or close frame into a string in a queue that the test reads in order. Two
 * connections check a close by the server on "bye" and a close by the client, and both disconnects
 * must appear in chat.events.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import app.chat;

import java.net.URI;
import java.net.http.WebSocket;
import java.nio.ByteBuffer;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.Test;

class WebSocketTest extends Fixture {
    /**
     * Filled by the client's listener and drained by next on the test thread.
     */
    final BlockingQueue<String> received = new LinkedBlockingQueue<>();

    WebSocket connect() {
        return client.newWebSocketBuilder().buildAsync(URI.create("ws://127.0.0.1:" + server.getPort() + "/chat"), new WebSocket.Listener() {
            public CompletionStage<?> onText(WebSocket ws, CharSequence text, boolean last) {
                received.add(text.toString());
                // The JDK WebSocket delivers the next message only after request, so each handler
                // asks for one more.
                ws.request(1);
                return null;
            }

            public CompletionStage<?> onBinary(WebSocket ws, ByteBuffer data, boolean last) {
                // Reads the three bytes as numbers; the server reverses {1, 2, 3}, giving "bytes
                // 321".
                received.add("bytes " + data.get() + data.get() + data.get());
                ws.request(1);
                return null;
            }

            public CompletionStage<?> onClose(WebSocket ws, int status, String reason) {
                received.add("closed");
                // Returning null lets the client finish its side of the close at once.
                return null;
            }
        }).join();
    }

    String next() throws InterruptedException {
        // Gives null after ten seconds with nothing received, which fails the assertion it feeds.
        return received.poll(10, TimeUnit.SECONDS);
    }

    @Test
    void messagesAnsweredAndClosesSeenOnBothSides() throws Exception {
        start(s -> s.AddWebSocketHandler("/chat", "Chat", ba));
        WebSocket ws = connect();
        assertEquals("welcome true false", next());
        ws.sendText("hi", true).join();
        assertEquals("echo hi", next());
        ws.sendBinary(ByteBuffer.wrap(new byte[] {1, 2, 3}), true).join();
        assertEquals("bytes 321", next());
        ws.sendText("bye", true).join();
        // "bye" makes the server close, and the listener sees the close frame.
        assertEquals("closed", next());

        ws = connect();
        assertEquals("welcome true false", next());
        ws.sendClose(WebSocket.NORMAL_CLOSURE, "").join();
        assertEquals("closed", next());
        // One entry per connection, whether the server or the client closed it; both must be
        // "disconnected", so Chat's send inside the disconnect callback must fail each time.
        for (int closed = 0; closed < 2; closed++) {
            assertEquals("disconnected", chat.events.poll(10, TimeUnit.SECONDS));
        }
    }
}
