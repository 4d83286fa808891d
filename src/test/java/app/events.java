/*
 * Test SSE handler: on connect it sends a greeting with the name parameter and queues the emitter
 * so the test thread can send on it later. The disconnect callback only bumps a counter, which
 * SseTest resets before each test.
 */
package app;

import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.atomic.AtomicInteger;

import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.SseEmitter;

/** Greets a new stream and keeps its emitter for later sends; counts disconnects. */
public class events {
    public static final BlockingQueue<SseEmitter> emitters = new LinkedBlockingQueue<>();
    public static final AtomicInteger disconnects = new AtomicInteger();

    public void _sse_connected(ServletRequest req, SseEmitter emitter) {
        emitter.Send("hello " + req.GetParameter("name"));
        // Queued after the greeting, so by the time the test polls the emitter, Send has already
        // been called for the first event.
        emitters.add(emitter);
    }

    public void _sse_disconnected(SseEmitter emitter) {
        disconnects.incrementAndGet();
    }
}
