/*
 * Checks that UndertowServerOptions passed to SetOptions take effect: a 10-byte entity limit makes
 * a 100-byte POST fail with 400, while options left unset let the body through whole.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import org.junit.jupiter.api.Test;

class OptionsTest extends Fixture {
    /**
     * 100 bytes, ten times the limit set in the first test.
     */
    static final String BODY = "0123456789".repeat(10);

    @Test
    void setOptionReachesUndertow() throws Exception {
        start(s -> {
            UndertowServerOptions options = new UndertowServerOptions();
            options.Initialize();
            options.MAX_ENTITY_SIZE = 10;
            s.SetOptions(options);
            s.AddHandler("/req", "Request", ba);
        });
        assertEquals(400, post("/req?read=body", "text/plain", BODY).statusCode());
    }

    @Test
    void unsetOptionsLeaveUndertowsDefaults() throws Exception {
        start(s -> {
            // Created without Initialize or any field set; the body must still arrive complete.
            s.SetOptions(new UndertowServerOptions());
            s.AddHandler("/req", "Request", ba);
        });
        assertTrue(post("/req?read=body", "text/plain", BODY).body().endsWith("|" + BODY));
    }
}
