// Stand-in for the host platform's kd.bos.form.events.MessageBoxClosedEvent: the answer to a confirm box.
package kd.bos.form.events;

import java.util.EventObject;
import kd.bos.form.MessageBoxResult;

public class MessageBoxClosedEvent extends EventObject {
    private final String callBackId;
    private final MessageBoxResult result;

    public MessageBoxClosedEvent(Object source, String callBackId, MessageBoxResult result) {
        super(source);
        this.callBackId = callBackId;
        this.result = result;
    }

    public MessageBoxClosedEvent(Object source, String callBackId, int resultValue) {
        this(source, callBackId, MessageBoxResult.valueOf(resultValue));
    }

    public String getCallBackId() {
        return callBackId;
    }

    public MessageBoxResult getResult() {
        return result;
    }
}
