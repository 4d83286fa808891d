/*
 * Wraps an Undertow WebSocketChannel for sending text or binary messages, closing and flushing,
 * and keeps its own open flag that is combined with the channel's state.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.BA;

import io.undertow.websockets.core.WebSocketChannel;
import io.undertow.websockets.core.WebSockets;

import java.io.IOException;
import java.nio.ByteBuffer;

@BA.ShortName("WebSocket")
public class WebSocketHandler {
    private WebSocketChannel channel;
    /**
     * Cleared by a successful Close or by markClosed; when either this flag or the channel is
     * closed, getOpen returns false.
     */
    private boolean open = false;
    
    @BA.Hide
    public WebSocketHandler(WebSocketChannel channel) {
        this.channel = channel;
        this.open = true;
    }
    
    public boolean getOpen() {
        return open && channel.isOpen();
    }
    
    public boolean getSecure() {
        // Case-sensitive prefix test on the channel URL.
        return channel.getUrl().startsWith("wss://");
    }
    public void SendText(String text) throws IOException {
        if (!getOpen()) throw new IOException("WebSocket connection is closed");
        // No completion callback is passed, so whether the send succeeds is not reported here.
        WebSockets.sendText(text, channel, null);
    }
    public void SendBinary(byte[] data) throws IOException {
        if (!getOpen()) throw new IOException("WebSocket connection is closed");
        WebSockets.sendBinary(ByteBuffer.wrap(data), channel, null);
    }
    public void Close() {
        if (getOpen()) {
            try {
                channel.sendClose();
                // Reached only when sendClose does not throw; after an IOException the flag stays
                // true.
                open = false;
            } catch (IOException e) {
                // ignore
            }
        }
    }
    public void Flush() throws IOException {
        // When closed, this quietly does nothing, unlike the send methods, which throw.
        if (getOpen()) channel.flush();
    }
    
    @BA.Hide
    public void markClosed() {
        open = false;
    }
}
