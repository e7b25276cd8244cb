package kd.fi.bcm.business.adjust.operation;

import java.util.function.Consumer;

import com.alibaba.fastjson.JSONObject;

/**
 * Gathers the notes of a generation run: notes are added to the current section (key and text),
 * and {@link #end(String, String)} closes the section after its head, so the log reads
 * "head{"k":"v",...}" for each section that has notes.
 */
public class DebugLogCollector {

    private final StringBuilder log = new StringBuilder();
    /**
     * true keeps keys in the order they were added.
     */
    private JSONObject section = new JSONObject(true);

    public void addDebugLog(Consumer<JSONObject> note) {
        note.accept(section);
    }

    public void end(String head) {
        end(head, "");
    }

    /** The head is expected to end with "{"; the separator follows the section. */
    public void end(String head, String separator) {
        if (!section.isEmpty()) {
            String body = section.toJSONString();
            // The first character of the JSON, "{", is dropped because the head supplies it. Head
            // "gen{" with {"a":1} gives gen{"a":1}.
            log.append(head).append(body, 1, body.length()).append(separator);
        }
        // Reset even when nothing was written, so notes never carry over into the next section.
        section = new JSONObject(true);
    }

    public String log() {
        return log.toString();
    }
}
