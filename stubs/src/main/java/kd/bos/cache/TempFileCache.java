// Stand-in for the host platform's kd.bos.cache.TempFileCache: temporary files in a local folder, reached by a "tempfile/..." url, with expiry.
package kd.bos.cache;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.fileservice.FileServiceFactory;

public class TempFileCache {
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    private static File file(String url) {
        return new File(FileServiceFactory.rootFolder(), url);
    }

    /** Stores the stream as a temp file kept {@code timeoutSeconds} seconds and returns its url. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) {
        String url = "tempfile/" + UUID.randomUUID().toString().replace("-", "") + "/" + new File(name).getName();
        File f = file(url);
        try {
            Files.createDirectories(f.getParentFile().toPath());
            Files.copy(in, f.toPath(), StandardCopyOption.REPLACE_EXISTING);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        expiries.put(url, System.currentTimeMillis() + timeoutSeconds * 1000L);
        return url;
    }

    public InputStream getInputStream(String url) {
        Long expiry = expiries.get(url);
        if (expiry == null || expiry < System.currentTimeMillis()) {
            remove(url);
            throw new IllegalArgumentException("temp file not found or expired: " + url);
        }
        try {
            return new FileInputStream(file(url));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public void remove(String url) {
        expiries.remove(url);
        File f = file(url);
        if (f.delete()) {
            f.getParentFile().delete();
        }
    }
}
