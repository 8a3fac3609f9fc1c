/*
 * A dendrogram tree node keeps its children in a one-way ring of followers, with lastChild as the
 * entry point, plus a property map and hidden, marked and colour flags. mark and unmark keep the
 * graph's marked list in step with the flag, so the node needs a graph. getMolecule, getContent,
 * setContent, saveContent and loadContent give a plain node no content; copy and loadNode recreate
 * nodes by simple class name through newNode. saveNode and loadNode must write and read fields in
 * the same order, recursing through each child after its class name.
 */
package beldetia.clustering.libmcs;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A node of the MGraph dendrogram: a plain node, such as the root, without a molecule. Siblings
 * form a ring through getFollower: the follower of the last child is the first child.
 */
public class MBaseNode {

    /**
     * The parent node, null for the root and for nodes not yet added.
     */
    MBaseNode parent = null;

    /**
     * The last child; its follower is the first child. Null when there are no children.
     */
    MBaseNode lastChild = null;

    /**
     * A node alone is its own follower; addChild relinks it into its parent's ring.
     */
    private MBaseNode follower = this;
    private MGraph graph;
    private int id = 0;
    private boolean hidden = false;
    private boolean marked = false;
    private int color = 0;
    private final Map<String, Object> properties = new LinkedHashMap<>();

    /**
     * Creates a plain node of the graph.
     */
    public MBaseNode(MGraph graph) {
        this.graph = graph;
    }

    /**
     * Appends a last child; the child and the nodes below it join this node's graph.
     */
    public void addChild(MBaseNode child) {
        child.parent = this;
        // The graph is pushed down the child's whole branch, because mark on any node of it uses
        // that graph.
        child.setGraph(graph);
        if (lastChild == null) {
            child.follower = child;
        } else {
            // The new child goes between the old last child and the first child. With ring A→B→A,
            // adding C sets C→A and B→C.
            child.follower = lastChild.follower;
            lastChild.follower = child;
        }
        lastChild = child;
    }

    /**
     * Puts this node and the nodes below it into the graph.
     */
    private void setGraph(MGraph graph) {
        this.graph = graph;
        // The walk stops at lastChild; following the ring further would restart at the first child
        // forever.
        for (MBaseNode c = getFirstChild(); c != null; c = c == lastChild ? null : c.follower) {
            c.setGraph(graph);
        }
    }

    public MBaseNode getParent() {
        return parent;
    }

    public MGraph getGraph() {
        return graph;
    }

    public MBaseNode getFollower() {
        return follower;
    }

    public MBaseNode getFirstChild() {
        return lastChild == null ? null : lastChild.follower;
    }

    public MBaseNode getLastChild() {
        return lastChild;
    }

    public boolean hasChildren() {
        return lastChild != null;
    }

    public int getChildCount() {
        int count = 0;
        for (MBaseNode c = getFirstChild(); c != null; c = c == lastChild ? null : c.follower) {
            count++;
        }
        return count;
    }

    /**
     * @return the i-th child, counted from 0
     */
    public MBaseNode getChild(int i) {
        MBaseNode c = getFirstChild();
        // No bound is checked: an index equal to the child count wraps round the ring to the first
        // child.
        for (int k = 0; k < i; k++) {
            c = c.follower;
        }
        return c;
    }

    /**
     * @return the number of edges from the root
     */
    public int getDepth() {
        return parent == null ? 0 : parent.getDepth() + 1;
    }

    public int getID() {
        return id;
    }

    public void setID(int id) {
        this.id = id;
    }

    public void setProperty(String key, String value) {
        setPropertyObject(key, value);
    }

    /**
     * @return the property as text, or null
     */
    public String getProperty(String key) {
        Object o = properties.get(key);
        // Any stored object is returned through toString.
        return o == null ? null : o.toString();
    }

    /**
     * @param value the value, null removes the property
     */
    public void setPropertyObject(String key, Object value) {
        if (value == null) {
            properties.remove(key);
        } else {
            properties.put(key, value);
        }
    }

    public Object getPropertyObject(String key) {
        return properties.get(key);
    }

