/*
 * Wraps one parsed form value from a request body, as ServletRequest.GetParts returns it. It
 * reports whether the value is an uploaded file and gives its filename, its temp file path or its
 * text. Missing values come back as empty strings instead of null.
 */
package nz.obverel.undertow;

import anywheresoftware.b4a.BA;

import io.undertow.server.handlers.form.FormData;

import java.io.IOException;
import java.nio.file.Path;

@BA.ShortName("Part")
public class PartWrapper {
    private final FormData.FormValue formValue;
    
    @BA.Hide
    public PartWrapper(FormData.FormValue formValue) {
        this.formValue = formValue;
    }
    
    public boolean getIsFile() {
        return formValue.isFileItem();
    }
    
    public String getSubmittedFilename() {
        String filename = formValue.getFileName();
        return filename != null ? filename : "";
    }
    
    /**
     * Returns the absolute path of the upload's stored file; text fields and file items with no
     * stored path both give "".
     */
    public String getTempFile() throws IOException {
        if (!formValue.isFileItem()) {
            return "";
        }
        
        Path path = formValue.getPath();
        if (path != null) {
            return path.toAbsolutePath().toString();
        }
        
        return "";
    }
    
    /**
     * File parts give "" here; text parts return their submitted value.
     */
    public String GetValue(String defaultValue) {
        if (formValue.isFileItem()) {
            return "";
        }
        return formValue.getValue();
    }
}
