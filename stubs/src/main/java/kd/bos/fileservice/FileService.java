// Stand-in for the host platform's kd.bos.fileservice.FileService: stores files under a local folder, by path.
package kd.bos.fileservice;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;

public class FileService {
    private final File root;

    FileService(File root) {
        this.root = root;
    }

    public File getFile(String url) {
        return new File(root, url.startsWith("/") ? url.substring(1) : url);
    }

    /** Writes the item under its path and returns the path it was stored at. */
    public String upload(FileItem item) {
        String url = item.getPath();
        File f = getFile(url);
        if (item.isCreateNewFileWhenExists() && f.exists()) {
            int dot = url.lastIndexOf('.');
            int slash = url.lastIndexOf('/');
            String base = dot > slash ? url.substring(0, dot) : url;
            String ext = dot > slash ? url.substring(dot) : "";
            for (int i = 1; f.exists(); i++) {
                url = base + "(" + i + ")" + ext;
                f = getFile(url);
            }
        }
        try {
            Files.createDirectories(f.getParentFile().toPath());
            Files.write(f.toPath(), item.getContent());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return url;
    }

    public InputStream getInputStream(String url) {
        try {
            return new FileInputStream(getFile(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
