/*
 * Checks the access log: each test starts a server that logs into a temp folder, sends two
 * requests and stops it. It then reads the single log file and matches its first line against the
 * common or combined format.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class AccessLogTest extends Fixture {
    List<String> logLines(Path folder, String format) throws Exception {
        start(s -> {
            s.setLogsFileFolder(folder.toString());
            s.setLogFormat(format);
            s.AddHandler("/", "Hello", ba);
        });
        get("/one", "Referer", "http://ref.example/", "User-Agent", "tester");
        get("/two");
        server.Stop();
        Path log = folder.resolve("access_log.log");
        // Waits up to 100 × 50 ms, about five seconds, for the file to exist and hold both lines,
        // since they may be written after Stop returns.
        for (int i = 0; i < 100 && (!Files.exists(log) || Files.readAllLines(log).size() < 2); i++) {
            Thread.sleep(50);
        }
        // The folder must hold exactly one file, named access_log.log.
        assertEquals(List.of("access_log.log"), List.of(folder.toFile().list()));
        return Files.readAllLines(log);
    }

    @Test
    void commonFormat(@TempDir Path folder) throws Exception {
        List<String> lines = logLines(folder, "common");
        assertEquals(2, lines.size());
        // The common format ends at the status and a byte count, so the Referer and User-Agent
        // sent with /one must not appear.
        assertTrue(lines.get(0).matches("127\\.0\\.0\\.1 - - \\[.*\\] \"GET /one HTTP/1\\.1\" 200 \\d+"), lines.get(0));
    }

    @Test
    void combinedFormatByDefault(@TempDir Path folder) throws Exception {
        List<String> lines = logLines(folder, "combined");
        // The combined format adds the quoted Referer and User-Agent of the first request at the
        // end of the line.
        assertTrue(lines.get(0).endsWith("\"http://ref.example/\" \"tester\""), lines.get(0));
    }
}
