package kd.fi.bcm.common.model;

import java.io.Serializable;

/** One message of a result: its text and whether it reports an error. */
public class MessageInfo implements Serializable {
    private static final long serialVersionUID = 1L;
    private final String message;
    private final boolean error;

    public MessageInfo(String message, boolean error) {
        this.message = message;
        this.error = error;
    }

    public String getMessage() {
        return message;
    }

    public boolean isError() {
        return error;
    }
}
