/* Replacement for the outside Modelica library com.geensoft.midalor: parses the .mo files of a folder (a subset of Modelica). */
package com.geensoft.midalor.model;

import com.geensoft.midalor.ast.component.ASTInputOutput;
import com.geensoft.midalor.ast.structure.MRestriction;
import com.geensoft.midalor.model.vectorial.Line;
import com.geensoft.midalor.model.vectorial.MTransformation;
import com.geensoft.midalor.model.vectorial.Placement;

import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads classes, extends clauses, components (prefixes, modifiers, Placement) and connect
 * equations (Line points). Other annotations, equations and algorithms are skipped.
 */
public class MoParser {
    private static final List<String> RESTRICTIONS = Arrays.asList("package", "model", "block", "connector", "type",
        "record", "class", "function", "operator");
    private static final List<String> PREFIXES = Arrays.asList("final", "inner", "outer", "replaceable", "redeclare",
        "encapsulated", "partial", "expandable", "pure", "impure", "flow", "stream", "discrete", "parameter", "constant",
        "input", "output");

    private final List<String> tokens = new ArrayList<String>();
    private int pos;
    private final MidalorDirectory lib;
    private final List<MBaseClass> classes = new ArrayList<MBaseClass>();

    private MoParser(String text, MidalorDirectory lib) {
        this.lib = lib;
        tokenize(text);
    }

