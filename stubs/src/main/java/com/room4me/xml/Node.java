/*
 * Small working replacement for the room4me XML library (com.room4me.xml), written from this
 * project's callers: only the members they use.
 */
package com.room4me.xml;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;

/**
 * One node of the tree built by SmallXMLParser: an element, a run of text or a CDATA section.
 * Comments and processing instructions are not kept.
 */
public class Node {

    /** Type bits, for getChildNodes(long). */
    public static final long ELEMENT = 1L;
    public static final long TEXT = 2L;
    public static final long CDATA = 32L;

    private final long type;
    private final String name;
    private final String value;
    private final Map<String, String> attributes = new LinkedHashMap<String, String>();
    private final List<Node> children = new ArrayList<Node>();

    Node(String name) {
        this.type = ELEMENT;
        this.name = name;
        this.value = null;
    }

    Node(long type, String value) {
        this.type = type;
        this.name = null;
        this.value = value;
    }

    void setAttribute(String attributeName, String attributeValue) {
        attributes.put(attributeName, attributeValue);
    }

    void addChild(Node child) {
        children.add(child);
    }

    void removeLastChild() {
        children.remove(children.size() - 1);
    }

    public long getType() {
        return type;
    }

    /**
     * The element name; null for text and CDATA nodes.
     */
    public String getName() {
        return name;
    }

    /**
     * The decoded attribute value, or null when the attribute is absent.
     */
    public String getAttributeValue(String attributeName) {
        return attributes.get(attributeName);
    }

    /**
     * The first child element with that name, or null.
     */
    public Node getNode(String childName) {
        for (Node child : children) {
            if (child.type == ELEMENT && child.name.equals(childName)) {
                return child;
            }
        }
        return null;
    }

    /**
     * The text of the first child element with that name, or null.
     */
    public String getNodeValue(String childName) {
        Node child = getNode(childName);
        return child == null ? null : child.getText();
    }

    /**
     * Text and CDATA nodes give their content. An element gives its character data, not trimmed,
     * or null when it has none; blank runs between child elements are not counted.
     */
    public String getText() {
        if (type != ELEMENT) {
            return value;
        }
        boolean hasElements = !getChildNodesList().isEmpty();
        StringBuilder sb = null;
        for (Node child : children) {
            if (child.type == ELEMENT || (hasElements && child.type == TEXT && child.value.trim().isEmpty())) {
                continue;
            }
            if (sb == null) {
                sb = new StringBuilder();
            }
            sb.append(child.value);
        }
        return sb == null ? null : sb.toString();
    }

    /**
     * The child elements in document order; never null.
     */
    public ArrayList<Node> getChildNodesList() {
        ArrayList<Node> list = new ArrayList<Node>();
        for (Node child : children) {
            if (child.type == ELEMENT) {
                list.add(child);
            }
        }
        return list;
    }

    /**
     * The children whose type bit is in typeMask (ELEMENT, TEXT, CDATA), in document order.
     */
    public Vector<Node> getChildNodes(long typeMask) {
        Vector<Node> list = new Vector<Node>();
        for (Node child : children) {
            if ((child.type & typeMask) != 0) {
                list.add(child);
            }
        }
        return list;
    }

    @Override
    public String toString() {
        return type == ELEMENT ? "<" + name + ">" : value;
    }
}
