/*
 * Parses Molang text into Node trees with a recursive-descent Parser and compiles those trees into
 * Value closures that are evaluated on each get(). Variables live in one process-wide concurrent
 * map keyed by canonical names. Every compiled expression that names the same variable therefore
 * reads and writes the same Variable, and an assignment in one expression is seen by all the
 * others. While compiling, a subtree whose inputs are all constant is folded into a single
 * constant. Callers run parseNode and then compile, or parseExpression for both; function names
 * and argument counts are checked by Functions at parse time, and the call is built by Functions
 * at compile time.
 */
package net.lannefen.liberanimalium.anim.core.molang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;

/**
 * The engine's Molang: a parser from source text to {@link Node} trees, and a compiler from a
 * tree to a {@link Value} that reads the shared variable table on every {@link Value#get()}.
 *
 * <p>Supported: numbers, names ({@code query.}, {@code variable.}, {@code temp.}, {@code gait.}
 * ... and the {@code q.}/{@code v.}/{@code t.} short forms), {@code math.pi}/{@code math.e},
 * {@code + - * /}, unary {@code -} and {@code !}, comparisons, {@code && || ??}, {@code ?:},
 * parentheses, the calls in {@link Functions}, {@code name = value} and {@code ;}-separated
 * statements with {@code return}. Names are case-insensitive. A name nobody set reads 0.
 */
public final class Molang {

    private Molang() {}

    /** A compiled expression. */
    @FunctionalInterface
    public interface Value {
        double get();

        /** True when every read gives the same number, so it may be read once. */
        default boolean constant() {
            // Lambdas keep this default and never fold; among the values built here, only the one
            // from constant() overrides it, and Variable does not.
            return false;
        }
    }

    /** One named slot of the variable table, read by every expression naming it. */
    public static final class Variable implements Value {
        public final String name;
        /**
         * volatile makes a set() on one thread visible to readers on another; the initial supplier
         * is what makes an unset name read 0.
         */
        private volatile DoubleSupplier source = () -> 0.0;

        private Variable(String name) {
            this.name = name;
        }

        /** Hold a fixed value. */
        public void set(double value) {
            // Replaces any supplier that was set earlier.
            source = () -> value;
        }

        /** Read through {@code supplier} at evaluation time. */
        public void set(DoubleSupplier supplier) {
            // Passing null resets the variable to read 0.
            source = supplier == null ? () -> 0.0 : supplier;
        }

        @Override
        public double get() {
            return source.getAsDouble();
        }
    }

    /**
     * Shared by every expression in the process; entries are added here and never removed.
     */
    private static final Map<String, Variable> VARIABLES = new ConcurrentHashMap<>();

    /** The variable of this name (lower-cased, short prefixes expanded), created on first use. */
    public static Variable variable(String name) {
        String key = canonical(name);
        // computeIfAbsent gives concurrent first uses of one name the same Variable, and "V.Speed"
        // and "variable.speed" map to the same slot.
        return VARIABLES.computeIfAbsent(key, Variable::new);
    }

    /** A value that always reads {@code value}. */
    public static Value constant(double value) {
        return new Value() {
            @Override
            public double get() {
                return value;
            }

            @Override
            public boolean constant() {
                return true;
            }
        };
    }

    /** {@code value} read once when all its arguments are constant; otherwise {@code value} itself. */
    static Value fold(Value value, Value[] args) {
        // Any variable argument stops folding, because Variable never reports constant. For "2 *
        // 3", both sides are constant, so the product is evaluated once here and becomes constant
        // 6.
        for (Value a : args) {
            if (!a.constant()) return value;
        }
        return constant(value.get());
    }

    /** Parse and compile in one step. Throws on a syntax error or an unknown function. */
    public static Value parseExpression(String source) {
        return compile(parseNode(source));
    }

    /** Parse source text into a tree. Throws {@link IllegalArgumentException} on a syntax error. */
    public static Node parseNode(String source) {
        if (source == null) throw new IllegalArgumentException("no expression");
        return new Parser(source).parse();
    }

