/*
 * Follows one server's life: it runs after start and answers on the owner thread. A class without
 * _handle gives 500, and registering an unknown class throws. After Stop, connecting fails.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.IOException;
import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

class ServeTest extends Fixture {
    @Test
    void handlerAnswersOnTheOwnerThreadUntilStop() throws Exception {
        start(s -> {
            // Even with four worker threads, the handler is expected to run on the BA's owner
            // thread, as "on owner" shows.
            s.setWorkerThreads(4);
            s.AddHandler("/hello", "Hello", ba);
            s.AddHandler("/broken", "NoHandle", ba);
        });
        assertTrue(server.getRunning());
        HttpResponse<String> answer = get("/hello?name=Ann");
        assertEquals(200, answer.statusCode());
        assertEquals("hello Ann on owner", answer.body());
        assertEquals(500, get("/broken").statusCode());
        // AddHandler on the running server with a class that cannot be found is expected to throw
        // RuntimeException at once.
        assertThrows(RuntimeException.class, () -> server.AddHandler("/missing", "Missing", ba));
        server.Stop();
        assertFalse(server.getRunning());
        // After Stop nothing accepts the connection, so the client throws IOException instead of
        // receiving a status.
        assertThrows(IOException.class, () -> get("/hello"));
    }
}
