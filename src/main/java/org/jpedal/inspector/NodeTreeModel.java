/*
 * Tree model that decides leaf status from the TreeNodeData held by each node instead of the Swing
 * node's own children, so a node can be expandable before its children are attached.
 */
package org.jpedal.inspector;

import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

final class NodeTreeModel extends DefaultTreeModel {
    NodeTreeModel(final TreeNode root) {
        super(root);
    }
    // A node is a leaf when its data has no children
    @Override
    public final boolean isLeaf(final Object node) {
        final DefaultMutableTreeNode mutableNode = (DefaultMutableTreeNode) node;
        final TreeNodeData nodeObject = (TreeNodeData) mutableNode.getUserObject();
        return nodeObject.children.isEmpty();
    }
}
