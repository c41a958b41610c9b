package au.com.prirerex.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Helpers for reading files and streams.
 */
public class FileUtils {

    /**
     * Reads the whole stream as UTF-8 text and closes it.
     *
     * @param is the stream to read
     * @return the stream's contents
     * @throws RuntimeException wrapping the IOException if the stream cannot be read
     */
    public static String getStringFromInputStream(InputStream is) {
        try {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = is.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            // Decoding once at the end keeps multi-byte characters that span two reads intact.
            return out.toString("UTF-8");
        } catch (IOException e) {
            throw new RuntimeException("Could not read stream", e);
        } finally {
            try {
                is.close();
            } catch (IOException e) {
                // The contents have already been read, or the read error is being thrown.
            }
        }
    }
}
