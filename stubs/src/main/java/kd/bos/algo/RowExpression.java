/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.algo;

import java.util.ArrayList;
import java.util.List;

/**
 * A data set filter over a row: field = 'v', field <> 'v', field in ('a', 'b'), field not in (...),
 * field is [not] null, joined with and / or and grouped with brackets.
 */
final class RowExpression {
    private final List<String> tokens = new ArrayList<>();
    private final Row row;
    private int at;

    RowExpression(String text, Row row) {
        this.row = row;
        int i = 0;
        while (i < text.length()) {
            char c = text.charAt(i);
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '\'') {
                StringBuilder sb = new StringBuilder("'");
                i++;
                while (i < text.length()) {
                    if (text.charAt(i) == '\'' && i + 1 < text.length() && text.charAt(i + 1) == '\'') {
                        sb.append('\'');
                        i += 2;
                    } else if (text.charAt(i) == '\'') {
                        i++;
                        break;
                    } else {
                        sb.append(text.charAt(i++));
                    }
                }
                tokens.add(sb.toString());
            } else if ("(),=".indexOf(c) >= 0) {
                tokens.add(String.valueOf(c));
                i++;
            } else if (c == '<' || c == '!' || c == '>') {
                int j = i + 1;
                while (j < text.length() && "=>".indexOf(text.charAt(j)) >= 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            } else {
                int j = i;
                while (j < text.length() && !Character.isWhitespace(text.charAt(j)) && "(),=<>!'".indexOf(text.charAt(j)) < 0) {
                    j++;
                }
                tokens.add(text.substring(i, j));
                i = j;
            }
        }
    }

    boolean test() {
        at = 0;
        return or();
    }

    private String peek() {
        return at < tokens.size() ? tokens.get(at) : "";
    }

    private boolean or() {
        boolean v = and();
        while ("or".equalsIgnoreCase(peek())) {
            at++;
            boolean r = and();
            v = v || r;
        }
        return v;
    }

    private boolean and() {
        boolean v = term();
        while ("and".equalsIgnoreCase(peek())) {
            at++;
            boolean r = term();
            v = v && r;
        }
        return v;
    }

    private boolean term() {
        if ("not".equalsIgnoreCase(peek())) {
            at++;
            return !term();
        }
        if ("(".equals(peek())) {
            at++;
            boolean v = or();
            at++;
            return v;
        }
        Object left = value(tokens.get(at++));
        String op = tokens.get(at++).toLowerCase();
        if ("is".equals(op)) {
            boolean not = "not".equalsIgnoreCase(peek());
            if (not) {
                at++;
            }
            at++;
            return not == (left != null);
        }
        boolean not = false;
        if ("not".equals(op)) {
            not = true;
            op = tokens.get(at++).toLowerCase();
        }
        if ("in".equals(op)) {
            at++;
            boolean found = false;
            while (!")".equals(peek())) {
                String t = tokens.get(at++);
                if (!",".equals(t) && left != null && String.valueOf(left).equals(String.valueOf(value(t)))) {
                    found = true;
                }
            }
            at++;
            return found != not;
        }
        Object right = value(tokens.get(at++));
        boolean eq = left != null && right != null && String.valueOf(left).equals(String.valueOf(right));
        return "=".equals(op) ? eq : !eq;
    }

    private Object value(String token) {
        if (token.startsWith("'")) {
            return token.substring(1);
        }
        if (!token.isEmpty() && (Character.isDigit(token.charAt(0)) || token.charAt(0) == '-')) {
            return token;
        }
        return row.get(token);
    }
}
