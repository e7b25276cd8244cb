package kd.fi.bcm.business.olap.verify;

import java.util.ArrayList;
import java.util.List;

/**
 * What a save refused: the cells left out and why.
 */
public class VerifyResult {

    private final List<String> messages = new ArrayList<>(4);

    public void addMessage(String message) {
        messages.add(message);
    }

    public List<String> getMessages() {
        return messages;
    }

    public boolean isSuccess() {
        // Success means no message was added; every refused cell adds one.
        return messages.isEmpty();
    }
}
