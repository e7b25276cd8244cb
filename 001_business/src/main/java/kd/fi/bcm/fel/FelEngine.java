/*
 * Turns expression text into a FelNode tree. The spreadsheet formula parser first gives an
 * Expression, and toNode then walks it recursively. Each operator, function or literal becomes one
 * node, with its operands as children in order. The engine also owns a FelContext for variable
 * values, which parse does not read.
 */
package kd.fi.bcm.fel;

import kd.fi.bcm.fel.context.FelContext;
import kd.fi.bcm.fel.parser.FelNode;
import kd.fi.bcm.fel.parser.VarAstNode;
import kd.fi.bcm.spread.formula.ExcelFormulaPaserHelper;
import kd.fi.bcm.spread.formula.expr.BinaryOperationExpr;
import kd.fi.bcm.spread.formula.expr.Expression;
import kd.fi.bcm.spread.formula.expr.FunctionExpr;
import kd.fi.bcm.spread.formula.expr.NameExpr;
import kd.fi.bcm.spread.formula.expr.UnaryOperationExpr;

/** Expression engine front: parses expression text into a node tree and holds the variable context. */
public class FelEngine {

    private final FelContext context = new FelContext();

    public FelContext getContext() {
        return context;
    }

    /** The node tree of the expression; names other than TRUE/FALSE become variable nodes. */
    public FelNode parse(String expr) {
        Expression e = ExcelFormulaPaserHelper.parse(expr);
        // A null result from the parser is passed on as a null tree, not raised as an error.
        return e == null ? null : toNode(e);
    }

    private static FelNode toNode(Expression e) {
        if (e instanceof NameExpr) {
            String name = ((NameExpr) e).getName();
            // TRUE and FALSE, in any letter case, stay plain literal nodes; any other name, such
            // as Rate, becomes a VarAstNode whose text is that name.
            return "TRUE".equalsIgnoreCase(name) || "FALSE".equalsIgnoreCase(name) ? new FelNode(name) : new VarAstNode(name);
        }
        FelNode node;
        if (e instanceof BinaryOperationExpr) {
            BinaryOperationExpr b = (BinaryOperationExpr) e;
            node = new FelNode(b.getOperation());
            node.getChildren().add(toNode(b.getLeft()));
            node.getChildren().add(toNode(b.getRight()));
        } else if (e instanceof UnaryOperationExpr) {
            node = new FelNode(((UnaryOperationExpr) e).getOperation());
            node.getChildren().add(toNode(((UnaryOperationExpr) e).getOperand()));
        } else if (e instanceof FunctionExpr) {
            node = new FelNode(((FunctionExpr) e).getFuncionName());
            // Only parameters that are Expression instances become children and any other
            // parameter object is skipped, so a node can have fewer children than the function has
            // arguments.
            for (Object p : ((FunctionExpr) e).getParameters()) {
                if (p instanceof Expression) {
                    node.getChildren().add(toNode((Expression) p));
                }
            }
        } else {
            // Any other kind of expression becomes a node with no children, holding its toString
            // text.
            node = new FelNode(e.toString());
        }
        return node;
    }
}
