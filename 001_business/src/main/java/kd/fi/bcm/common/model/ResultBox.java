package kd.fi.bcm.common.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

/** The outcome of a piece of work: its messages (errors among them) and the data it produced. */
public class ResultBox implements Serializable {
    private static final long serialVersionUID = 1L;
    private final List<MessageInfo> messages = new ArrayList<>();
    private Object data;

    public static ResultBox of() {
        return new ResultBox();
    }

    public ResultBox add(String message) {
        messages.add(new MessageInfo(message, false));
        return this;
    }

    public ResultBox addSuccess(String message) {
        return add(message);
    }

    public ResultBox addError(String message) {
        messages.add(new MessageInfo(message, true));
        return this;
    }

    public boolean isError() {
        return messages.stream().anyMatch(MessageInfo::isError);
    }

    public boolean isSuccess() {
        return !isError();
    }

    public boolean isNotSuccess() {
        return isError();
    }

    public List<MessageInfo> getMessageList() {
        return messages;
    }

    public List<MessageInfo> getErrorList() {
        return messages.stream().filter(MessageInfo::isError).collect(Collectors.toList());
    }

    /** All messages, one a line. */
    public String getMessageText() {
        return messages.stream().map(MessageInfo::getMessage).collect(Collectors.joining("\n"));
    }

    public Object getData() {
        return data;
    }

    public ResultBox setData(Object data) {
        this.data = data;
        return this;
    }
}
