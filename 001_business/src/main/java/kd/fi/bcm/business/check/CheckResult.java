package kd.fi.bcm.business.check;

import java.util.ArrayList;
import java.util.List;

/**
 * Outcome of a reconciliation check: success, and the messages of what did not reconcile.
 */
public class CheckResult {

    private final List<String> messages = new ArrayList<>();

    /**
     * Adding any message makes the check fail, even an empty message.
     */
    public boolean getSuccess() {
        return messages.isEmpty();
    }

    public void addMessage(String message) {
        messages.add(message);
    }

    /**
     * The messages are joined by ";" in the order they were added. With none, the result is empty.
     */
    public String getMessage() {
        return String.join(";", messages);
    }
}