    /** Compile a tree into a value. Throws {@link IllegalArgumentException} for an unknown function. */
    public static Value compile(Node node) {
        if (node instanceof Node.Num n) return constant(n.value());
        if (node instanceof Node.Name n) {
            String name = canonical(n.name());
            if (name.equals("math.pi")) return constant(Math.PI);
            if (name.equals("math.e")) return constant(Math.E);
            // Every other name becomes a table variable, so an unknown query reads 0 instead of
            // failing.
            return variable(name);
        }
        if (node instanceof Node.Unary n) {
            Value a = compile(n.operand());
            // NOT gives 1 only for exactly 0.0 and 0 for any other number.
            Value v = n.op() == Node.NOT ? () -> a.get() == 0.0 ? 1.0 : 0.0 : () -> -a.get();
            return fold(v, new Value[]{a});
        }
        if (node instanceof Node.Binary n) {
            Value a = compile(n.left());
            Value b = compile(n.right());
            Value v = switch (n.op()) {
                case Node.ADD -> () -> a.get() + b.get();
                case Node.SUBTRACT -> () -> a.get() - b.get();
                case Node.MULTIPLY -> () -> a.get() * b.get();
                // Division follows double rules, so a constant "1 / 0" folds to Infinity instead
                // of throwing.
                case Node.DIVIDE -> () -> a.get() / b.get();
                case Node.LESS -> () -> a.get() < b.get() ? 1.0 : 0.0;
                case Node.LESS_EQUAL -> () -> a.get() <= b.get() ? 1.0 : 0.0;
                case Node.GREATER -> () -> a.get() > b.get() ? 1.0 : 0.0;
                case Node.GREATER_EQUAL -> () -> a.get() >= b.get() ? 1.0 : 0.0;
                case Node.EQUAL -> () -> a.get() == b.get() ? 1.0 : 0.0;
                case Node.NOT_EQUAL -> () -> a.get() != b.get() ? 1.0 : 0.0;
                // Java's && and || short-circuit, so the right side, which might hold an
                // assignment, is evaluated only when the left side does not already settle the
                // result.
                case Node.AND -> () -> a.get() != 0.0 && b.get() != 0.0 ? 1.0 : 0.0;
                case Node.OR -> () -> a.get() != 0.0 || b.get() != 0.0 ? 1.0 : 0.0;
                // Every name reads a number here, so the left side is always present.
                case Node.COALESCE -> a;
                default -> throw new IllegalArgumentException("no operator " + n.op());
            };
            // Because fold checks both a and b, a ?? with a non-constant right side is not folded
            // even when its left side is constant.
            return fold(v, new Value[]{a, b});
        }
        if (node instanceof Node.Ternary n) {
            Value c = compile(n.condition());
            Value yes = compile(n.yes());
            Value no = compile(n.no());
            // Only the chosen branch is read on each evaluation.
            return fold(() -> c.get() != 0.0 ? yes.get() : no.get(), new Value[]{c, yes, no});
        }
        if (node instanceof Node.Call n) {
            Value[] args = new Value[n.args().length];
            for (int i = 0; i < args.length; i++) args[i] = compile(n.args()[i]);
            String name = canonical(n.name());
            // Only names under math. compile; Functions.call resolves the rest and receives the
            // already compiled arguments.
            if (!name.startsWith("math.")) throw new IllegalArgumentException("no function " + n.name());
            return Functions.call(name, args);
        }
        if (node instanceof Node.Assign n) {
            // The target is resolved once, at compile time.
            Variable target = variable(n.name());
            Value value = compile(n.value());
            // An assignment is never folded, so it writes on every get() and reads as the assigned
            // value.
            return () -> {
                double v = value.get();
                target.set(v);
                return v;
            };
        }
        Node.Block n = (Node.Block) node;
        Value[] statements = new Value[n.statements().length];
        for (int i = 0; i < statements.length; i++) statements[i] = compile(n.statements()[i]);
        // The flags are cloned, so a later change to the node's array cannot alter the compiled
        // block.
        boolean[] returns = n.returns().clone();
        // Statements run in order until the first one marked return: "v.a = 2; return v.a * 3"
        // reads 6 and leaves variable.a at 2.
        return () -> {
            for (int i = 0; i < statements.length; i++) {
                double v = statements[i].get();
                if (returns[i]) return v;
            }
            // A block without a return reads 0, as Molang's complex expressions do.
            return 0.0;
        };
    }

    /** Lower-cased, with the {@code q.}, {@code v.}, {@code t.} and {@code c.} short forms expanded. */
    static String canonical(String name) {
        String n = name.trim().toLowerCase(Locale.ROOT);
        // Only the prefix with its dot is expanded, so "q" alone stays unchanged; "Q.Anim_Time"
        // becomes "query.anim_time".
        if (n.startsWith("q.")) return "query." + n.substring(2);
        if (n.startsWith("v.")) return "variable." + n.substring(2);
        if (n.startsWith("t.")) return "temp." + n.substring(2);
        if (n.startsWith("c.")) return "context." + n.substring(2);
        return n;
    }

