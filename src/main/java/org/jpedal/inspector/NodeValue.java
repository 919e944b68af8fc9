/*
 * Label and optional object reference of one node in the Objects Tree Viewer. The tree shows the
 * text; selecting a node with a reference ("N G R") shows that object's bytes.
 */
package org.jpedal.inspector;

final class NodeValue {

    /// Label shown in the tree
    final String text;
    /// Object reference such as "12 0 R", or null when the node has no object of its own
    final String ref;

    NodeValue(final String text, final String ref) {
        this.text = text;
        this.ref = ref;
    }

    @Override
    public String toString() {
        return text;
    }
}