    /** All classes of the file, nested ones included. */
    public static List<MBaseClass> parse(File file, MidalorDirectory lib) throws IOException {
        MoParser parser = new MoParser(new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8), lib);
        try {
            parser.parseFile();
        } catch (RuntimeException e) {
            throw new IOException(file + ": cannot parse near token " + parser.pos + " '" + parser.peek(0) + "'", e);
        }
        return parser.classes;
    }

    /** Puts the top-level classes of files with a within clause into their package. */
    public static void link(Map<String, MBaseClass> classes) {
        for (MBaseClass c : classes.values()) {
            MBaseClass parent = c.within == null ? null : classes.get(c.within);
            if (parent != null && c.parent == null) {
                c.parent = parent;
                parent.classes.put(c.name, c);
            }
        }
    }

    private void tokenize(String s) {
        int i = 0;
        int n = s.length();
        while (i < n) {
            char c = s.charAt(i);
            int j = i + 1;
            if (Character.isWhitespace(c)) {
                i++;
                continue;
            }
            if (s.startsWith("//", i)) {
                i = s.indexOf('\n', i);
                i = i < 0 ? n : i;
                continue;
            }
            if (s.startsWith("/*", i)) {
                i = s.indexOf("*/", i + 2);
                i = i < 0 ? n : i + 2;
                continue;
            }
            if (c == '"' || c == '\'') {
                while (j < n && s.charAt(j) != c) {
                    j += s.charAt(j) == '\\' ? 2 : 1;
                }
                j = Math.min(j + 1, n);
            } else if (Character.isJavaIdentifierStart(c)) {
                while (j < n && Character.isJavaIdentifierPart(s.charAt(j))) {
                    j++;
                }
            } else if (Character.isDigit(c)) {
                while (j < n && (Character.isDigit(s.charAt(j)) || s.charAt(j) == '.')) {
                    j++;
                }
                if (j < n && (s.charAt(j) == 'e' || s.charAt(j) == 'E')) {
                    j += j + 1 < n && (s.charAt(j + 1) == '-' || s.charAt(j + 1) == '+') ? 2 : 1;
                    while (j < n && Character.isDigit(s.charAt(j))) {
                        j++;
                    }
                }
            } else if (j < n && "=<>:".indexOf(c) >= 0 && "=>".indexOf(s.charAt(j)) >= 0) {
                j++;
            }
            tokens.add(s.substring(i, j));
            i = j;
        }
    }

    private String peek(int k) {
        return pos + k < tokens.size() ? tokens.get(pos + k) : null;
    }

    private boolean at(String token) {
        return token.equals(peek(0));
    }

    private String next() {
        if (pos >= tokens.size()) {
            throw new IllegalStateException("unexpected end of file");
        }
        return tokens.get(pos++);
    }

    private boolean accept(String token) {
        if (at(token)) {
            pos++;
            return true;
        }
        return false;
    }

    private void expect(String token) {
        if (!accept(token)) {
            throw new IllegalStateException("expected " + token);
        }
    }

    private static boolean isString(String token) {
        return token != null && token.startsWith("\"");
    }

    private static boolean isWord(String token) {
        return token != null && (Character.isJavaIdentifierPart(token.charAt(0)) || token.charAt(0) == '\'');
    }

    private String name() {
        StringBuilder b = new StringBuilder(accept(".") ? "." : "");
        b.append(next());
        while (at(".") && isWord(peek(1))) {
            b.append(next()).append(next());
        }
        return b.toString();
    }

    /** Skips an opening bracket and everything up to its matching closing one. */
    private void skipBalanced() {
        int depth = 0;
        do {
            String t = next();
            depth += "([{".contains(t) ? 1 : ")]}".contains(t) ? -1 : 0;
        } while (depth > 0);
    }

    /** Skips through the next ';' outside brackets. */
    private void skipStatement() {
        while (!at(";")) {
            if ("([{".contains(peek(0))) {
                skipBalanced();
            } else {
                next();
            }
        }
        next();
    }

    private void comment() {
        while (isString(peek(0))) {
            next();
            if (at("+") && isString(peek(1))) {
                next();
            }
        }
    }

    private void parseFile() {
        String within = "";
        if (accept("within")) {
            within = at(";") ? "" : name();
            expect(";");
        }
        while (peek(0) != null) {
            MBaseClass c = classDefinition(within, null);
            c.within = within.isEmpty() ? null : within;
            skipStatement();
        }
    }

    private MBaseClass classDefinition(String prefix, MBaseClass parent) {
        while (PREFIXES.contains(peek(0)) || at("operator") && RESTRICTIONS.contains(peek(1))) {
            next();
        }
        String keyword = next();
        if (!RESTRICTIONS.contains(keyword)) {
            throw new IllegalStateException("class expected");
        }
        MRestriction restriction = keyword.equals("operator") ? MRestriction.CLASS : MRestriction.valueOf(keyword.toUpperCase());
        String name = next();
        MBaseClass c = new MBaseClass(name, prefix.isEmpty() ? name : prefix + "." + name, restriction);
        c.parent = parent;
        c.lib = lib;
        classes.add(c);
        if (parent != null) {
            parent.classes.put(name, c);
        }
        if (accept("=")) {
            shortDefinition(c);
        } else {
            longDefinition(c);
        }
        return c;
    }

    private void shortDefinition(MBaseClass c) {
        if (accept("enumeration")) {
            c.restriction = MRestriction.ENUMERATION;
            skipBalanced();
            return;
        }
        if (accept("input")) {
            c.inputOutput = ASTInputOutput.input;
        } else if (accept("output")) {
            c.inputOutput = ASTInputOutput.output;
        }
        c.superClasses.add(new MBaseClassRef(name(), c));
    }

    private void longDefinition(MBaseClass c) {
        comment();
        boolean equations = false;
        while (true) {
            String t = peek(0);
            String following = peek(1);
            if (t == null) {
                throw new IllegalStateException("end " + c.name + " expected");
            }
            if (t.equals("end") && !Arrays.asList("for", "if", "when", "while").contains(following)) {
                next();
                if (!at(";")) {
                    next();
                }
                return;
            }
            if (t.equals("public") || t.equals("protected")) {
                equations = false;
                next();
            } else if (t.equals("equation") || t.equals("algorithm")
                || t.equals("initial") && ("equation".equals(following) || "algorithm".equals(following))) {
                equations = true;
                next();
                accept("equation");
                accept("algorithm");
            } else if (equations) {
                statement(c);
            } else {
                element(c);
            }
        }
    }

    private void statement(MBaseClass c) {
        if (accept("connect")) {
            expect("(");
            String source = reference();
            expect(",");
            String target = reference();
            expect(")");
            comment();
            float[] points = new float[0];
            if (accept("annotation")) {
                Object line = annotation().get("Line");
                if (line instanceof Map) {
                    points = numbers(((Map<?, ?>)line).get("points"));
                }
            }
            c.connections.add(new MConnection(source, target, new Line(points)));
        }
        skipStatement();
    }

    /** A connect end such as a.b, with array subscripts dropped. */
    private String reference() {
        StringBuilder b = new StringBuilder();
        while (!at(",") && !at(")")) {
            if (at("[")) {
                skipBalanced();
            } else {
                b.append(next());
            }
        }
        return b.toString();
    }

    private void element(MBaseClass c) {
        if (accept("annotation")) {
            skipBalanced();
            accept(";");
            return;
        }
        if (accept("extends")) {
            c.superClasses.add(new MBaseClassRef(name(), c));
            skipStatement();
            return;
        }
        if (at("import") || at("external")) {
            skipStatement();
            return;
        }
        boolean parameter = false;
        ASTInputOutput inputOutput = null;
        int start = pos;
        while (PREFIXES.contains(peek(0))) {
            String prefix = next();
            parameter |= prefix.equals("parameter") || prefix.equals("constant");
            inputOutput = prefix.equals("input") ? ASTInputOutput.input : prefix.equals("output") ? ASTInputOutput.output : inputOutput;
        }
        if (RESTRICTIONS.contains(peek(0))) {
            pos = start;
            classDefinition(c.qualifiedName, c);
            skipStatement();
            return;
        }
        String type = name();
        if (at("[")) {
            skipBalanced();
        }
        do {
            MBaseClassRef ref = new MBaseClassRef(type, c);
            MComponent component = parameter ? new MParameterDefinition(next(), ref) : new MComponent(next(), ref);
            component.inputOutput = inputOutput;
            if (at("[")) {
                skipBalanced();
            }
            if (at("(")) {
                modification(component);
            }
            if (accept("=") || accept(":=") || accept("if")) {
                expression();
            }
            comment();
            if (accept("annotation")) {
                component.placement = placement(annotation().get("Placement"));
            }
            c.components.add(component);
        } while (accept(","));
        skipStatement();
    }

    private void modification(MComponent component) {
        expect("(");
        while (!accept(")")) {
            if (at("redeclare") || at("replaceable")) {
                while (!at(",") && !at(")")) {
                    if ("([{".contains(peek(0))) {
                        skipBalanced();
                    } else {
                        next();
                    }
                }
            } else {
                accept("each");
                accept("final");
                String name = name();
                if (at("(")) {
                    skipBalanced();
                }
                if (accept("=") || accept(":=")) {
                    component.parameters.add(new MParameter(component, name, expression()));
                }
                comment();
            }
            accept(",");
        }
    }

    /** An annotation's arguments: nested calls as maps, values as parsed by expression(). */
    private Map<String, Object> annotation() {
        Map<String, Object> args = new HashMap<String, Object>();
        expect("(");
        while (!accept(")")) {
            accept("each");
            accept("final");
            String name = name();
            Object value = at("(") ? annotation() : null;
            if (accept("=")) {
                value = expression();
            }
            args.put(name, value);
            comment();
            accept(",");
        }
        return args;
    }

    private Placement placement(Object annotation) {
        Object transformation = annotation instanceof Map ? ((Map<?, ?>)annotation).get("transformation") : null;
        if (!(transformation instanceof Map)) {
            return null;
        }
        float[] extent = numbers(((Map<?, ?>)transformation).get("extent"));
        float[] origin = numbers(((Map<?, ?>)transformation).get("origin"));
        if (extent.length != 4) {
            return null;
        }
        for (int i = 0; i < 4 && origin.length == 2; i++) {
            extent[i] += origin[i % 2];
        }
        return new Placement(new MTransformation(extent));
    }

    /** The numbers of a (nested) array value, flattened. */
    private static float[] numbers(Object value) {
        List<Float> list = new ArrayList<Float>();
        flatten(value, list);
        float[] result = new float[list.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = list.get(i);
        }
        return result;
    }

    private static void flatten(Object value, List<Float> list) {
        if (value instanceof BigDecimal) {
            list.add(((BigDecimal)value).floatValue());
        } else if (value instanceof List) {
            for (Object item : (List<?>)value) {
                flatten(item, list);
            }
        }
    }

    /**
     * A number (BigDecimal), true/false (Boolean), a string literal (its text), an array {..} or
     * [..] (List), or else the expression's text.
     */
    private Object expression() {
        int start = pos;
        Object value = null;
        String t = peek(0);
        if (at("{") || at("[")) {
            String close = next().equals("{") ? "}" : "]";
            List<Object> list = new ArrayList<Object>();
            while (!accept(close)) {
                list.add(expression());
                if (!accept(",")) {
                    accept(";");
                }
            }
            value = list;
        } else if (t != null && Character.isDigit(t.charAt(0))) {
            value = new BigDecimal(next());
        } else if (at("-") && peek(1) != null && Character.isDigit(peek(1).charAt(0))) {
            next();
            value = new BigDecimal(next()).negate();
        } else if (at("true") || at("false")) {
            value = Boolean.valueOf(next());
        } else if (isString(t)) {
            value = next().substring(1, t.length() - 1);
        }
        if (value != null && isEnd()) {
            return value;
        }
        pos = start;
        StringBuilder b = new StringBuilder();
        String previous = null;
        while (!(isEnd() && (previous != null) && (!isString(peek(0)) || isWord(previous) || ")]}".contains(previous)))) {
            if (isWord(previous) && isWord(peek(0))) {
                b.append(' ');
            }
            previous = peek(0);
            if ("([{".contains(previous)) {
                int from = pos;
                skipBalanced();
                b.append(String.join("", tokens.subList(from, pos)));
            } else {
                b.append(next());
            }
        }
        return b.toString();
    }

    private boolean isEnd() {
        String t = peek(0);
        return t == null || Arrays.asList(",", ")", "]", "}", ";", "annotation", "if").contains(t) || isString(t);
    }
}
