/*
 * Enables gzip and sends the same handler two requests. One lists gzip in Accept-Encoding and is
 * read as raw bytes, then unzipped by hand. The other names no encoding and must come back plain.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.io.ByteArrayInputStream;
import java.net.http.HttpResponse;
import java.util.zip.GZIPInputStream;

import org.junit.jupiter.api.Test;

class GzipTest extends Fixture {
    @Test
    void gzipWhenAccepted() throws Exception {
        start(s -> {
            s.EnableGzip();
            s.AddHandler("/", "Hello", ba);
        });
        // Read as bytes because HttpClient does not decode gzip bodies itself.
        HttpResponse<byte[]> zipped = client.send(request("/?name=Zip", "Accept-Encoding", "deflate, gzip").build(),
            HttpResponse.BodyHandlers.ofByteArray());
        assertEquals("gzip", zipped.headers().firstValue("Content-Encoding").get());
        assertEquals("hello Zip on owner", new String(new GZIPInputStream(new ByteArrayInputStream(zipped.body())).readAllBytes()));
        HttpResponse<String> plain = get("/?name=Plain");
        // Without an Accept-Encoding header the server is expected to leave the body uncompressed.
        assertTrue(plain.headers().firstValue("Content-Encoding").isEmpty());
        assertEquals("hello Plain on owner", plain.body());
    }
}
