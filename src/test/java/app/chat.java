/*
 * Test WebSocket handler that answers each connection and message through the WebSocketHandler it
 * receives. It records each disconnect in the shared events queue, which WebSocketTest polls from
 * the test thread.
 */
package app;

import java.io.IOException;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import nz.obverel.undertow.WebSocketHandler;

/** Greets, echoes text and reversed bytes, closes on "bye", and notes the disconnect. */
public class chat {
    /**
     * Static, so the test can read it without reaching the handler instance; being a blocking
     * queue, it lets the test wait for a disconnect to arrive.
     */
    public static final BlockingQueue<String> events = new LinkedBlockingQueue<>();

    public void _websocket_connected(WebSocketHandler ws) throws IOException {
        ws.SendText("welcome " + ws.getOpen() + " " + ws.getSecure());
    }

    public void _websocket_textmessage(WebSocketHandler ws, String text) throws IOException {
        if (text.equals("bye")) {
            ws.Close();
        } else {
            ws.SendText("echo " + text);
        }
    }

    public void _websocket_binarymessage(WebSocketHandler ws, byte[] data) throws IOException {
        // Expects at least three bytes and sends the first three back reversed; WebSocketTest
        // sends 1, 2, 3 and expects 3, 2, 1.
        ws.SendBinary(new byte[] {data[2], data[1], data[0]});
        ws.Flush();
    }

    public void _websocket_disconnected(WebSocketHandler ws) {
        // The send is expected to fail once the socket is gone, so "disconnected" is recorded;
        // "sent after close" would show that the send went through.
        try {
            ws.SendText("too late");
            events.add("sent after close");
        } catch (IOException e) {
            events.add("disconnected");
        }
    }
}
