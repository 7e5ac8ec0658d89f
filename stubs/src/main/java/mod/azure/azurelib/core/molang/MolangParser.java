// Stand-in for AzureLib's mod.azure.azurelib.core.molang.MolangParser: only what this project calls.
package mod.azure.azurelib.core.molang;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.DoubleSupplier;

import mod.azure.azurelib.core.math.Constant;
import mod.azure.azurelib.core.math.IValue;
import mod.azure.azurelib.core.molang.expressions.MolangCompoundValue;
import mod.azure.azurelib.core.molang.expressions.MolangValue;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A small Molang parser: numbers, variables (query./variable./temp./context. and their short forms),
 * arithmetic, comparisons, logic, ternaries, assignments, ';'-separated statements and math.* functions.
 * A statement that does not parse is logged and replaced by {@link #ZERO}.
 */
public class MolangParser {
    private static final Logger LOGGER = LoggerFactory.getLogger("AzureLib stand-in/Molang");

    public static final MolangParser INSTANCE = new MolangParser();
    public static final MolangValue ZERO = new MolangValue(new Constant(0));

    private final Map<String, Variable> variables = new ConcurrentHashMap<>();

    /** A named variable whose value is read through a supplier at evaluation time. */
    static final class Variable implements IValue {
        volatile DoubleSupplier supplier = () -> 0;

        @Override
        public double get() {
            return supplier.getAsDouble();
        }
    }

    public void setValue(String name, DoubleSupplier value) {
        variable(name).supplier = value;
    }

    Variable variable(String name) {
        return variables.computeIfAbsent(canonical(name), k -> new Variable());
    }

    private static String canonical(String name) {
        String n = name.toLowerCase(Locale.ROOT);
        if (n.startsWith("q.")) return "query." + n.substring(2);
        if (n.startsWith("v.")) return "variable." + n.substring(2);
        if (n.startsWith("t.")) return "temp." + n.substring(2);
        if (n.startsWith("c.")) return "context." + n.substring(2);
        return n;
    }

    public static MolangValue parseExpression(String expression) {
        List<String> statements = new ArrayList<>();
        for (String part : expression.split(";")) {
            if (!part.isBlank()) statements.add(part.trim());
        }
        if (statements.isEmpty()) {
            return ZERO;
        }
        if (statements.size() == 1) {
            return parseStatement(statements.get(0));
        }
        MolangCompoundValue compound = new MolangCompoundValue(parseStatement(statements.get(0)));
        for (int i = 1; i < statements.size(); i++) {
            compound.values.add(parseStatement(statements.get(i)));
        }
        return compound;
    }

    private static MolangValue parseStatement(String statement) {
        try {
            Reader reader = new Reader(INSTANCE, statement);
            IValue value = reader.statement();
            reader.skipSpace();
            if (!reader.atEnd()) {
                throw new IllegalArgumentException("unexpected '" + statement.substring(reader.pos) + "'");
            }
            return new MolangValue(value);
        } catch (RuntimeException e) {
            LOGGER.error("Failed to parse Molang expression '{}': {}", statement, e.getMessage());
            // A statement that fails to parse is logged here and replaced by ZERO, so
            // parseExpression never throws for bad input; AzureLib's parser instead throws a
            // MolangException for such a statement.
            return ZERO;
        }
    }

    /** Recursive-descent reader over one statement. */
    private static final class Reader {
        final MolangParser parser;
        final String text;
        int pos;

        Reader(MolangParser parser, String text) {
            this.parser = parser;
            this.text = text;
        }

        boolean atEnd() {
            return pos >= text.length();
        }

        void skipSpace() {
            while (pos < text.length() && Character.isWhitespace(text.charAt(pos))) pos++;
        }

        boolean eat(String token) {
            skipSpace();
            if (text.startsWith(token, pos)) {
                pos += token.length();
                return true;
            }
            return false;
        }

        void expect(String token) {
            if (!eat(token)) throw new IllegalArgumentException("expected '" + token + "' at " + pos);
        }

        IValue statement() {
            skipSpace();
            if (text.startsWith("return", pos) && (pos + 6 >= text.length() || !isNameChar(text.charAt(pos + 6)))) {
                pos += 6;
            }
            int start = pos;
            String name = tryName();
            if (name != null) {
                skipSpace();
                if (pos < text.length() && text.charAt(pos) == '=' && !text.startsWith("==", pos)) {
                    pos++;
                    IValue value = expression();
                    Variable target = parser.variable(name);
                    return () -> {
                        double v = value.get();
                        target.supplier = () -> v;
                        return v;
                    };
                }
            }
            pos = start;
            return expression();
        }

        IValue expression() {
            IValue condition = or();
            if (eat("??")) {
                IValue fallback = expression();
                IValue first = condition;
                return () -> {
                    double v = first.get();
                    return Double.isNaN(v) ? fallback.get() : v;
                };
            }
            if (eat("?")) {
                IValue yes = expression();
                expect(":");
                IValue no = expression();
                return () -> condition.get() != 0 ? yes.get() : no.get();
            }
            return condition;
        }

        IValue or() {
            IValue left = and();
            while (eat("||")) {
                IValue l = left, r = and();
                left = () -> (l.get() != 0 || r.get() != 0) ? 1 : 0;
            }
            return left;
        }

        IValue and() {
            IValue left = comparison();
            while (eat("&&")) {
                IValue l = left, r = comparison();
                left = () -> (l.get() != 0 && r.get() != 0) ? 1 : 0;
            }
            return left;
        }

        IValue comparison() {
            IValue left = additive();
            while (true) {
                IValue l = left;
                if (eat("==")) { IValue r = additive(); left = () -> l.get() == r.get() ? 1 : 0; }
                else if (eat("!=")) { IValue r = additive(); left = () -> l.get() != r.get() ? 1 : 0; }
                else if (eat("<=")) { IValue r = additive(); left = () -> l.get() <= r.get() ? 1 : 0; }
                else if (eat(">=")) { IValue r = additive(); left = () -> l.get() >= r.get() ? 1 : 0; }
                else if (eat("<")) { IValue r = additive(); left = () -> l.get() < r.get() ? 1 : 0; }
                else if (eat(">")) { IValue r = additive(); left = () -> l.get() > r.get() ? 1 : 0; }
                else return left;
            }
        }

        IValue additive() {
            IValue left = multiplicative();
            while (true) {
                IValue l = left;
                if (eat("+")) { IValue r = multiplicative(); left = () -> l.get() + r.get(); }
                else if (eat("-")) { IValue r = multiplicative(); left = () -> l.get() - r.get(); }
                else return left;
            }
        }

        IValue multiplicative() {
            IValue left = unary();
            while (true) {
                IValue l = left;
                if (eat("*")) { IValue r = unary(); left = () -> l.get() * r.get(); }
                else if (eat("/")) { IValue r = unary(); left = () -> l.get() / r.get(); }
                else if (eat("%")) { IValue r = unary(); left = () -> l.get() % r.get(); }
                else return left;
            }
        }

        IValue unary() {
            if (eat("-")) { IValue v = unary(); return () -> -v.get(); }
            if (eat("+")) return unary();
            if (eat("!")) { IValue v = unary(); return () -> v.get() == 0 ? 1 : 0; }
            return primary();
        }

        IValue primary() {
            skipSpace();
            if (atEnd()) throw new IllegalArgumentException("unexpected end");
            char c = text.charAt(pos);
            if (c == '(') {
                pos++;
                IValue inner = expression();
                expect(")");
                return inner;
            }
            if (Character.isDigit(c) || c == '.') {
                int start = pos;
                while (pos < text.length() && (Character.isDigit(text.charAt(pos)) || text.charAt(pos) == '.')) pos++;
                if (pos < text.length() && (text.charAt(pos) == 'e' || text.charAt(pos) == 'E')) {
                    int mark = pos++;
                    if (pos < text.length() && (text.charAt(pos) == '-' || text.charAt(pos) == '+')) pos++;
                    if (pos < text.length() && Character.isDigit(text.charAt(pos))) {
                        while (pos < text.length() && Character.isDigit(text.charAt(pos))) pos++;
                    } else {
                        pos = mark;
                    }
                }
                if (pos < text.length() && text.charAt(pos) == 'f') pos++;
                return new Constant(Double.parseDouble(text.substring(start, pos).replace("f", "")));
            }
            String name = tryName();
            if (name == null) throw new IllegalArgumentException("unexpected '" + c + "' at " + pos);
            String lower = name.toLowerCase(Locale.ROOT);
            if (lower.equals("true")) return new Constant(1);
            if (lower.equals("false")) return new Constant(0);
            if (lower.equals("math.pi")) return new Constant(Math.PI);
            if (eat("(")) {
                List<IValue> args = new ArrayList<>();
                if (!eat(")")) {
                    do {
                        args.add(expression());
                    } while (eat(","));
                    expect(")");
                }
                return function(lower, args);
            }
            return parser.variable(lower);
        }

        String tryName() {
            skipSpace();
            if (atEnd() || !(Character.isLetter(text.charAt(pos)) || text.charAt(pos) == '_')) return null;
            int start = pos;
            while (pos < text.length() && isNameChar(text.charAt(pos))) pos++;
            return text.substring(start, pos);
        }

        static boolean isNameChar(char c) {
            return Character.isLetterOrDigit(c) || c == '_' || c == '.';
        }

        IValue function(String name, List<IValue> a) {
            String fn = name.startsWith("math.") ? name.substring(5) : name;
            switch (fn) {
                case "abs": need(a, 1); return () -> Math.abs(a.get(0).get());
                case "sin": need(a, 1); return () -> Math.sin(Math.toRadians(a.get(0).get()));
                case "cos": need(a, 1); return () -> Math.cos(Math.toRadians(a.get(0).get()));
                case "asin": need(a, 1); return () -> Math.toDegrees(Math.asin(a.get(0).get()));
                case "acos": need(a, 1); return () -> Math.toDegrees(Math.acos(a.get(0).get()));
                case "atan": need(a, 1); return () -> Math.toDegrees(Math.atan(a.get(0).get()));
                case "atan2": need(a, 2); return () -> Math.toDegrees(Math.atan2(a.get(0).get(), a.get(1).get()));
                case "ceil": need(a, 1); return () -> Math.ceil(a.get(0).get());
                case "floor": need(a, 1); return () -> Math.floor(a.get(0).get());
                case "round": need(a, 1); return () -> Math.round(a.get(0).get());
                case "trunc": need(a, 1); return () -> (long) a.get(0).get();
                case "sqrt": need(a, 1); return () -> Math.sqrt(a.get(0).get());
                case "exp": need(a, 1); return () -> Math.exp(a.get(0).get());
                case "ln": need(a, 1); return () -> Math.log(a.get(0).get());
                case "pow": need(a, 2); return () -> Math.pow(a.get(0).get(), a.get(1).get());
                case "mod": need(a, 2); return () -> a.get(0).get() % a.get(1).get();
                case "min": need(a, 2); return () -> Math.min(a.get(0).get(), a.get(1).get());
                case "max": need(a, 2); return () -> Math.max(a.get(0).get(), a.get(1).get());
                case "clamp": need(a, 3); return () -> Math.max(a.get(1).get(), Math.min(a.get(2).get(), a.get(0).get()));
                case "lerp": need(a, 3); return () -> a.get(0).get() + (a.get(1).get() - a.get(0).get()) * a.get(2).get();
                case "lerprotate": need(a, 3); return () -> {
                    double from = a.get(0).get(), to = a.get(1).get();
                    double diff = ((to - from) % 360 + 540) % 360 - 180;
                    return from + diff * a.get(2).get();
                };
                case "hermite_blend": need(a, 1); return () -> {
                    double t = a.get(0).get();
                    return 3 * t * t - 2 * t * t * t;
                };
                case "random": need(a, 2); return () -> a.get(0).get() + Math.random() * (a.get(1).get() - a.get(0).get());
                case "random_integer": need(a, 2); return () -> {
                    double lo = Math.floor(a.get(0).get()), hi = Math.floor(a.get(1).get());
                    return lo + Math.floor(Math.random() * (hi - lo + 1));
                };
                case "die_roll": need(a, 3); return () -> {
                    double sum = 0;
                    int n = (int) a.get(0).get();
                    for (int i = 0; i < n; i++) sum += a.get(1).get() + Math.random() * (a.get(2).get() - a.get(1).get());
                    return sum;
                };
                default:
                    throw new IllegalArgumentException("unknown function " + name);
            }
        }

        static void need(List<IValue> args, int count) {
            if (args.size() < count) throw new IllegalArgumentException("expected " + count + " arguments");
        }
    }
}
