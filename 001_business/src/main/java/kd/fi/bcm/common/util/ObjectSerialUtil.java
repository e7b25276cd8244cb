package kd.fi.bcm.common.util;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.SerializationUtils;

/** Objects to text and back (Java serialization in Base64), and gzip of text (in Base64). */
public class ObjectSerialUtil {
    private ObjectSerialUtil() {
    }

    public static String toByteSerialized(Object value) {
        // The value must be Serializable, otherwise the cast throws ClassCastException.
        return Base64.getEncoder().encodeToString(SerializationUtils.serialize((Serializable) value));
    }

    public static <T> T deSerializedBytes(String text) {
        // Null or empty text gives null. T is unchecked, so a wrong type fails only at the
        // caller's assignment.
        return text == null || text.isEmpty() ? null : SerializationUtils.deserialize(Base64.getDecoder().decode(text));
    }

    public static String compress4GZip(String text) {
        if (text == null) {
            return null;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Closing the stream writes the gzip trailer, so the bytes are read only after this block.
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            // This must use UTF-8 to match uncompress4GZip.
            out.write(text.getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    public static String uncompress4GZip(String text) {
        if (text == null || text.isEmpty()) {
            // Empty text comes back as it is. A compressed "" is not empty.
            return text;
        }
        // Text that is not Base64 throws IllegalArgumentException without wrapping. Broken gzip
        // data becomes IllegalStateException.
        try (GZIPInputStream in = new GZIPInputStream(new ByteArrayInputStream(Base64.getDecoder().decode(text)))) {
            return IOUtils.toString(in, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }
}