    /** A recursive-descent parser over the source characters. */
    private static final class Parser {
        private final String text;
        /**
         * The cursor, shared by every parse method; each one advances it past what it consumed.
         */
        private int at;

        Parser(String text) {
            this.text = text;
        }

        Node parse() {
            List<Node> statements = new ArrayList<>();
            List<Boolean> returns = new ArrayList<>();
            boolean sawSemicolon = false;
            while (true) {
                skip();
                if (at >= text.length()) break;
                // "return" counts only when no name character follows it, so "returned" is read as
                // a name.
                boolean ret = keyword("return");
                statements.add(statement());
                returns.add(ret);
                skip();
                if (at >= text.length()) break;
                if (text.charAt(at) == ';') {
                    at++;
                    sawSemicolon = true;
                    continue;
                }
                // After a statement, only ';' or the end of the text may follow, so "1 2" is
                // refused.
                throw error("unexpected '" + text.charAt(at) + "'");
            }
            // Reached only for empty or all-whitespace text; a lone ";" fails earlier, inside
            // statement().
            if (statements.isEmpty()) throw error("empty expression");
            // A single statement without ';' or return is a simple expression: the tree itself.
            if (statements.size() == 1 && !sawSemicolon && !returns.get(0)) return statements.get(0);
            boolean[] r = new boolean[returns.size()];
            for (int i = 0; i < r.length; i++) r[i] = returns.get(i);
            return new Node.Block(statements.toArray(new Node[0]), r);
        }

        private Node statement() {
            // The parser reads ahead for "name =" and, when that is not found, resets the cursor
            // and re-reads the same text as an expression.
            int start = at;
            skip();
            if (at < text.length() && isNameStart(text.charAt(at))) {
                String name = name();
                skip();
                // "==" is excluded here, so "v.a == 1" stays a comparison rather than becoming an
                // assignment.
                if (at < text.length() && text.charAt(at) == '=' && !peek("==")) {
                    at++;
                    return new Node.Assign(canonical(name), ternary());
                }
            }
            at = start;
            return ternary();
        }

        private Node ternary() {
            // Precedence rises from ternary through coalesce, or, and, equality, relation,
            // additive and multiplicative to unary and primary; each loop builds left-associative
            // trees, so "8 - 2 - 1" is (8 - 2) - 1.
            Node condition = coalesce();
            skip();
            if (at < text.length() && text.charAt(at) == '?' && !peek("??")) {
                at++;
                // Both branches are parsed as full ternaries, so "a ? b : c ? d : e" groups as a ?
                // b : (c ? d : e).
                Node yes = ternary();
                expect(':');
                Node no = ternary();
                return new Node.Ternary(condition, yes, no);
            }
            return condition;
        }

        private Node coalesce() {
            Node left = or();
            while (match("??")) left = new Node.Binary(Node.COALESCE, left, or());
            return left;
        }

        private Node or() {
            Node left = and();
            while (match("||")) left = new Node.Binary(Node.OR, left, and());
            return left;
        }

        private Node and() {
            Node left = equality();
            while (match("&&")) left = new Node.Binary(Node.AND, left, equality());
            return left;
        }

        private Node equality() {
            Node left = relation();
            while (true) {
                if (match("==")) left = new Node.Binary(Node.EQUAL, left, relation());
                else if (match("!=")) left = new Node.Binary(Node.NOT_EQUAL, left, relation());
                else return left;
            }
        }

        private Node relation() {
            Node left = additive();
            while (true) {
                // The two-character operators are tried first; otherwise "<=" would be read as "<"
                // followed by a stray "=".
                if (match("<=")) left = new Node.Binary(Node.LESS_EQUAL, left, additive());
                else if (match(">=")) left = new Node.Binary(Node.GREATER_EQUAL, left, additive());
                else if (match("<")) left = new Node.Binary(Node.LESS, left, additive());
                else if (match(">")) left = new Node.Binary(Node.GREATER, left, additive());
                else return left;
            }
        }

        private Node additive() {
            Node left = multiplicative();
            while (true) {
                if (match("+")) left = new Node.Binary(Node.ADD, left, multiplicative());
                else if (match("-")) left = new Node.Binary(Node.SUBTRACT, left, multiplicative());
                else return left;
            }
        }

        private Node multiplicative() {
            Node left = unary();
            while (true) {
                if (match("*")) left = new Node.Binary(Node.MULTIPLY, left, unary());
                else if (match("/")) left = new Node.Binary(Node.DIVIDE, left, unary());
                else return left;
            }
        }

