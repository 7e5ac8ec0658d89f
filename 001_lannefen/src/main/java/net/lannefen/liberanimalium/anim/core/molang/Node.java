package net.lannefen.liberanimalium.anim.core.molang;

/**
 * A parsed Molang expression as a tree: what {@link Molang#parseNode} returns and
 * {@link Molang#compile} turns into a {@link Molang.Value}. Kept as plain data so the codec can
 * store it and {@link #print} can write it back as source.
 */
public sealed interface Node {

    /** Unary operators. */
    int NEGATE = 0, NOT = 1;

    /** Binary operators, in the order {@link #SYMBOLS} spells them. */
    int ADD = 0, SUBTRACT = 1, MULTIPLY = 2, DIVIDE = 3, LESS = 4, LESS_EQUAL = 5, GREATER = 6,
            GREATER_EQUAL = 7, EQUAL = 8, NOT_EQUAL = 9, AND = 10, OR = 11, COALESCE = 12;

    /** The source spelling of each binary operator, indexed by its code. */
    String[] SYMBOLS = {"+", "-", "*", "/", "<", "<=", ">", ">=", "==", "!=", "&&", "||", "??"};

    /** A number. */
    record Num(double value) implements Node {}

    /** A variable or query read, such as {@code query.anim_time}. */
    record Name(String name) implements Node {}

    /** {@code -x} or {@code !x}. */
    record Unary(int op, Node operand) implements Node {}

    /** {@code left op right}. */
    record Binary(int op, Node left, Node right) implements Node {}

    /** {@code condition ? yes : no}. */
    record Ternary(Node condition, Node yes, Node no) implements Node {}

    /** A function call, such as {@code math.sin(x)}. */
    record Call(String name, Node[] args) implements Node {}

    /** {@code variable.x = value}. */
    record Assign(String name, Node value) implements Node {}

    /** Statements separated by {@code ;}; {@code returns[i]} marks a {@code return} statement. */
    record Block(Node[] statements, boolean[] returns) implements Node {}

    /** The node written back as Molang source; parsing the result gives an equal tree. */
    static String print(Node node) {
        StringBuilder out = new StringBuilder();
        print(node, out);
        return out.toString();
    }

    private static void print(Node node, StringBuilder out) {
        if (node instanceof Num n) {
            double v = n.value();
            if (v == Math.rint(v) && !Double.isInfinite(v) && Math.abs(v) < 1e15) out.append((long) v);
            else out.append(v);
        } else if (node instanceof Name n) {
            out.append(n.name());
        } else if (node instanceof Unary n) {
            out.append(n.op() == NOT ? "!" : "-").append('(');
            print(n.operand(), out);
            out.append(')');
        } else if (node instanceof Binary n) {
            out.append('(');
            print(n.left(), out);
            out.append(' ').append(SYMBOLS[n.op()]).append(' ');
            print(n.right(), out);
            out.append(')');
        } else if (node instanceof Ternary n) {
            out.append('(');
            print(n.condition(), out);
            out.append(" ? ");
            print(n.yes(), out);
            out.append(" : ");
            print(n.no(), out);
            out.append(')');
        } else if (node instanceof Call n) {
            out.append(n.name()).append('(');
            for (int i = 0; i < n.args().length; i++) {
                if (i > 0) out.append(", ");
                print(n.args()[i], out);
            }
            out.append(')');
        } else if (node instanceof Assign n) {
            out.append(n.name()).append(" = ");
            print(n.value(), out);
        } else {
            Block n = (Block) node;
            for (int i = 0; i < n.statements().length; i++) {
                if (n.returns()[i]) out.append("return ");
                print(n.statements()[i], out);
                out.append(';');
                if (i + 1 < n.statements().length) out.append(' ');
            }
        }
    }
}
