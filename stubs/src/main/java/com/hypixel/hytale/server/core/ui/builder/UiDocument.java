// Stand-in for the Hytale client's UI documents (Common/UI/Custom/*.ui):
//   ElementType #Id { Property: value; ChildType #ChildId { ... } }
// and its selectors: "#A[1] #B" is the first #B below child [1] of the first #A.
package com.hypixel.hytale.server.core.ui.builder;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class UiDocument {
    private static final Pattern TOKEN = Pattern.compile("#(\\w+)((?:\\[\\d+])*)");
    private static final Pattern INDEX = Pattern.compile("\\[(\\d+)]");

    public static class Element {
        public final String type;
        public final String id;
        public final Map<String, String> properties = new LinkedHashMap<>();
        public final List<Element> children = new ArrayList<>();

        public Element(String type, String id) {
            this.type = type;
            this.id = id;
        }
    }

    private final String src;
    private int pos;

    private UiDocument(String src) { this.src = src; }

    /** The top-level elements of a document. */
    public static List<Element> parse(String src) {
        UiDocument p = new UiDocument(src);
        List<Element> out = new ArrayList<>();
        for (p.skipSpace(); p.pos < src.length(); p.skipSpace()) out.add(p.element(p.word()));
        return out;
    }

    private Element element(String type) {
        skipSpace();
        String id = null;
        if (peek() == '#') {
            pos++;
            id = word();
            skipSpace();
        }
        expect('{');
        Element e = new Element(type, id);
        while (true) {
            skipSpace();
            if (peek() == '}') {
                pos++;
                return e;
            }
            String w = word();
            skipSpace();
            if (peek() == ':') {
                pos++;
                e.properties.put(w, value());
            } else {
                e.children.add(element(w));
            }
        }
    }

    private String value() {
        StringBuilder sb = new StringBuilder();
        int depth = 0;
        boolean quoted = false;
        while (pos < src.length()) {
            char c = src.charAt(pos++);
            if (c == '"') quoted = !quoted;
            else if (!quoted && c == '(') depth++;
            else if (!quoted && c == ')') depth--;
            else if (!quoted && depth == 0 && c == ';') return sb.toString().trim();
            sb.append(c);
        }
        throw new IllegalArgumentException("property value without ';'");
    }

    private String word() {
        int start = pos;
        while (pos < src.length() && (Character.isLetterOrDigit(src.charAt(pos)) || src.charAt(pos) == '_')) pos++;
        if (start == pos) throw new IllegalArgumentException("expected a name at offset " + pos);
        return src.substring(start, pos);
    }

    private void expect(char c) {
        if (peek() != c) throw new IllegalArgumentException("expected '" + c + "' at offset " + pos);
        pos++;
    }

    private char peek() { return pos < src.length() ? src.charAt(pos) : '\0'; }

    private void skipSpace() {
        while (pos < src.length() && Character.isWhitespace(src.charAt(pos))) pos++;
    }

    /** The element a selector names below root; fails as the client does when there is none. */
    public static Element find(Element root, String selector) {
        Element cur = root;
        for (String token : selector.trim().split("\\s+")) {
            Matcher m = TOKEN.matcher(token);
            if (!m.matches()) throw new IllegalArgumentException("bad selector '" + selector + "'");
            cur = descendant(cur, m.group(1));
            if (cur == null) throw new IllegalArgumentException("no element #" + m.group(1) + " for '" + selector + "'");
            Matcher idx = INDEX.matcher(m.group(2));
            while (idx.find()) {
                int i = Integer.parseInt(idx.group(1));
                if (i >= cur.children.size()) throw new IllegalArgumentException("no child [" + i + "] for '" + selector + "'");
                cur = cur.children.get(i);
            }
        }
        return cur;
    }

    private static Element descendant(Element from, String id) {
        for (Element c : from.children) {
            if (id.equals(c.id)) return c;
            Element d = descendant(c, id);
            if (d != null) return d;
        }
        return null;
    }
}
