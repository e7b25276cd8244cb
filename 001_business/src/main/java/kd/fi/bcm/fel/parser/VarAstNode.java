package kd.fi.bcm.fel.parser;

/** A variable of a parsed expression; its text is the variable name. */
public class VarAstNode extends FelNode {

    public VarAstNode(String name) {
        // The name is kept as the node text and read back with getText.
        super(name);
    }
}