    /**
     * Turns the property values into text, except binary data such as the fingerprint bytes.
     */
    public void convertPropertiesToStringProperties() {
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            // Values are replaced in place through the entry; byte arrays are kept as they are.
            if (!(e.getValue() instanceof byte[])) {
                e.setValue(e.getValue().toString());
            }
        }
    }

    /**
     * @return the molecule of the node; a plain node has none
     */
    public Molecule getMolecule() {
        return null;
    }

    /**
     * @return what the node holds; a plain node holds nothing
     */
    public Object getContent() {
        return null;
    }

    /**
     * @return a copy of the molecule carrying the node's properties
     */
    public Molecule getMoleculeWithProperty() {
        // The molecule is cloned, so setting properties never changes the node's own molecule.
        Molecule m = getMolecule() == null ? new Molecule() : getMolecule().clone();
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            m.setPropertyObject(e.getKey(), e.getValue());
        }
        return m;
    }

    /**
     * @return a node of the same class, content and properties, without links
     */
    public MBaseNode copy() {
        // Only the class, content, properties and id are carried over; links, flags and colour
        // start fresh. A class newNode doesn't list comes back as a plain MBaseNode.
        MBaseNode c = newNode(getClass().getSimpleName(), graph);
        c.setContent(getContent());
        c.properties.putAll(properties);
        c.id = id;
        return c;
    }

    /**
     * Sets what the node holds, as getContent returns it.
     */
    void setContent(Object content) {
    }

    private static MBaseNode newNode(String kind, MGraph graph) {
        switch (kind) {
            case "SimpleMoleculeNode":
                // Content nodes start empty; copy fills them through setContent and loadNode
                // through loadContent.
                return new SimpleMoleculeNode((beldetia.struc.StaticMolecule) null);
            case "MMoleculeNode":
                return new MMoleculeNode(null);
            case "MMultiMoleculeNode":
                return new MMultiMoleculeNode((Molecule) null);
            default:
                return new MBaseNode(graph);
        }
    }

    public String whoamI() {
        return getClass().getSimpleName() + " ID: " + id + " depth: " + getDepth();
    }

    @Override
    public String toString() {
        return whoamI();
    }

    /**
     * Drops the content and properties, before the node is deleted.
     */
    public void onRemove() {
        setContent(null);
        properties.clear();
    }

    public boolean isMarked() {
        return marked;
    }

    /**
     * Marks the node and puts it on the graph's marked list.
     */
    public void mark() {
        // The flag guard keeps a node from entering the graph's marked list twice.
        if (!marked) {
            marked = true;
            graph.attachToMarkedList(this);
        }
    }

    /**
     * Unmarks the node and takes it off the graph's marked list.
     */
    public void unmark() {
        if (marked) {
            marked = false;
            graph.unattachFromMarkedList(this);
        }
    }

    /**
     * Unmarks the node and leaves the graph's marked list to the caller.
     */
    public void unmarkNoRemove() {
        // The node stays on the graph's marked list until the caller removes it.
        marked = false;
    }

    /**
     * Marks the nodes at that depth of the graph below this node.
     */
    public void markLevelUnder(int level) {
        // level is an absolute depth, so this node's depth is subtracted: at depth 2, level 5
        // means 3 levels down. A level equal to this depth marks only this node, and a shallower
        // one marks nothing.
        for (MBaseNode c : new MLevelEnumeration(graph, this, level - getDepth()).nodes) {
            c.mark();
        }
    }

    /**
     * Unmarks the nodes at that depth of the graph below this node.
     */
    public void unmarkLevelUnder(int level) {
        for (MBaseNode c : new MLevelEnumeration(graph, this, level - getDepth()).nodes) {
            c.unmark();
        }
    }

    /**
     * Hides each node below this one whose branch holds no marked node.
     *
     * @return whether this node's branch holds a marked node
     */
    public boolean hideUnmarkedNodesUnder() {
        // Children are decided before their parent. A branch with a marked node stays as it is;
        // nothing is ever shown again here.
        boolean any = marked;
        for (MBaseNode c = getFirstChild(); c != null; c = c == lastChild ? null : c.follower) {
            if (!c.hideUnmarkedNodesUnder()) {
                c.hide();
            } else {
                any = true;
            }
        }
        return any;
    }

    public void hide() {
        hidden = true;
    }

    public void show() {
        hidden = false;
    }

    public boolean isHidden() {
        return hidden;
    }

    /**
     * @return the first child not hidden, or null
     */
    public MBaseNode getFirstVisibleChild() {
        for (MBaseNode c = getFirstChild(); c != null; c = c == lastChild ? null : c.follower) {
            if (!c.hidden) {
                return c;
            }
        }
        return null;
    }

    /**
     * @return the next sibling not hidden, in the ring of siblings
     */
    public MBaseNode getVisibleFollower() {
        MBaseNode c = follower;
        // The walk stops on returning to this node, so when every other sibling is hidden the node
        // returns itself.
        while (c.hidden && c != this) {
            c = c.follower;
        }
        return c;
    }

    public boolean hasVisibleChildren() {
        return getFirstVisibleChild() != null;
    }

    /**
     * @return the number of children not hidden
     */
    public int visibleChildCount() {
        return visibleChildCount(1);
    }

    /**
     * @return the number of nodes that many levels below, visible with all their ancestors up to
     * this node
     */
    public int visibleChildCount(int level) {
        if (level == 0) {
            // At level 0 the node counts itself. A hidden child cuts off its whole branch from the
            // count.
            return hidden ? 0 : 1;
        }
        int count = 0;
        for (MBaseNode c = getFirstChild(); c != null; c = c == lastChild ? null : c.follower) {
            count += c.hidden ? 0 : c.visibleChildCount(level - 1);
        }
        return count;
    }

    /**
     * @return the number of nodes that many levels below
     */
    public int numberOfChildren(int level) {
        return new MLevelEnumeration(graph, this, level).nodes.size();
    }

    /**
     * @return the number of childless nodes of this branch, 1 for a childless node
     */
    public int getLeafNodeCount() {
        if (!hasChildren()) {
            // A childless node counts as a leaf of its own branch.
            return 1;
        }
        int count = 0;
        for (MBaseNode c = getFirstChild(); c != null; c = c == lastChild ? null : c.follower) {
            count += c.getLeafNodeCount();
        }
        return count;
    }

    /**
     * @return the number of new clusters, nodes of more than one child rather than a copy of a
     * node below, at that depth of the graph in this branch
     */
    public int getNewNodeChildrenCount(int level) {
        int count = 0;
        for (MBaseNode c : new MLevelEnumeration(graph, this, level - getDepth()).nodes) {
            // Only nodes with two or more children count; a single child makes the node a copy of
            // the one below.
            count += c.getChildCount() > 1 ? 1 : 0;
        }
        return count;
    }

    /**
     * Sets the colour, 1 to 15.
     */
    public void setColor(int color) {
        this.color = color;
    }

    /**
     * Adds the bits of a colour, 1 to 15.
     */
    public void addColor(int color) {
        // Colours combine bitwise: adding 2 to colour 1 gives 3.
        this.color |= color;
    }

    public void clearColor() {
        color = 0;
    }

    public int getColor() {
        return color;
    }

    /**
     * Writes the node and its branch; a shared molecule goes into multiNodes the first time.
     */
    public void saveNode(ObjectOutputStream out, Vector multiNodes, int level) throws IOException {
        out.writeInt(id);
        out.writeBoolean(hidden);
        out.writeBoolean(marked);
        out.writeInt(color);
        out.writeInt(properties.size());
        for (Map.Entry<String, Object> e : properties.entrySet()) {
            out.writeObject(e.getKey());
            // A value that is not Serializable is written as its text, so it reads back as a
            // String.
            out.writeObject(e.getValue() instanceof Serializable ? e.getValue() : e.getValue().toString());
        }
        saveContent(out, multiNodes);
        out.writeInt(getChildCount());
        for (MBaseNode c = getFirstChild(); c != null; c = c == lastChild ? null : c.follower) {
            // The class name precedes each child so loadNode can rebuild the same node type.
            out.writeObject(c.getClass().getSimpleName());
            c.saveNode(out, multiNodes, level + 1);
        }
    }

    /**
     * Reads what saveNode wrote into this node, which must be in its graph already.
     */
    public void loadNode(ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
        id = in.readInt();
        hidden = in.readBoolean();
        if (in.readBoolean()) {
            // mark rather than the bare flag, so the graph's marked list is rebuilt; this is why
            // the node must already belong to its graph.
            mark();
        }
        color = in.readInt();
        for (int i = in.readInt(); i > 0; i--) {
            properties.put((String) in.readObject(), in.readObject());
        }
        loadContent(in, multiNodes);
        for (int i = in.readInt(); i > 0; i--) {
            MBaseNode c = newNode((String) in.readObject(), graph);
            // The child is linked first so it has its graph before its own marked flag is read.
            addChild(c);
            c.loadNode(in, multiNodes);
        }
    }

    /**
     * A plain node writes nothing here, so its properties are followed directly by its child
     * count.
     */
    void saveContent(ObjectOutputStream out, Vector multiNodes) throws IOException {
    }

    void loadContent(ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
    }
}
