/*
 * Test handler that reports each part of a multipart request as name:isFile:filename:content.
 * Stored files are read from disk and their folder is appended. It then adds the field parameter,
 * so UploadTest can see whether the parts also feed the parameters.
 */
package app;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;

import nz.obverel.undertow.PartWrapper;
import nz.obverel.undertow.ServletRequest;
import nz.obverel.undertow.ServletResponse;

/** Lists the parts of an upload, with each stored file's content and folder, then the field's parameter. */
public class upload {
    public void _handle(ServletRequest req, ServletResponse resp) throws IOException {
        StringBuilder answer = new StringBuilder();
        for (java.util.Map.Entry<Object, Object> entry : req.GetParts().getObject().entrySet()) {
            PartWrapper part = (PartWrapper) entry.getValue();
            // Only file parts are given a path; plain fields are read through GetValue instead.
            Path file = part.getIsFile() ? Path.of(part.getTempFile()) : null;
            // For UploadTest's file this gives "upload:true:notes.txt:file body:" followed by the
            // folder the file was stored in.
            answer.append(entry.getKey()).append(':').append(part.getIsFile()).append(':').append(part.getSubmittedFilename())
                .append(':').append(file == null ? part.GetValue("") : Files.readString(file) + ":" + file.getParent()).append('\n');
        }
        resp.Write(answer + req.GetParameter("field"));
    }
}
