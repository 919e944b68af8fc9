/*
 * Inserts the Swing children of a tree node when it is about to expand. The whole object graph is
 * built beforehand as TreeNodeData; only the nodes the user opens are turned into Swing nodes.
 */
package org.jpedal.inspector;

import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeWillExpandListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeModel;

final class TreeExpandListener implements TreeWillExpandListener {

    private final DefaultTreeModel model;

    TreeExpandListener(final ObjectsTreeViewer viewer, final DefaultTreeModel model) {
        this.model = model;
    }

    @Override
    public void treeWillExpand(final TreeExpansionEvent event) {
        final DefaultMutableTreeNode node = (DefaultMutableTreeNode) event.getPath().getLastPathComponent();
        // Children inserted by an earlier expansion are kept, so their own expanded state survives
        // collapsing and reopening the parent.
        if (node.getChildCount() == 0) {
            ObjectsTreeViewer.refreshChildren(node, model);
        }
    }

    @Override
    public void treeWillCollapse(final TreeExpansionEvent event) {
        // nothing to do: the children stay in place
    }
}
