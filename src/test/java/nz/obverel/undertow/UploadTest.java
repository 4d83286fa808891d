/*
 * Posts one multipart body with a text field and a file to the Upload handler, once with a
 * multipart temp folder and once without. It checks the listed parts, where the file was stored,
 * and whether the field reaches the parameters.
 */
package nz.obverel.undertow;

import static org.junit.jupiter.api.Assertions.*;

import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class UploadTest extends Fixture {
    /**
     * Boundary XX: a plain part "field" holding text, then a file part notes.txt holding "file
     * body", with CRLF line ends as multipart requires.
     */
    static final String BODY = "--XX\r\nContent-Disposition: form-data; name=\"field\"\r\n\r\ntext\r\n"
        + "--XX\r\nContent-Disposition: form-data; name=\"upload\"; filename=\"notes.txt\"\r\n"
        + "Content-Type: text/plain\r\n\r\nfile body\r\n--XX--\r\n";

    @Test
    void filesAreStoredInTheMultipartFolder(@TempDir Path folder) throws Exception {
        start(s -> {
            s.setMultipartTempDir(folder.toString());
            s.AddHandler("/", "Upload", ba);
        });
        // The file part is stored directly in the given folder, and the plain field also shows up
        // as a parameter, "text".
        assertEquals("field:false::text\nupload:true:notes.txt:file body:" + folder.toAbsolutePath() + "\ntext",
            post("/", "multipart/form-data; boundary=XX", BODY).body());
    }

    @Test
    void withoutTheFolderOnlyFormsAreParsed() throws Exception {
        start(s -> s.AddHandler("/", "Upload", ba));
        // Without the folder the multipart body yields no parts and no field parameter, so the
        // answer is empty.
        assertEquals("", post("/", "multipart/form-data; boundary=XX", BODY).body());
        // A urlencoded form still appears as one non-file part and as its parameter.
        assertEquals("field:false::plain\nplain", post("/", "application/x-www-form-urlencoded", "field=plain").body());
    }
}
