/*
 * Simple tree of values in which each node wraps one object and a list of child nodes, built by
 * createChild or addChild and read by NodeTreeModel to tell leaves.
 */
package org.jpedal.inspector;

import java.util.ArrayList;

final class TreeNodeData {
    final Object userObject;
    final ArrayList children;

    TreeNodeData(Object userObject) {
        this.userObject = userObject;
        children = new ArrayList();
    }

    final TreeNodeData createChild(Object userObject) {
        TreeNodeData newNode = new TreeNodeData(userObject);
        children.add(newNode);
        return newNode;
    }

    final TreeNodeData addChild(TreeNodeData node) {
        children.add(node);
        return node;
    }

    // A plain value (such as a NodeValue) is wrapped in a new child node.
    final TreeNodeData addChild(Object userObject) {
        return createChild(userObject);
    }
    @Override
    public final String toString() {
        // The tree shows each node as its wrapped object's text.
        return userObject.toString();
    }
}
