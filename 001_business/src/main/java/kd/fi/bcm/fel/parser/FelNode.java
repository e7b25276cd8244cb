package kd.fi.bcm.fel.parser;

import java.util.ArrayList;
import java.util.List;

/** A node of a parsed expression: its text (operator, function name, literal or variable) and operands. */
public class FelNode {

    private final String text;
    /**
     * Operands in order; the list is live, so children are added through getChildren.
     */
    private final List<FelNode> children = new ArrayList<>();

    public FelNode(String text) {
        this.text = text;
    }

    public String getText() {
        return text;
    }

    public List<FelNode> getChildren() {
        return children;
    }
}
