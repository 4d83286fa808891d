/*
 * Tests server-sent events with two handlers. Events keeps its emitter in a static queue for the
 * test to drive, and Ticker sends once and closes at once. The tests check the exact wire lines of
 * each Send variant, a stream closed by the server and one dropped by the client.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import app.events;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.http.HttpResponse;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

class SseTest extends Fixture {
    @BeforeEach
    void startServer() throws Exception {
        start(s -> {
            s.AddSseHandler("/events", "Events", ba);
            s.AddSseHandler("/ticker", "Ticker", ba);
        });
        // events.disconnects is static and shared by every test, so it is reset after each start.
        events.disconnects.set(0);
    }

    @Test
    void streamStaysOpenUntilClose() throws Exception {
        // ofLines returns once the headers arrive, letting the test read lines while the stream is
        // still open.
        HttpResponse<java.util.stream.Stream<String>> response = client.send(request("/events?name=Ann").build(),
            HttpResponse.BodyHandlers.ofLines());
        assertEquals("text/event-stream", response.headers().firstValue("Content-Type").get());
        Iterator<String> lines = response.body().iterator();
        // Waits up to ten seconds for the connect callback to hand over the emitter.
        SseEmitter emitter = events.emitters.poll(10, TimeUnit.SECONDS);
        Thread.sleep(200);
        // The two lines of data become two data: fields of one event, "data: 1" and "data: 2".
        emitter.Send2("tick", "1\n2");
        // Id, event name, then data, giving "id: 7", "event: tock" and "data: x" in that order.
        emitter.Send3("7", "tock", "x");
        emitter.SendComment("ping");
        emitter.SendRetry(500);
        emitter.Close();
        // Each event ends with a blank line; a comment is written as ": ping" and a retry as
        // "retry: 500".
        for (String line : List.of("data: hello Ann", "", "event: tick", "data: 1", "data: 2", "", "id: 7", "event: tock",
                "data: x", "", ": ping", "", "retry: 500", "")) {
            assertEquals(line, lines.next());
        }
        assertFalse(lines.hasNext());
        // A close from the server side does not count as a disconnect.
        assertEquals(0, events.disconnects.get());
    }

    @Test
    void connectCallbackMayTakeTheEmitterAlone() throws Exception {
        // Ticker's callback takes only the emitter, not the request; its one event ends in a blank
        // line, and Close ends the body, so get returns.
        assertEquals("data: tick\n\n", get("/ticker").body());
    }

    @Test
    void clientGoingAwayDisconnectsOnce() throws Exception {
        InputStream stream = client.send(request("/events").build(), HttpResponse.BodyHandlers.ofInputStream()).body();
        assertEquals("data: hello ", new BufferedReader(new InputStreamReader(stream)).readLine());
        SseEmitter emitter = events.emitters.poll(10, TimeUnit.SECONDS);
        emitter.Send("still there");
        stream.close();
        // Keeps sending every 50 ms, up to 100 times, until the emitter reports itself closed
        // after the client dropped its side.
        for (int i = 0; i < 100 && emitter.getOpen(); i++) {
            Thread.sleep(50);
            emitter.Send("tick " + i);
        }
        assertFalse(emitter.getOpen());
        Thread.sleep(200);
        // The short wait lets the disconnect callback run; however many sends failed, exactly one
        // disconnect must be counted.
        assertEquals(1, events.disconnects.get());
    }
}
