// Stand-in for the host platform's kd.bos.fileservice.FileItem: a file to upload; its content is read when it is made.
package kd.bos.fileservice;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;

import org.apache.commons.io.IOUtils;

public class FileItem {
    private final String path;
    private final byte[] content;
    private boolean createNewFileWhenExists = true;

    public FileItem(String name, String path, InputStream in) {
        this.path = path;
        try {
            this.content = IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public String getPath() {
        return path;
    }

    byte[] getContent() {
        return content;
    }

    /** True keeps an existing file at the path and stores this one beside it; false overwrites it. */
    public void setCreateNewFileWhenExists(boolean createNew) {
        this.createNewFileWhenExists = createNew;
    }

    public boolean isCreateNewFileWhenExists() {
        return createNewFileWhenExists;
    }
}
