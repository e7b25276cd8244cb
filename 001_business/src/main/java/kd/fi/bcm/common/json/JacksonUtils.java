/*
 * Converts between objects and JSON through one shared mapper and turns Jackson's checked errors
 * into IllegalArgumentException.
 */
package kd.fi.bcm.common.json;

import java.io.IOException;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;

/** Objects to JSON and back with Jackson. */
public class JacksonUtils {
    /**
     * Ignoring unknown properties lets JSON with extra fields still bind to a smaller class
     * instead of failing.
     */
    private static final ObjectMapper MAPPER = new ObjectMapper().configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);

    private JacksonUtils() {
    }

    public static String toJson(Object value) {
        try {
            return MAPPER.writeValueAsString(value);
        } catch (JsonProcessingException e) {
            // Wraps the checked exception, keeping it as the cause, so callers need no throws
            // clause.
            throw new IllegalArgumentException(e);
        }
    }

    public static <T> T fromJson(String json, Class<T> type) {
        try {
            // A null string yields null instead of an error.
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }

    /**
     * The TypeReference form keeps generic types such as List<Foo>, which a Class cannot carry.
     */
    public static <T> T fromJson(String json, TypeReference<T> type) {
        try {
            return json == null ? null : MAPPER.readValue(json, type);
        } catch (IOException e) {
            throw new IllegalArgumentException(e);
        }
    }
}
