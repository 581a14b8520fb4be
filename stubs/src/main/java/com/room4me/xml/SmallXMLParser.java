/*
 * Small working replacement for the room4me XML library (com.room4me.xml), written from this
 * project's callers: only the members they use.
 */
package com.room4me.xml;

import java.util.ArrayDeque;
import java.util.Deque;

/**
 * Parses a whole XML text into a tree of Node at construction.
 * <p>
 * It is lenient where the project's own files need it: an '&amp;' that starts no known entity is
 * kept as is (metadata and caption text are written unescaped), a '&lt;' that starts no markup is
 * text, an element left open when its parent ends is turned back into text, comments end only at
 * "--&gt;" (decorator data inside comments may hold "--"), and anything after the root element, such
 * as trailing NUL characters, is ignored.
 */
public class SmallXMLParser {

    private final String xml;
    private int pos;
    private Node root;

    public SmallXMLParser(String xml) throws MalformedXMLException {
        if (xml == null) {
            throw new MalformedXMLException("No XML text");
        }
        this.xml = xml;
        parse();
    }

    public Node getRootNode() {
        return root;
    }

    private void parse() throws MalformedXMLException {
        final int n = xml.length();
        final Deque<Node> open = new ArrayDeque<Node>();
        // where the start tag of each open element begins
        final Deque<Integer> starts = new ArrayDeque<Integer>();
        final StringBuilder text = new StringBuilder();
        while (pos < n) {
            int lt = xml.indexOf('<', pos);
            if (lt < 0) {
                lt = n;
            }
            text.append(xml, pos, lt);
            pos = lt;
            if (pos >= n) {
                break;
            }
            if (xml.startsWith("<!--", pos)) {
                pos = skipPast("-->", pos + 4);
            } else if (xml.startsWith("<![CDATA[", pos)) {
                int end = xml.indexOf("]]>", pos + 9);
                if (end < 0) {
                    throw new MalformedXMLException("Unterminated CDATA section at " + pos);
                }
                flushText(open, text);
                if (!open.isEmpty()) {
                    open.peek().addChild(new Node(Node.CDATA, xml.substring(pos + 9, end)));
                }
                pos = end + 3;
            } else if (xml.startsWith("<?", pos)) {
                pos = skipPast("?>", pos + 2);
            } else if (xml.startsWith("<!", pos)) {
                skipDeclaration();
            } else if (xml.startsWith("</", pos) && pos + 2 < n && isNameChar(xml.charAt(pos + 2))) {
                int start = pos;
                pos += 2;
                String name = readName();
                int gt = xml.indexOf('>', pos);
                if (gt < 0) {
                    throw new MalformedXMLException("Unterminated end tag </" + name + ">");
                }
                pos = gt + 1;
                if (!isOpen(open, name)) {
                    // a stray end tag inside text stays text
                    text.append(xml, start, pos);
                    continue;
                }
                flushText(open, text);
                Node closed = open.pop();
                int closedStart = starts.pop();
                while (!closed.getName().equals(name)) {
                    // an element never closed was text written unescaped, such as "<x>" in
                    // metadata: it goes back into its parent as text
                    open.peek().removeLastChild();
                    open.peek().addChild(new Node(Node.TEXT, decode(xml.substring(closedStart, start))));
                    closed = open.pop();
                    closedStart = starts.pop();
                }
                if (open.isEmpty()) {
                    // the root is complete: whatever follows is ignored
                    return;
                }
            } else if (pos + 1 < n && isNameChar(xml.charAt(pos + 1)) && xml.charAt(pos + 1) != '-'
                    && xml.charAt(pos + 1) != '.' && !Character.isDigit(xml.charAt(pos + 1))) {
                flushText(open, text);
                int start = pos;
                pos++;
                Node element = new Node(readName());
                boolean empty = readAttributes(element);
                if (open.isEmpty()) {
                    root = element;
                } else {
                    open.peek().addChild(element);
                }
                if (empty) {
                    if (element == root) {
                        return;
                    }
                } else {
                    open.push(element);
                    starts.push(start);
                }
            } else {
                // a '<' that starts no markup is text
                text.append('<');
                pos++;
            }
        }
        if (root == null) {
            throw new MalformedXMLException("No root element");
        }
        throw new MalformedXMLException("Unexpected end of text: <" + open.peek().getName() + "> is not closed");
    }

