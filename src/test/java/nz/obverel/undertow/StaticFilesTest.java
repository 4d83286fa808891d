/*
 * Serves a temp folder holding page.txt and sub/inner.txt beside a catch-all handler. Existing
 * files are served from the folder, while missing files, and folders when listing is off, fall
 * through to the handler. With listing on, the folder's index names its file.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class StaticFilesTest extends Fixture {
    @TempDir
    Path folder;

    @BeforeEach
    void files() throws Exception {
        Files.writeString(folder.resolve("page.txt"), "static page");
        Files.createDirectory(folder.resolve("sub"));
        Files.writeString(folder.resolve("sub").resolve("inner.txt"), "inner");
    }

    @Test
    void filesWinAndOtherPathsFallThrough() throws Exception {
        start(s -> {
            s.setStaticFilesFolder(folder.toString());
            s.AddHandler("/", "Hello", ba);
        });
        assertEquals("static page", get("/page.txt").body());
        assertEquals("hello  on owner", get("/other.txt").body());
        // Without folder listing, a folder path falls through to the handler instead of showing
        // its contents.
        assertEquals("hello  on owner", get("/sub/").body());
    }

    @Test
    void folderListing() throws Exception {
        start(s -> {
            // The second argument turns folder listing on, so /sub/ now answers with an index that
            // names inner.txt.
            s.SetStaticFilesFolder(folder.toString(), true);
            s.AddHandler("/", "Hello", ba);
        });
        assertTrue(get("/sub/").body().contains("inner.txt"));
    }
}
