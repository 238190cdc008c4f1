/*
 * Builds a tree of labelled nodes by reading it recursively from a PacketBuffer and lets callers
 * walk or search it. Each record starts with a presence flag and a loaded flag. Its label is
 * either looked up in Catalog.typeNames by typeId, or read as text together with a linkId. An
 * optional child count follows, and each child inherits the parent's level and takes the parent's
 * typeId as its group. findChild searches all descendants depth-first by typeId.
 */
import java.util.Enumeration;
import java.util.Vector;

import game.data.Catalog;

public final class TreeNode {
    private Vector children;
    private String label;
    private short linkId;
    private int level;
    private short group;
    private boolean loaded;
    private short typeId;

    /**
     * The root constructor; its group is -1 because it has no parent.
     */
    public TreeNode(int level) {
        this.children = new Vector();
        this.linkId = -1;
        this.level = level;
        this.group = -1;
    }

    private TreeNode(int level, short group) {
        this.children = new Vector();
        this.linkId = -1;
        this.level = level;
        this.group = group;
    }

    /**
     * Leaves level and group at 0, the field defaults.
     */
    public TreeNode(short typeId, String label) {
        this.children = new Vector();
        this.linkId = -1;
        this.typeId = typeId;
        this.label = label;
    }

    public final short getTypeId() {
        return this.typeId;
    }

    /**
     * Returns null instead of an empty array; the copy means callers editing the array do not
     * change the tree.
     */
    public final TreeNode[] getChildren() {
        if (this.children.size() < 1) {
            return null;
        } else {
            TreeNode[] nodes = new TreeNode[this.children.size()];
            this.children.copyInto(nodes);
            return nodes;
        }
    }

    public final String getLabel() {
        return this.label;
    }

    public final short getLinkId() {
        return this.linkId;
    }

    public final int getLevel() {
        return this.level;
    }

    public final boolean readFrom(PacketBuffer buffer) {
        if (buffer.readBoolean()) {
            this.loaded = buffer.readBoolean();
            if (buffer.readBoolean()) {
                this.linkId = -1;
                /**
                 * get 索引对应id
                 */
                this.typeId = buffer.readShort();
                // typeId must be a valid index into Catalog.typeNames; no bounds check is made.
                this.label = Catalog.typeNames[this.typeId];
            } else {
                /**
                 * get 有id, 有label, 有linkId
                 */
                this.typeId = buffer.readShort();
                this.label = buffer.readString();
                // Only this branch can give a linkId other than -1, which is what hasLink tests.
                this.linkId = buffer.readShort();
            }

            if (buffer.readBoolean()) {
                byte count = buffer.readByte();

                for(byte idx = 0; idx < count; ++idx) {
                    TreeNode child;
                    // A child whose presence flag is false consumes one byte and is dropped, so
                    // `children` may be shorter than `count`.
                    if ((child = new TreeNode(this.level, this.typeId)).readFrom(buffer)) {
                        this.children.addElement(child);
                    }
                }
            }

            return true;
        } else {
            return false;
        }
    }

    public final short getGroup() {
        return this.group;
    }

    /**
     * Visits depth-first: each child, then its whole subtree, before the next sibling, and returns
     * the first node whose typeId matches or null.
     */
    public final TreeNode findChild(short id) {
        TreeNode found = null;
        Enumeration elements = this.children.elements();

        while(elements.hasMoreElements()) {
            TreeNode child;
            if ((child = (TreeNode)elements.nextElement()).typeId == id) {
                return child;
            }

            if (this.children.size() > 0 && (found = child.findChild(id)) != null) {
                return found;
            }
        }

        return found;
    }

    public final boolean isLoaded() {
        return this.loaded;
    }

    public final void markLoaded(boolean value) {
        this.loaded = value;
    }

    public final boolean hasLink() {
        return this.linkId != -1;
    }

    /**
     * After this, getChildren, findChild and readFrom throw because `children` is null, so the
     * node must not be used again.
     */
    public final void release() {
        this.label = null;
        this.children = null;
    }
}