    /**
     * Reads the attributes up to the end of the start tag; returns true for an empty element tag.
     */
    private boolean readAttributes(Node element) throws MalformedXMLException {
        final int n = xml.length();
        while (true) {
            while (pos < n && Character.isWhitespace(xml.charAt(pos))) {
                pos++;
            }
            if (pos >= n) {
                throw new MalformedXMLException("Unterminated start tag <" + element.getName() + ">");
            }
            char c = xml.charAt(pos);
            if (c == '>') {
                pos++;
                return false;
            }
            if (c == '/' && xml.startsWith("/>", pos)) {
                pos += 2;
                return true;
            }
            int nameStart = pos;
            while (pos < n && !Character.isWhitespace(xml.charAt(pos)) && "=>/".indexOf(xml.charAt(pos)) < 0) {
                pos++;
            }
            if (pos == nameStart) {
                // a lone '/' inside the tag
                pos++;
                continue;
            }
            String name = xml.substring(nameStart, pos);
            while (pos < n && Character.isWhitespace(xml.charAt(pos))) {
                pos++;
            }
            String value = "";
            if (pos < n && xml.charAt(pos) == '=') {
                pos++;
                while (pos < n && Character.isWhitespace(xml.charAt(pos))) {
                    pos++;
                }
                if (pos < n && (xml.charAt(pos) == '"' || xml.charAt(pos) == '\'')) {
                    int end = xml.indexOf(xml.charAt(pos), pos + 1);
                    if (end < 0) {
                        throw new MalformedXMLException("Unterminated value of attribute " + name);
                    }
                    value = xml.substring(pos + 1, end);
                    pos = end + 1;
                } else {
                    int valueStart = pos;
                    while (pos < n && !Character.isWhitespace(xml.charAt(pos)) && xml.charAt(pos) != '>'
                            && !xml.startsWith("/>", pos)) {
                        pos++;
                    }
                    value = xml.substring(valueStart, pos);
                }
            }
            element.setAttribute(name, decode(value));
        }
    }

    private String readName() {
        int start = pos;
        while (pos < xml.length() && isNameChar(xml.charAt(pos))) {
            pos++;
        }
        return xml.substring(start, pos);
    }

    private static boolean isNameChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == ':' || c == '-' || c == '.';
    }

    private static boolean isOpen(Deque<Node> open, String name) {
        for (Node node : open) {
            if (node.getName().equals(name)) {
                return true;
            }
        }
        return false;
    }

    private static void flushText(Deque<Node> open, StringBuilder text) {
        if (text.length() > 0 && !open.isEmpty()) {
            open.peek().addChild(new Node(Node.TEXT, decode(text.toString())));
        }
        text.setLength(0);
    }

    private int skipPast(String end, int from) throws MalformedXMLException {
        int i = xml.indexOf(end, from);
        if (i < 0) {
            throw new MalformedXMLException("Missing \"" + end + "\" after position " + from);
        }
        return i + end.length();
    }

    /**
     * Skips a &lt;!DOCTYPE ...&gt; or similar declaration, with its internal subset.
     */
    private void skipDeclaration() throws MalformedXMLException {
        int depth = 0;
        for (int i = pos + 2; i < xml.length(); i++) {
            char c = xml.charAt(i);
            if (c == '[') {
                depth++;
            } else if (c == ']') {
                depth--;
            } else if (c == '>' && depth <= 0) {
                pos = i + 1;
                return;
            }
        }
        throw new MalformedXMLException("Unterminated declaration at " + pos);
    }

    /**
     * Decodes the five predefined entities and character references; any other '&amp;' is kept.
     */
    static String decode(String s) {
        int amp = s.indexOf('&');
        if (amp < 0) {
            return s;
        }
        StringBuilder sb = new StringBuilder(s.length());
        sb.append(s, 0, amp);
        int i = amp;
        while (i < s.length()) {
            char c = s.charAt(i);
            if (c != '&') {
                sb.append(c);
                i++;
                continue;
            }
            int semi = s.indexOf(';', i + 1);
            String replacement = null;
            if (semi > i + 1 && semi - i <= 10) {
                replacement = entity(s.substring(i + 1, semi));
            }
            if (replacement == null) {
                sb.append('&');
                i++;
            } else {
                sb.append(replacement);
                i = semi + 1;
            }
        }
        return sb.toString();
    }

    private static String entity(String name) {
        switch (name) {
            case "amp": return "&";
            case "lt": return "<";
            case "gt": return ">";
            case "quot": return "\"";
            case "apos": return "'";
            default:
                break;
        }
        if (name.charAt(0) != '#' || name.length() < 2) {
            return null;
        }
        try {
            int codePoint = (name.charAt(1) == 'x' || name.charAt(1) == 'X')
                    ? Integer.parseInt(name.substring(2), 16) : Integer.parseInt(name.substring(1), 10);
            return Character.isValidCodePoint(codePoint) ? new String(Character.toChars(codePoint)) : null;
        } catch (NumberFormatException e) {
            return null;
        }
    }
}