        private Node unary() {
            if (match("-")) {
                Node operand = unary();
                // A negated number stays a number, so "-5" is stored as a plain value.
                if (operand instanceof Node.Num n) return new Node.Num(-n.value());
                return new Node.Unary(Node.NEGATE, operand);
            }
            if (match("+")) return unary();
            // "!=" is excluded so that '!' is not taken from the start of an inequality; primary()
            // then reports the stray character.
            if (!peek("!=") && match("!")) return new Node.Unary(Node.NOT, unary());
            return primary();
        }

        private Node primary() {
            skip();
            if (at >= text.length()) throw error("the expression ends early");
            char c = text.charAt(at);
            if (c == '(') {
                at++;
                Node inner = ternary();
                expect(')');
                return inner;
            }
            // A leading '.' starts a number, so ".5" reads 0.5.
            if (Character.isDigit(c) || c == '.') return number();
            if (isNameStart(c)) {
                // Canonicalising first makes "TRUE" and "True" literals too.
                String name = canonical(name());
                if (name.equals("true")) return new Node.Num(1);
                if (name.equals("false")) return new Node.Num(0);
                skip();
                if (at < text.length() && text.charAt(at) == '(') {
                    at++;
                    List<Node> args = new ArrayList<>();
                    skip();
                    if (at < text.length() && text.charAt(at) == ')') {
                        at++;
                    } else {
                        while (true) {
                            args.add(ternary());
                            skip();
                            if (at < text.length() && text.charAt(at) == ',') {
                                at++;
                                continue;
                            }
                            expect(')');
                            break;
                        }
                    }
                    Node[] a = args.toArray(new Node[0]);
                    // Unknown names and short argument lists are refused at parse time.
                    if (!name.startsWith("math.")) throw error("no function " + name);
                    Functions.check(name, a.length);
                    return new Node.Call(name, a);
                }
                return new Node.Name(name);
            }
            throw error("unexpected '" + c + "'");
        }

        private Node number() {
            int start = at;
            while (at < text.length() && (Character.isDigit(text.charAt(at)) || text.charAt(at) == '.')) at++;
            // The exponent is taken only when digits follow it. "2e3" reads 2000, while in "2e"
            // the cursor returns to the 'e', which the statement loop then refuses.
            if (at < text.length() && (text.charAt(at) == 'e' || text.charAt(at) == 'E')) {
                int save = at;
                at++;
                if (at < text.length() && (text.charAt(at) == '+' || text.charAt(at) == '-')) at++;
                if (at < text.length() && Character.isDigit(text.charAt(at))) {
                    while (at < text.length() && Character.isDigit(text.charAt(at))) at++;
                } else {
                    at = save;
                }
            }
            String digits = text.substring(start, at);
            // An 'f' suffix (1.5f) is accepted and ignored.
            if (at < text.length() && (text.charAt(at) == 'f' || text.charAt(at) == 'F')) at++;
            try {
                return new Node.Num(Double.parseDouble(digits));
            } catch (NumberFormatException e) {
                throw error("not a number: " + digits);
            }
        }

        private String name() {
            int start = at;
            while (at < text.length() && (isNamePart(text.charAt(at)) || text.charAt(at) == '.')) at++;
            return text.substring(start, at);
        }

        private boolean keyword(String word) {
            skip();
            // The match ignores case, so "RETURN" works as well.
            if (text.regionMatches(true, at, word, 0, word.length())
                    && (at + word.length() >= text.length() || !isNamePart(text.charAt(at + word.length())))) {
                at += word.length();
                return true;
            }
            return false;
        }

        private boolean match(String token) {
            skip();
            // This is a raw prefix match with no word boundary, which is why the callers order
            // longer tokens first.
            if (text.startsWith(token, at)) {
                at += token.length();
                return true;
            }
            return false;
        }

        private boolean peek(String token) {
            // Unlike match, this does not skip whitespace, so callers use it right after skip().
            return text.startsWith(token, at);
        }

        private void expect(char c) {
            skip();
            if (at >= text.length() || text.charAt(at) != c) {
                throw error("expected '" + c + "'");
            }
            at++;
        }

        private void skip() {
            while (at < text.length() && Character.isWhitespace(text.charAt(at))) at++;
        }

        private static boolean isNameStart(char c) {
            return Character.isLetter(c) || c == '_';
        }

        private static boolean isNamePart(char c) {
            return Character.isLetterOrDigit(c) || c == '_';
        }

        private IllegalArgumentException error(String why) {
            // The message names the cursor position and quotes the whole text.
            return new IllegalArgumentException(why + " at " + at + " in '" + text + "'");
        }
    }
}
