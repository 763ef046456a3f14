/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.cache;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.UUID;

/**
 * Files kept for a while to be downloaded or read back. The stand-in keeps them in a folder (the
 * setting security.tempfile.dir, else one under the system's temporary folder); a file's URL is its path.
 */
public class TempFileCache {
    private static Path folder() throws IOException {
        String dir = System.getProperty("security.tempfile.dir");
        Path path = dir != null ? Path.of(dir) : Path.of(System.getProperty("java.io.tmpdir"), "security-tempfiles");
        return Files.createDirectories(path);
    }

    /** Keeps the stream's content under the name for the seconds given; returns its URL. */
    public String saveAsUrl(String name, InputStream in, int timeoutSeconds) throws IOException {
        Path dir = Files.createDirectories(folder().resolve(UUID.randomUUID().toString().replace("-", "")));
        Path file = dir.resolve(Path.of(name).getFileName().toString());
        Files.copy(in, file, StandardCopyOption.REPLACE_EXISTING);
        return file.toAbsolutePath().toString();
    }

    public InputStream getInputStream(String url) throws IOException {
        return Files.newInputStream(Path.of(url));
    }
}
