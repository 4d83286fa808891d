/*
 * Branded sets its own Server header; one test checks that removing the server version also drops
 * that header, the other that without the option the handler's value is kept.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class ServerHeaderTest extends Fixture {
    @Test
    void removedWhenAsked() throws Exception {
        start(s -> {
            s.setRemoveServerVersionFromResponses(true);
            s.AddHandler("/", "Branded", ba);
        });
        assertTrue(get("/").headers().firstValue("Server").isEmpty());
    }

    @Test
    void keptOtherwise() throws Exception {
        start(s -> s.AddHandler("/", "Branded", ba));
        assertEquals("MyApp/1.0", get("/").headers().firstValue("Server").get());
    }
}
