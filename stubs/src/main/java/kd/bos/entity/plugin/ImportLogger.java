// Stand-in for the host platform's kd.bos.entity.plugin.ImportLogger: the rows of an import logged as failed, with their
// messages; getTotal counts them.
package kd.bos.entity.plugin;

import java.util.LinkedHashMap;
import java.util.Map;

public class ImportLogger {
    private final Map<Integer, String> errors = new LinkedHashMap<>();

    public int getTotal() {
        return errors.size();
    }

    /** Row {@code index} failed with {@code message}. */
    public ImportLogger log(Integer index, String message) {
        errors.put(index, message);
        return this;
    }

    public Map<Integer, String> getErrors() {
        return errors;
    }
}
