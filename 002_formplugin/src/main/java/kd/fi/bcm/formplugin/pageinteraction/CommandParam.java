package kd.fi.bcm.formplugin.pageinteraction;

import java.io.Serializable;

/**
 * A command one page sends another: the form that sends it, the form that must carry it out and
 * the command name.
 */
public class CommandParam implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The fields are final, so a command cannot change once built; values are kept as given, null
     * included.
     */
    private final String sourceFormId;
    private final String targetFormId;
    private final String command;

    public CommandParam(String sourceFormId, String targetFormId, String command) {
        this.sourceFormId = sourceFormId;
        this.targetFormId = targetFormId;
        this.command = command;
    }

    public String getSourceFormId() {
        return sourceFormId;
    }

    public String getTargetFormId() {
        return targetFormId;
    }

    public String getCommand() {
        return command;
    }
}
