package beldetia.clustering.libmcs;

import beldetia.formats.MolExporter;
import beldetia.marvin.modelling.util.ArrayUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dendrogram representation of a hierarchical clustering result.
 * Graph is represented in a tree like structure of MBaseNode-s.
 */
public class MGraph {
    static final Log log = LogFactory.getLog(MGraph.class);
    /**
     * Property keys set on the nodes
     */
    public static final String ID = "ID";
    public static final String PARENT_ID = "ParentID";
    public static final String CLUSTER_ID = "ClusterID";
    public static final String ELEMENT_COUNT = "ElementCount";
    public static final String CLUSTER_MEMBER = "Cluster.Member";
    public static final String RECOVERY_ID = "RecoveryID";
    public static final String HIERARCHY_ID = "HierarchyID";

    /**
     * Constans for representing data types
     */
    public static final int FLOAT_TYPE = 0;
    public static final int DOUBLE_TYPE = 1;
    public static final int INT_TYPE = 2;
    public static final int OTHER_TYPE = 3;

    /**
     * Types 0 to 2, FLOAT_TYPE, DOUBLE_TYPE and INT_TYPE, are range types, and OTHER_TYPE is not.
     */
    private static final int RANGE_TYPE_UPPER_BORDER = 2;

    /**
     * Root node of the tree structure and an internal variable used to store every marked MBaseNode
     */
    private MBaseNode root = null;
    private final Vector markedList;
    private int position = 0;
    /**
     * nextClusterID holds the next free ID number to add a new cluster to its parent.
     * For example the first created cluster can has the ID 1.
     */
    private int nextClusterID = 1;
    private int recoveryID;
    private int memberID;
    private boolean[] markedInIntervals = null;
    // Values and keys of properties can be stored here.
    private String[] propertyKeys = null;
    private int[] propertyTypes = null;
    /**
     * fingerprint settings
     **/
    private int fingerprintLength;
    private int fingerprintPath;
    private int fingerprintBits;

    /**
     * Standard constructor creates an empty graph instance. RootNode will also be constructed but no further any other MBaseNode-s.
     * For example: MGraph g1=new MGraph();
     */

    public MGraph() {
        this(LibraryMcs.DEFAULT_FINGERPRINT_LENGTH, LibraryMcs.DEFAULT_FINGERPRINT_PATH, LibraryMcs.DEFAULT_FINGERPRINT_BITS);
    }

    /**
     * Constructor for specific fingerprint properties.
     *
     * @param fpLength   Length of the fingerprint vector.
     * @param path       Length of the path to generate fingerprint
     * @param fpBitscols Fingerprint bits per column.
     */
    MGraph(int fpLength, int path, int fpBitscols) {
        this(fpLength, path, fpBitscols, null, null);
    }

    /**
     * Standard constructor creates an empty graph instance. RootNode will also be constructed but no further any other MBaseNode-s.
     * For example: <br><tt>MGraph g1=new MGraph();</tt>
     */

    public MGraph(String[] keys, int[] types) {
        this(LibraryMcs.DEFAULT_FINGERPRINT_LENGTH, LibraryMcs.DEFAULT_FINGERPRINT_PATH, LibraryMcs.DEFAULT_FINGERPRINT_BITS, keys, types);

    }

    /**
     * Constructor for specific fingerprint properties.
     *
     * @param fpLength   Length of the fingerprint vector.
     * @param path       Length of the path to generate fingerprint
     * @param fpBitscols Fingerprint bits per column.
     */

    MGraph(int fpLength, int path, int fpBitscols, String[] propertyKeys, int[] propertyTypes) {
        fingerprintLength = fpLength;
        fingerprintPath = path;
        fingerprintBits = fpBitscols;
        if (log.isTraceEnabled())
            log.trace("Construct; propTypes: " + ArrayUtils.sel(propertyTypes));
        root = new MBaseNode(this);
        // The list starts with room for 500 nodes and grows by 500 at a time.
        markedList = new Vector(500, 500);
        // The arrays are stored as given and not copied.
        this.setProperties(propertyKeys, propertyTypes);
    }

    int getFingerprintBits() {
        return fingerprintBits;
    }

    int getFingerprintPath() {
        return fingerprintPath;
    }

    int getFingerprintLength() {
        return fingerprintLength;
    }

    /**
     * do some actions before deleting the resource
     */
    public void onRemove() {
        // After this the graph has no root until dropOldRoot or loadGraph creates one, and tree
        // methods cannot be used until then.
        root = null;    //set this to null, delete the resource all at once
        markedList.clear();
    }

    /**
     * Adds a new cluster under the root with the next free cluster ID.
     *
     * @param obj MBaseNode to be added
     */
    public void addCluster(MBaseNode obj) {
        addCluster(root, obj);
    }

    /**
     * Adds a new cluster under the root with the given ID.
     *
     * @param obj MBaseNode to be added
     * @param id  ID of the new cluster
     */
    public void addCluster(MBaseNode obj, int id) {
        addCluster(root, obj, id);
    }

    /**
     * Adds a new cluster under <b>parent</b> with the next free cluster ID,
     * then increments nextClusterID.
     *
     * @param parent parent MBaseNode<br>
     *               <b>obj</b> MBaseNode to be added
     */
    public void addCluster(MBaseNode parent, MBaseNode obj) {
        // The current nextClusterID is used and only then incremented, so the first call gives ID
        // 1 and the next gives ID 2. Calls with an explicit ID leave the counter alone.
        addCluster(parent, obj, nextClusterID);
        nextClusterID++;
    }

    /**
     * Adds <b>obj</b> as a child of <b>parent</b> and sets its ID.
     *
     * @param parent parent MBaseNode<br>
     *               <b>obj</b> MBaseNode to be added
     */
    public void addCluster(MBaseNode parent, MBaseNode obj, int id) {
        parent.addChild(obj);
        obj.setID(id);
    }

    /**
     * Inserts MBaseNode <b>obj</b> into the treelike structure under root.
     *
     * @param obj MBaseNode to be added
     */
    public void addNode(MBaseNode obj) {
        addNode(root, obj);
    }

    /**
     * Inserts MBaseNode <b>obj</b> into the treelike structure under MBaseNode <b>parent</b>.
     *
     * @param parent parent MBaseNode
     * @param obj    MBaseNode to be added as a child
     */
    public void addNode(MBaseNode parent, MBaseNode obj) {
        parent.addChild(obj);
    }

    /**
     * Replaces the root with a new empty one, dropping the old tree.
     */
    public void dropOldRoot() {
        root = new MBaseNode(this);
    }

    /**
     * Clearing entire the treelike structure (Recursive!)
     */
    public void clear() {
        if (log.isTraceEnabled())
            log.trace("clear()");

        // onRemove is called on every node, the old root included, before a fresh root replaces
        // it.
        if (root.getFirstChild() != null) {
            clearNodeData();
        }
        root = new MBaseNode(this);
    }

    /**
     * Clearing data stored in molecules kept by the treelike structure
     */
    private void clearNodeData() {
        if (!root.hasChildren()) return;

        ArrayList nodes = new ArrayList();
        putNodesToList(root, nodes);
        for (int i = 0; i < nodes.size(); i++) {
            ((MBaseNode) nodes.get(i)).onRemove();
        }
    }

    private void putNodesToList(MBaseNode node, ArrayList nodes) {
        // Nodes are listed depth-first, parent before children, starting at the node given.
        nodes.add(node);
        if (!node.hasChildren()) return;

        MBaseNode cnode = node.getFirstChild();

        putNodesToList(cnode, nodes);

        MBaseNode tmp = cnode.getFollower();
        // Siblings form a ring through getFollower, so the walk ends on returning to the first
        // child.
        while (tmp != cnode) {
            putNodesToList(tmp, nodes);
            tmp = tmp.getFollower();
        }
    }

    public int getDepth() {
        int depth = 0;
        MBaseNode tmp = root;
        // Only first children are followed, so depth assumes every branch reaches the same level.
        // A root without children has depth 0.
        while (tmp.getFirstChild() != null) {
            depth++;
            tmp = tmp.getFirstChild();
        }
        return depth;
    }

    public void markNode(MBaseNode nod) {
        nod.mark();
    }

    public void attachToMarkedList(MBaseNode nod) {
        markedList.add(nod);
    }

    public void unmarkNode(MBaseNode nod) {
        nod.unmark();
    }

    public void unattachFromMarkedList(MBaseNode nod) {
        markedList.remove(nod);
    }

    public void unmarkAllNodes() {
        int size = markedList.size();
        // unmarkNoRemove leaves the list untouched during the loop, and the list is emptied in one
        // step afterwards.
        for (int i = size - 1; i >= 0; i--) {
            ((MBaseNode) markedList.elementAt(i)).unmarkNoRemove();
        }
        markedList.removeAllElements();
    }

    public void setMarkedColor(int color) {
        int size = markedList.size();
        for (int i = 0; i < size; i++) {
            ((MBaseNode) markedList.elementAt(i)).setColor(color);
        }
    }

    public void clearMarkedColor() {
        int size = markedList.size();
        for (int i = 0; i < size; i++) {
            ((MBaseNode) markedList.elementAt(i)).clearColor();
        }
    }

    private void clearAllColorUnder(MBaseNode nod) {
        MBaseNode firstChld = nod.getFirstChild();
        if (firstChld == null) {
            return;
        } else {
            firstChld.clearColor();
            clearAllColorUnder(firstChld);
            MBaseNode tmp = firstChld.getFollower();
            while (tmp != firstChld) {
                tmp.clearColor();
                clearAllColorUnder(tmp);
                tmp = tmp.getFollower();
            }
        }
    }

    public void clearAllColor() {
        clearAllColorUnder(root);
    }

    /**
     * Practically returns with markedList.firstElement.
     */
    public MBaseNode firstMarked() {
        // The cursor is shared by every caller, so only one walk over the marked list can run at a
        // time.
        position = 0;
        return markedList.isEmpty() ? null : (MBaseNode) markedList.firstElement();
    }

    public boolean hasNextMarked() {
        // This tells whether an element exists after the current one, not whether the current one
        // exists.
        return (position + 1) < markedList.size();
    }

    /**
     * If it returns with null all of the items on the markedList are processed,
     * so you can call firstMarked() again. Practically returns with next
     * element of the markedList.
     */
    public MBaseNode nextMarked() {
        if (hasNextMarked()) {
            position++;
            return (MBaseNode) markedList.elementAt(position);
        } else {
            return null;
        }
    }

    public int getTopLevelClusterCount() {
        return root.getChildCount();
    }

    public MBaseNode getTopLevelCluster(int index) {
        return root.getChild(index);
    }

    /**
     * Returns the top level cluster (a direct child of the root) the given node belongs to.
     */
    public MBaseNode getTopLevelCluster(MBaseNode node) {
        MBaseNode tlc = node;
        // The node must lie below the root. Passing the root itself walks past the top of the
        // tree.
        while (tlc.getParent() != root)
            tlc = tlc.getParent();
        return tlc;
    }

    public MBaseNode getUppermostSelectedCluster(MBaseNode nod) {
        MBaseNode tlc = nod;
        MBaseNode tmp = nod;
        // The highest marked ancestor below the root is returned. When no ancestor is marked, the
        // node itself is returned.
        while (tmp.getParent() != root) {
            tmp = tmp.getParent();
            if (tmp.isMarked()) tlc = tmp;
        }
        return tlc;
    }

    public MBaseNode getFirstNotHiddenTopLevelCluster() {
        return root.getFirstVisibleChild();
    }

    public void writeOutMarkedNodes() {
        MBaseNode m;
        m = firstMarked();
        while (m != null) {
            System.out.println(" " + m.whoamI());
            m = nextMarked();
        }
    }

    /**
     * The function hides all marked node or marked branches whether finds
     * at least one marked node.
     */

    public void hideMarkedNodes() {
        // The check keeps firstMarked from returning null before hide is called.
        if (getMarkedNodeCount() < 1) {
            return;
        }
        MBaseNode tmp;

        tmp = firstMarked();
        tmp.hide();
        while (hasNextMarked()) {
            tmp = nextMarked();
            tmp.hide();
        }
    }

    /**
     * The function hides all marked node or marked branches whether finds
     * at least one marked node at the end it unmarks all marked nodes.
     */

    public void hideMarkedNodesAndUnmark() {
        this.hideMarkedNodes();
        this.unmarkAllNodes();
    }

    /**
     * Hides the nodes that are not marked.
     */

    public void hideUnmarkedNodes() {
        root.hideUnmarkedNodesUnder();
    }

    /**
     * A node is a singleton when every node of its branch has at most one child.
     */
    private boolean isSingleton(MBaseNode nod) {
        // A branch such as A, B, C, each holding one child, is a singleton. A branch where any
        // node has two or more children is not.
        final MBaseNode chld = nod.getFirstChild();
        if (chld == null) {
            return true;
        } else {
            if (chld != chld.getFollower()) {
                return false;
            } else {
                return isSingleton(chld);
            }
        }

    }

    /**
     * Shows or hides the branches of the singleton top level clusters.
     */

    private void setSingletonsVisible(boolean b) {
        MBaseNode firstChild = root.getFirstChild();
        if (firstChild != null) {
            if (isSingleton(firstChild)) showAllUnder(firstChild, b);
            MBaseNode tmp = firstChild.getFollower();
            while (tmp != firstChild) {
                if (isSingleton(tmp)) showAllUnder(tmp, b);
                tmp = tmp.getFollower();
            }
        } else {
            return;
        }
    }

    public void hideSingletons() {
        setSingletonsVisible(false);
    }

    public void showSingletons() {
        setSingletonsVisible(true);
    }

    /**
     * This function will be count the number of singeltons
     * among the top level clusters.
     */

    public int getSingletonCount() {
        MBaseNode firstChild;
        int scount = 0;
        MBaseNode tmp;

        firstChild = root.getFirstChild();
        if (firstChild != null) {
            if (isSingleton(firstChild)) scount++;
            tmp = firstChild.getFollower();
            while (tmp != firstChild) {
                if (isSingleton(tmp)) scount++;
                tmp = tmp.getFollower();
            }
        }
        return scount;
    }

    /**
     * This function will be work recursively.
     */

    private void showAllUnder(MBaseNode nod, boolean show) {
        if (show) nod.show();
        else nod.hide();
        MBaseNode firstChild;
        firstChild = nod.getFirstChild();
        if (firstChild == null) {
            return;
        } else {
            showAllUnder(firstChild, show);
            MBaseNode tmp = firstChild.getFollower();
            while (tmp != firstChild) {
                showAllUnder(tmp, show);
                tmp = tmp.getFollower();
            }
        }
    }

    /**
     * This function will be work recursively.
     */

    public void showAll() {
        showAllUnder(root, true);
    }

    public void hideAll() {
        showAllUnder(root, false);
    }

    /**
     * This function will be hide and show the singeltons at the end.
     * It essentially call the functions of above.
     */

    public void showSingletonsOnly() {
        // Everything is hidden first and then the singletons are shown, so reversing the two steps
        // would hide them again.
        this.hideAll();
        this.showSingletons();
    }

    /**
     * Mark all nodes where depth == level
     */
    public void markLevel(int level) {
        // Levels below 1 are ignored, so the root is never marked this way.
        if (level > 0)
            root.markLevelUnder(level);
    }

    /**
     * Unmark all nodes where depth == level
     */
    public void unmarkLevel(int level) {
        if (level > 0)
            root.unmarkLevelUnder(level);
    }

    private void writeAllColorUnder(MBaseNode nod) {
        MBaseNode firstChld = nod.getFirstChild();
        if (firstChld == null) {
            return;
        } else {
            if (!firstChld.isHidden()) System.out.println(firstChld.whoamI() + " color:" + firstChld.getColor());
            writeAllColorUnder(firstChld);
            MBaseNode tmp = firstChld.getFollower();
            while (tmp != firstChld) {
                if (!tmp.isHidden()) System.out.println(tmp.whoamI() + " color:" + tmp.getColor());
                writeAllColorUnder(tmp);
                tmp = tmp.getFollower();
            }
        }
    }

    public void writeAllColor() {
        writeAllColorUnder(root);
    }

    /**
     * Only childless nodes are tested, and a node is accepted only when it meets every criterion.
     * For range types propertyValues[i] is a two-element array {low, high} of the matching
     * primitive type, with both ends inclusive. For OTHER_TYPE it is a String array of accepted
     * values.
     */
    private void searchNodesUnder(MBaseNode nod, String[] propertyKeys, int[] intervalType, Object[] propertyValues, boolean mark, int color) {
        MBaseNode firstChild = nod.getFirstChild();
        if (firstChild == null) {
            for (int i = 0; i < intervalType.length; i++) {
                switch (intervalType[i]) {
                    case FLOAT_TYPE:
                        try {
                            final float value = Float.parseFloat(nod.getProperty(propertyKeys[i]));
                            if ((value < ((float[]) propertyValues[i])[0])
                                    || (value > ((float[]) propertyValues[i])[1]))
                                return;
                        } catch (Exception e) {
                            // A missing or unparsable property, or a criterion array of the wrong
                            // type, excludes the node.
                            return;
                        }
                        break;
                    case DOUBLE_TYPE:
                        try {
                            final double value = Double.parseDouble(nod.getProperty(propertyKeys[i]));
                            if ((value < ((double[]) propertyValues[i])[0])
                                    || (value > ((double[]) propertyValues[i])[1]))
                                return;
                        } catch (Exception e) {
                            return;
                        }
                        break;
                    case INT_TYPE:
                        try {
                            final int value = intValueOf(nod.getProperty(propertyKeys[i]));
                            if ((value < ((int[]) propertyValues[i])[0])
                                    || (value > ((int[]) propertyValues[i])[1]))
                                return;
                        } catch (Exception e) {
                            return;
                        }
                        break;
                    case OTHER_TYPE:
                        try {
                            int numOfPossibilities = ((String[]) propertyValues[i]).length;
                            String value = String.valueOf(nod.getProperty(propertyKeys[i]));
                            boolean found = false;
                            for (int j = 0; j < numOfPossibilities; j++)
                                found = (found || value.equals(((String[]) propertyValues[i])[j]));

                            if (!found) return;

                        } catch (Exception e) {
                            return;
                        }
                        break;
                    // A type code outside 0..3 excludes every node.
                    default:
                        return;
                }
            }
            if (mark)
                markNode(nod);
            else
                nod.addColor(color);

            return;
        } else {
            MBaseNode tmp = firstChild;
            searchNodesUnder(firstChild, propertyKeys, intervalType, propertyValues, mark, color);
            while ((tmp = tmp.getFollower()) != firstChild) {
                searchNodesUnder(tmp, propertyKeys, intervalType, propertyValues, mark, color);
            }
        }

    }


    private void searchNodesUnder(MBaseNode nod, String[] propertyKeys, Object[] propertyValues, boolean mark, int color) {
        // A node that belongs to another graph is ignored without any error.
        if (nod.getGraph() != this) return;
        // Each search key takes its type from the graph's registered keys. A key that is not
        // registered keeps 0, which is FLOAT_TYPE, and for duplicated registered keys the last
        // match wins. The registered keys must not be null.
        int[] intervalType = new int[propertyKeys.length];
        for (int i = 0; i < propertyKeys.length; i++) {
            for (int j = 0; j < this.propertyKeys.length; j++) {
                if (this.propertyKeys[j].equals(propertyKeys[i]))
                    intervalType[i] = propertyTypes[j];
            }
        }
        searchNodesUnder(nod, propertyKeys, intervalType, propertyValues, mark, color);
    }


    public void searchAndMarkNodesUnder(MBaseNode nod, String[] propertyKeys, Object[] propertyValues) {
        searchNodesUnder(nod, propertyKeys, propertyValues, true, 0);
    }


    public void searchAndColorNodesUnder(MBaseNode nod, String[] propertyKeys, Object[] propertyValues, int color) throws IllegalArgumentException {
        // Only colors 1 to 15 are accepted.
        if (color < 1 || color > 15)
            throw new IllegalArgumentException("Argument color must be between 1 and 15.");
        else
            searchNodesUnder(nod, propertyKeys, propertyValues, false, color);

    }


    public void searchAndMarkNodes(String[] propertyKeys, Object[] propertyValues) {
        searchAndMarkNodesUnder(root, propertyKeys, propertyValues);
    }


    public void searchAndColorNodes(String[] propertyKeys, Object[] propertyValues, int color) throws IllegalArgumentException {
        searchAndColorNodesUnder(root, propertyKeys, propertyValues, color);
    }

    /**
     * Filers the tree base on the the count of the not previously visible
     * node on the last but no leaf level.
     *
     * @param mark  define marking mode
     * @param min   lover limit for new node count
     * @param max   upper limit for new node count
     * @param color color value to be used when mark is not set
     */
    public void searchNewNodes(boolean mark, int min, int max, int color) {
        int newnodes;
        MBaseNode first = root.getFirstChild();
        MBaseNode next;
        next = root.getFirstChild();

        // The root must have at least one child. The count is taken one level above the deepest
        // one, and both bounds are inclusive.
        newnodes = next.getNewNodeChildrenCount(getDepth() - 1);
        if (newnodes >= min && newnodes <= max) {
            if (mark) next.mark();
            else next.addColor(color);
        }

        while ((next = next.getFollower()) != first) {
            newnodes = next.getNewNodeChildrenCount(getDepth() - 1);
            if (newnodes >= min && newnodes <= max) {
                if (mark) next.mark();
                else next.addColor(color);
            }
        }
    }

    /**
     * Converts a number of the String class to an integer without data loss.
     *
     * @param s String representing a number.
     * @see Integer
     * @see String
     * @see Double
     * @see Math
     */
    public static int intValueOf(String s)
            throws NumberFormatException {
        // A blank string counts as 0 instead of failing. A null string throws from trim.
        if (s.trim().isEmpty())
            return 0;
        Double d = Double.valueOf(s);
        // The text must hold a whole number within 1e-8. "3.0" and "1e3" are accepted, while "3.5"
        // throws. Values beyond the int range are clamped by intValue to Integer.MIN_VALUE or
        // Integer.MAX_VALUE.
        if (Math.abs(Math.rint(d.doubleValue()) - d.doubleValue()) > LibraryMcsImport.INTPROPTOLERANCE) {
            throw new NumberFormatException("For input string: " + s);
        } else {
            return d.intValue();
        }
    }

    /**
     * Statistics are computed over the deepest-level nodes in the branch of nod. The stat is
     * "min", "max" or "average". Any other stat leaves the value at 0.
     */
    private Object getPropertySpecificValue(String k, MBaseNode nod, String stat)
            throws IllegalArgumentException {
        if (nod.getGraph() != this || !nod.hasVisibleChildren())
            throw new IllegalArgumentException("Invalid node.");
        int i = 0;
        while (i < propertyKeys.length && !propertyKeys[i].equals(k)) i++;
        if (i < propertyKeys.length) {
            switch (propertyTypes[i]) {
                case FLOAT_TYPE: {
                    float value = 0;
                    MLevelEnumeration e;
                    MBaseNode n;
                    int countNodes = 0;
                    // The depth difference selects the graph's deepest level within nod's branch.
                    e = new MLevelEnumeration(nod.getGraph(), nod, nod.getGraph().getDepth() - nod.getDepth());
                    if (!e.hasMoreElements())
                        throw new IllegalArgumentException("Invalid node.");
                    if (stat.equals("min"))
                        value = Float.POSITIVE_INFINITY;
                    else if (stat.equals("max"))
                        value = Float.NEGATIVE_INFINITY;
                    while (e.hasMoreElements()) {
                        n = e.nextNode();
                        if (stat.equals("min")) {
                            value = Math.min(value, Float.parseFloat(n.getProperty(k)));
                        } else if (stat.equals("max")) {
                            value = Math.max(value, Float.parseFloat(n.getProperty(k)));
                        } else if (stat.equals("average")) {
                            value += ((Double.valueOf(n.getProperty(k))).floatValue());
                            countNodes++;
                        }
                    }
                    // An infinite result means min or max never replaced its starting value.
                    if (Float.isInfinite(value))
                        throw new IllegalArgumentException("No nodes with property:" + k);
                    try {
                        if (stat.equals("average"))
                            return Float.valueOf(value / (countNodes));
                        else
                            return Float.valueOf(value);
                    } catch (ArithmeticException exc) {
                        throw new IllegalArgumentException("No nodes with property:" + k);
                    }
                }
                case DOUBLE_TYPE: {
                    double value = 0;
                    int countNodes = 0;
                    MLevelEnumeration e;
                    e = new MLevelEnumeration(nod.getGraph(), nod, nod.getGraph().getDepth() - nod.getDepth());
                    if (!e.hasMoreElements())
                        throw new IllegalArgumentException("No nodes found.");
                    if (stat.equals("min"))
                        value = Double.POSITIVE_INFINITY;
                    else if (stat.equals("max"))
                        value = Double.NEGATIVE_INFINITY;
                    while (e.hasMoreElements()) {
                        MBaseNode n = e.nextNode();
                        // Only this branch skips nodes that lack the property. In the float and
                        // int branches such a node makes the parse throw.
                        if (n.getProperty(k) == null) continue;
                        if (stat.equals("min"))
                            value = Math.min(value, Double.parseDouble(n.getProperty(k)));
                        else if (stat.equals("max"))
                            value = Math.max(value, Double.parseDouble(n.getProperty(k)));
                        else if (stat.equals("average")) {
                            value += Double.parseDouble(n.getProperty(k));
                            countNodes++;
                        }
                    }
                    if (Double.isInfinite(value) || (stat.equals("average") && countNodes == 0))
                        throw new IllegalArgumentException("No nodes with property:" + k);
                    try {
                        if (stat.equals("average"))
                            return Double.valueOf(value / (countNodes));
                        else
                            return Double.valueOf(value);
                    } catch (ArithmeticException exc) {
                        throw new IllegalArgumentException("No nodes with property:" + k);
                    }
                }

                case INT_TYPE: {
                    int value = 0;
                    int countNodes = 0;
                    MLevelEnumeration e;
                    e = new MLevelEnumeration(nod.getGraph(), nod, nod.getGraph().getDepth() - nod.getDepth());
                    if (!e.hasMoreElements())
                        throw new IllegalArgumentException("Invalid node.");
                    if (stat.equals("min"))
                        value = Integer.MAX_VALUE;
                    else if (stat.equals("max"))
                        value = Integer.MIN_VALUE;
                    while (e.hasMoreElements()) {
                        int propValue = intValueOf((e.nextNode()).getProperty(k));
                        if (stat.equals("min"))
                            value = Math.min(value, propValue);
                        else if (stat.equals("max"))
                            value = Math.max(value, propValue);
                        else if (stat.equals("average")) {
                            value += propValue;
                            countNodes++;
                        }
                    }

                    // For min and max, a result still equal to the starting value is reported as
                    // having no nodes.
                    if ((value == Integer.MAX_VALUE) || (value == Integer.MIN_VALUE))
                        throw new IllegalArgumentException("No nodes with property:" + k);
                    try {
                        if (stat.equals("average"))
                            return 1.0f * value / (countNodes);
                        else
                            return value;
                    } catch (ArithmeticException exc) {
                        throw new IllegalArgumentException("No nodes with property:" + k);
                    }
                }
            }
        }

        throw new IllegalArgumentException("Invalid key");
    }

    /**
     * Returns the smallest property value that appears on any of the
     * lowest level nodes within the branch of current node.
     *
     * @param k   property key.
     * @param nod node.
     * @throws IllegalArgumentException when <i>nod</i> is not in this graph or has no visible children,
     *                                  or when no nodes contain node with the speciffied key.
     * @see #getPropertyMax
     */
    public Object getPropertyMin(String k, MBaseNode nod)
            throws IllegalArgumentException {
        return getPropertySpecificValue(k, nod, "min");
    }

    /**
     * @see #getPropertyMin(String,MBaseNode)
     */
    public Object getPropertyMin(String k)
            throws IllegalArgumentException {
        return getPropertyMin(k, root);
    }

    /**
     * Returns the greatest property value that appears on any of the
     * lowest level nodes within the branch of current node.
     *
     * @param k   property key.
     * @param nod node.
     * @throws IllegalArgumentException when <i>nod</i> is not in this graph or has no visible children,
     *                                  or when no nodes contain node with the speciffied key.
     * @see #getPropertyMin
     */
    public Object getPropertyMax(String k, MBaseNode nod)
            throws IllegalArgumentException {
        return getPropertySpecificValue(k, nod, "max");
    }

    /**
     * @see #getPropertyMax(String,MBaseNode)
     */
    public Object getPropertyMax(String k)
            throws IllegalArgumentException {
        return getPropertyMax(k, root);
    }

    /**
     * Returns the average of the property values that appear on any of the
     * lowest level nodes within the branch of current node.
     *
     * @param k   property key.
     * @param nod node.
     * @throws IllegalArgumentException when <i>nod</i> is not in this graph or has no visible children,
     *                                  or when no nodes contain node with the speciffied key.
     * @see #getPropertyMax
     */
    public Object getPropertyAverage(String k, MBaseNode nod)
            throws IllegalArgumentException {
        return getPropertySpecificValue(k, nod, "average");
    }

    /**
     * Returns the property value as specified for the key and node.
     *
     * @param k   property key.
     * @param nod node.
     * @throws IllegalArgumentException when <i>nod</i> is not in this graph
     *                                  or when the key is not a known range property.
     * @see #getPropertyMax
     */
    public Object getProperty(String k, MBaseNode nod)
            throws IllegalArgumentException {
        if (nod.getGraph() != this)
            throw new IllegalArgumentException("Invalid node.");
        int i = 0;
        while (i < propertyKeys.length && !propertyKeys[i].equals(k)) i++;
        if (i < propertyKeys.length) {
            if (nod.getProperty(k) == null) return null;

            // OTHER_TYPE keys fall through to the "Invalid key" exception, while a node without
            // the value yields null.
            switch (propertyTypes[i]) {
                case FLOAT_TYPE:   //Float
                    return Float.valueOf(nod.getProperty(k));
                case DOUBLE_TYPE:   //Double
                    return Double.valueOf(nod.getProperty(k));
                case INT_TYPE:   //Int
                    return Integer.valueOf(intValueOf(nod.getProperty(k)));
            }
        }

        throw new IllegalArgumentException("Invalid key");
    }

    /**
     * Returns the number of visible child nodes, within a specified range.
     * Returns null when <i>nod</i> is not in this graph, has no visible children,
     * the key is unknown or the range is empty.
     *
     * @param k                 property key.
     * @param nod               node.
     * @param numberOfIntervals the number of subsequent intervals from
     *                          minimum to maximum (subinterval length = difference between
     *                          maximum and minimum divided by numberOfIntervals)
     */
    public int[] getPropertyInIntervalCountsNextLevel(String k, MBaseNode nod, Object min, Object max, int numberOfIntervals) {
        // The result is cleared first, so after any early return isMarkedInIntervals reports null
        // and never holds an earlier query.
        markedInIntervals = null;
        if (numberOfIntervals < 1) return null;
        if (nod.getGraph() != this || !nod.hasVisibleChildren())
            return null;
        int i = 0;
        while (i < propertyKeys.length && !propertyKeys[i].equals(k)) i++;
        if (i < propertyKeys.length) {
            int[] retValue = new int[numberOfIntervals];
            markedInIntervals = new boolean[numberOfIntervals];
            for (int j = 0; j < retValue.length; j++) {
                retValue[j] = 0;
                markedInIntervals[j] = false;
            }

            switch (propertyTypes[i]) {
                case FLOAT_TYPE: {
                    float minimum = ((Float) min).floatValue();
                    float interval = (((Float) max).floatValue() - minimum) / numberOfIntervals;
                    // When max is not above min no band can be formed, so the method returns null
                    // and markedInIntervals stays null.
                    if (interval <= 0) {
                        markedInIntervals = null;
                        return null;
                    }

                    // The visible children form a ring, so the first child is handled before the
                    // loop and the loop stops when the ring returns to it.
                    MBaseNode first = nod.getFirstVisibleChild();
                    MBaseNode tmp = first;
                    try {
                        float v = Float.parseFloat(tmp.getProperty(k));
                        // The band width is (max - min) / numberOfIntervals. The last band is
                        // stretched by width / 100000 so that a value equal to max is counted.
                        // With min 0, max 10 and 5 bands the width is 2 and the last band is [8,
                        // 10.00002).
                        for (int j = 0; j < numberOfIntervals; j++)
                            if (v >= minimum + j * interval &&
                                    v < minimum + (j + 1) * interval + (j == (numberOfIntervals - 1) ? interval / (100000) : 0)) {
                                retValue[j]++;
                                if (first.isMarked())
                                    markedInIntervals[j] = true;
                            }
                    } catch (Exception ex) {
                    }
                    while ((tmp = tmp.getVisibleFollower()) != first)
                        try {
                            float v = Float.parseFloat(tmp.getProperty(k));
                            for (int j = 0; j < numberOfIntervals; j++) {
                                if (v >= minimum + j * interval &&
                                        v < minimum + (j + 1) * interval + (j == (numberOfIntervals - 1) ? interval / (100000) : 0)) {
                                    retValue[j]++;
                                    if (tmp.isMarked())
                                        markedInIntervals[j] = true;
                                }
                            }
                        } catch (Exception ex) {
                        }
                    return retValue;
                }
                case DOUBLE_TYPE: {
                    double minimum = ((Double) min).doubleValue();
                    double interval = (((Double) max).doubleValue() - minimum) / numberOfIntervals;
                    if (interval <= 0) {
                        markedInIntervals = null;
                        return null;
                    }

                    double v;
                    MBaseNode first = nod.getFirstVisibleChild();
                    MBaseNode tmp = first;
                    try {
                        v = Double.parseDouble(tmp.getProperty(k));
                        for (int j = 0; j < numberOfIntervals; j++)
                            if (v >= minimum + j * interval &&
                                    v < minimum + (j + 1) * interval + (j == (numberOfIntervals - 1) ? interval / (100000) : 0)) {
                                retValue[j]++;
                                if (first.isMarked())
                                    markedInIntervals[j] = true;
                            }
                    } catch (Exception ex) {
                    }
                    while ((tmp = tmp.getVisibleFollower()) != first)
                        try {
                            v = Double.parseDouble(tmp.getProperty(k));
                            for (int j = 0; j < numberOfIntervals; j++)
                                if (v >= (minimum + j * interval) && v < (minimum + (j + 1) * interval + (j == (numberOfIntervals - 1) ? interval / (100000) : 0))) {
                                    retValue[j]++;
                                    if (tmp.isMarked())
                                        markedInIntervals[j] = true;
                                }
                        } catch (Exception ex) {
                        }
                    return retValue;
                }

                case INT_TYPE: {

                    // The integer bounds are turned into floats so that bands can be fractional.
                    // For example, 0..5 in 2 bands gives a width of 2.5.
                    float minimum = 1.0f * ((Integer) min).intValue();
                    float interval = (1.0f * ((Integer) max).intValue() - minimum) / numberOfIntervals;

                    if (interval <= 0) {
                        markedInIntervals = null;
                        return null;
                    }

                    MBaseNode first = nod.getFirstVisibleChild();
                    MBaseNode tmp = first;
                    try {
                        final int v = intValueOf(tmp.getProperty(k));
                        for (int j = 0; j < numberOfIntervals; j++)
                            if (v >= minimum + j * interval &&
                                    v < minimum + (j + 1) * interval + (j == (numberOfIntervals - 1) ? interval / (100000) : 0)) {
                                retValue[j]++;
                                if (first.isMarked())
                                    markedInIntervals[j] = true;

                            }
                    } catch (Exception ex) {
                    }
                    while ((tmp = tmp.getVisibleFollower()) != first)
                        try {
                            final int v = intValueOf(tmp.getProperty(k));
                            for (int j = 0; j < numberOfIntervals; j++)
                                if (v >= minimum + j * interval &&
                                        v < minimum + (j + 1) * interval + (j == (numberOfIntervals - 1) ? interval / (100000) : 0)) {
                                    retValue[j]++;
                                    if (tmp.isMarked())
                                        markedInIntervals[j] = true;
                                }
                        } catch (Exception ex) {
                        }
                    return retValue;
                }
            }
        }
        return null;
    }

    /**
     * Returns the number of nodes, within a specified range.
     *
     * @param k                 property key.
     * @param nod               node.
     * @param numberOfIntervals number of intervals given by
     *                          (actual property value - min)/(range/numberOfIntervals).
     * @throws IllegalArgumentException when the range is empty and
     *                                  numberOfIntervals is not 1.
     */

    public int[] getPropertyInIntervalCountsNodeLevel(String k, MBaseNode nod, Object min, Object max, int numberOfIntervals)
            throws IllegalArgumentException {
        markedInIntervals = null;
        if (numberOfIntervals < 1) return null;
        if (nod.getGraph() != this) return null;
        boolean leaf = false;
        if (!nod.hasVisibleChildren()) leaf = true;
        int i = 0;
        while (i < propertyKeys.length && !propertyKeys[i].equals(k)) i++;
        if (i < propertyKeys.length) {
            int[] retValue = new int[numberOfIntervals];
            markedInIntervals = new boolean[numberOfIntervals];
            for (int j = 0; j < retValue.length; j++) {
                retValue[j] = 0;
                markedInIntervals[j] = false;
            }
            // The bounds may be any Number and are swapped when given in reverse order.
            double minimum = ((Number) min).doubleValue(), maximum = ((Number) max).doubleValue();
            if (minimum > maximum) {
                double tmp = maximum;
                maximum = minimum;
                minimum = tmp;
            }
            if ((maximum == minimum) && (numberOfIntervals != 1))
                throw new IllegalArgumentException("Zero interval length can not be divided into multiple bands");
            // A node without visible children is counted by itself. The leaf flag makes the loop
            // run exactly once on that node and is cleared on the first pass.
            MLevelEnumeration e = (leaf ? null : new MLevelEnumeration(nod.getGraph(), nod, nod.getGraph().getDepth() - nod.getDepth()));
            while (leaf || (e != null && e.hasMoreElements())) {
                MBaseNode n = (leaf ? nod : e.nextNode());
                leaf = false;
                try {
                    double v = Double.parseDouble(n.getProperty(k));
                    if (v < minimum || v > maximum)
                        throw new IllegalArgumentException("Property value " + v + " exceeds boundaries (" + minimum + ":" + maximum + ")");
                    int interv = 0;
                    // With a single band every value lands in band 0 and no division takes place.
                    // This is why a zero-width range is accepted when numberOfIntervals is 1.
                    if (numberOfIntervals > 1) {
                        // The value maps to a band by its share of the range. With 4 bands over
                        // 0..8, v = 5 gives floor(4 * 5 / 8) = 2, and v = 8 gives 4, which the
                        // next step moves down to band 3.
                        interv = (int) Math.floor(numberOfIntervals * (v - minimum) / (maximum - minimum));
                        if (interv == numberOfIntervals)   //this is required to handle v == max
                            interv--;
                    }
                    retValue[interv]++;
                    if (n.isMarked()) markedInIntervals[interv] = true;
                } catch (Exception ex) {
                    System.err.println("Node has no such property error: " + k);
                }
            }
            return retValue;
        } else
            System.err.println("Invalid property key: " + k);
        return null;
    }

    /**
     * Returns the distribution of the property values within a specified range,
     * each value smoothed with a Gaussian and the result normalized to a maximum of 1.
     *
     * @param k                 property key.
     * @param nod               node.
     * @param numberOfIntervals number of sampling points within the range.
     * @throws IllegalArgumentException when the range is empty and
     *                                  numberOfIntervals is not 1.
     */

    public double[] getPropertyInIntervalDistributionNodeLevel(String k, MBaseNode nod, double minimum, double maximum, int numberOfIntervals)
            throws IllegalArgumentException {
        markedInIntervals = null;
        if (numberOfIntervals < 1) return null;
        if (nod.getGraph() != this) return null;

        boolean leaf = false;
        if (!nod.hasVisibleChildren()) leaf = true;

        int i = 0;
        while (i < propertyKeys.length && !propertyKeys[i].equals(k)) i++;
        if (i < propertyKeys.length) {
            double[] retValue = new double[numberOfIntervals];

            if (minimum > maximum) {
                double tmp = maximum;
                maximum = minimum;
                minimum = tmp;
            }
            if ((maximum == minimum) && (numberOfIntervals != 1))
                throw new IllegalArgumentException("Zero interval length can not be divided into multiple bands");
            MLevelEnumeration e = (leaf ? null : new MLevelEnumeration(nod.getGraph(), nod, nod.getGraph().getDepth() - nod.getDepth()));
            double max = 0.0;
            while (leaf || (e != null && e.hasMoreElements())) {
                MBaseNode n = (leaf ? nod : e.nextNode());
                leaf = false;
                try {
                    final double v = Double.parseDouble(n.getProperty(k));
                    if (v < minimum || v > maximum)
                        throw new IllegalArgumentException("Property value " + v + " exceeds boundaries (" + minimum + ":" + maximum + ")");
                    double x, d;
                    int f = 0, t;
                    t = retValue.length;
                    // The loop reuses i, the key index, which is no longer needed once the key has
                    // been found.
                    for (i = f; i < t; i++) {
                        // The sampling points run from minimum up to, but not including, maximum.
                        // With 0..10 and 10 points they are 0, 1, ..., 9.
                        double iv = minimum + ((maximum - minimum) * i / retValue.length);
                        d = iv - v;
                        // The Gaussian width is one twentieth of the range. On 0..10, a value 0.5
                        // away from a sampling point adds exp(-1), about 0.37, and a value 1 away
                        // adds exp(-4), about 0.018.
                        x = 20 * d / (maximum - minimum);
                        retValue[i] += Math.exp(-x * x);
                        if (retValue[i] > max) max = retValue[i];
                    }

                } catch (Exception ex) {
                    System.err.println("Node has no such property error: " + k);
                }
            }
            // The array is rescaled once, after all nodes are added, so its largest entry is 1
            // whenever at least one value was added.
            if (max > 0) for (i = 0; i < retValue.length; i++) retValue[i] /= max;
            return retValue;
        } else
            System.err.println("Invalid property key: " + k);
        return null;
    }

    /**
     * Tells for each interval of the last interval count query whether it contains a marked node.
     *
     * @see #getPropertyInIntervalCountsNextLevel
     * @see #getPropertyInIntervalCountsNodeLevel
     */
    public boolean[] isMarkedInIntervals() {
        return markedInIntervals;
    }

    public int getMarkedNodeCount() {
        return markedList.size();
    }

    public int getNodeCount(int level) {
        return root.numberOfChildren(level);
    }

    public int numberOfNotHiddenNodes(int level) {
        return root.visibleChildCount(level);
    }

    private MBaseNode getClusterUnder(MBaseNode nod, int clusterID) {
        if (nod.getFirstChild() == null) {
            return null;
        } else {
            MBaseNode tmp,
                    firstChild = nod.getFirstChild();
            // The search is depth-first and returns the first node whose ID matches, or null when
            // none does.
            if (firstChild.getID() == clusterID) return firstChild;
            MBaseNode underNode = getClusterUnder(firstChild, clusterID);
            if (underNode != null) return underNode;
            tmp = firstChild.getFollower();
            while (tmp != firstChild) {
                if (tmp.getID() == clusterID) return tmp;
                underNode = getClusterUnder(tmp, clusterID);
                if (underNode != null) return underNode;
                else tmp = tmp.getFollower();
            }
        }
        return null;
    }


    public MBaseNode getCluster(int clusterID) {
        return getClusterUnder(root, clusterID);
    }

    public int getPropertyCount() {
        // Null or empty keys count as 0.
        return ((propertyKeys == null) || (propertyKeys.length == 0)) ? 0 : propertyKeys.length;
    }

    public int getRangePropertyCount() {
        int numORP = 0;
        // For example, types {0, 3, 2} give a count of 2 and indices {0, 2}.
        for (int i = 0; i < getPropertyCount(); i++)
            if (propertyTypes[i] <= RANGE_TYPE_UPPER_BORDER)
                numORP++;
        return numORP;
    }

    public int[] getRangePropertyIndices() {
        int[] returnValue = new int[getRangePropertyCount()];
        int j = 0;
        for (int i = 0; i < getPropertyCount(); i++)
            if (propertyTypes[i] <= RANGE_TYPE_UPPER_BORDER) {
                returnValue[j] = i;
                j++;
            }
        return returnValue;
    }

    public String getPropertyKey(int index)
            throws IllegalArgumentException {
        // Any failure, including a bad index or null arrays, is reported as "No such property".
        try {
            return propertyKeys[index];
        } catch (Exception ex) {
        }
        throw new IllegalArgumentException("No such property");
    }

    public int getPropertyType(int index)
            throws IllegalArgumentException {
        try {
            return propertyTypes[index];
        } catch (Exception ex) {
        }
        throw new IllegalArgumentException("No such property");
    }

    public boolean isRangedProperty(int index)
            throws IllegalArgumentException {
        try {
            return propertyTypes[index] <= RANGE_TYPE_UPPER_BORDER;
        } catch (Exception ex) {
        }
        throw new IllegalArgumentException("No such property");
    }

    public String getRangePropertyKey(int index)
            throws IllegalArgumentException {
        try {
            // The index counts range properties only. With types {3, 1}, index 0 returns the key
            // at position 1.
            return getPropertyKey(getRangePropertyIndices()[index]);
        } catch (Exception ex) {
        }
        throw new IllegalArgumentException("No such property");
    }

    public int getRangePropertyType(int index)
            throws IllegalArgumentException {
        try {
            return getPropertyType(getRangePropertyIndices()[index]);
        } catch (Exception ex) {
        }
        throw new IllegalArgumentException("No such property");
    }

    public void saveGraph(ObjectOutputStream out)
            throws IOException {
        // The write order must match loadGraph field by field: version, nextClusterID, fingerprint
        // bits, length and path, the key count, then a key and type pair for each property, then
        // the tree.
        out.writeByte(1);    //version
        out.writeInt(nextClusterID);
        out.writeInt(fingerprintBits);
        out.writeInt(fingerprintLength);
        out.writeInt(fingerprintPath);
        // A null key array is written as a count of 0, and loadGraph reads such a count back as
        // null arrays.
        out.writeInt((propertyKeys == null) ? 0 : propertyKeys.length);
        if (propertyKeys != null) {
            for (int i = 0; i < propertyKeys.length; i++) {
                out.writeObject(propertyKeys[i]);
                out.writeInt(propertyTypes[i]);
            }
        }

        Vector multiNodes = new Vector(10, 10);

        root.saveNode(out, multiNodes, 0);

    }

    public void loadGraph(ObjectInputStream in)
            throws IOException, ClassNotFoundException {
        int version = in.readByte();
        if (version != 1) {
            // Only version 1 is read. Any other value stops the load before the graph is changed.
            throw new IOException("Cannot deserialize node with future version (" + version + ")");
        }
        nextClusterID = in.readInt();
        fingerprintBits = in.readInt();
        fingerprintLength = in.readInt();
        fingerprintPath = in.readInt();
        int i, propLength = in.readInt();
        if (propLength > 0) {
            propertyKeys = new String[propLength];
            propertyTypes = new int[propLength];
        } else {
            propertyKeys = null;
            propertyTypes = null;
        }
        for (i = 0; i < propLength; i++) {
            propertyKeys[i] = (String) in.readObject();
            propertyTypes[i] = in.readInt();
        }
        Vector actualMultiNodes = new Vector(10, 10);
        // The old tree is replaced before the nodes are read, so a failure part-way leaves a
        // partly loaded tree.
        root = new MBaseNode(this);
        root.loadNode(in, actualMultiNodes);

    }

    public void setNodeProperties() {
        // The member number is zero-padded to the digit count of the largest top-level leaf count.
        // With 120 leaves the mask is "000", so member 7 of cluster 2 becomes "2.007".
        int length = Integer.toString(this.getMaxLeafNodeCount()).length();
        String mask = "";
        for (int i = 0; i < length; i++) {
            mask = "0" + mask;
        }
        DecimalFormat df = new DecimalFormat(mask);
        MBaseNode firstChild = root.getFirstChild();
        if (firstChild == null) return;
        MBaseNode tmp = firstChild;
        int hierarchyID, clusterIdx;
        hierarchyID = 1;
        recoveryID = 1;
        memberID = 1;
        clusterIdx = 1;
        setNodeProperties(tmp, "" + hierarchyID, clusterIdx, df);
        hierarchyID++;
        clusterIdx++;
        while ((tmp = tmp.getFollower()) != firstChild) {
            // Member numbers restart in each top-level cluster, while recoveryID runs on across
            // all leaves of the graph.
            memberID = 1;
            setNodeProperties(tmp, "" + hierarchyID, clusterIdx, df);
            hierarchyID++;
            clusterIdx++;
        }
    }

    private int getMaxLeafNodeCount() {
        MBaseNode firstChild = root.getFirstChild();
        if (firstChild == null) return 0;
        int count, maxCount;
        // An empty graph gives 0.
        maxCount = firstChild.getLeafNodeCount();
        MBaseNode tmp = firstChild;
        while ((tmp = tmp.getFollower()) != firstChild) {
            count = tmp.getLeafNodeCount();
            if (count > maxCount) maxCount = count;
        }
        return maxCount;
    }

    private void setNodeProperties(MBaseNode n, String hierarchyID, int clusterIdx, DecimalFormat df) {
        // Inner nodes get CLUSTER_ID and ELEMENT_COUNT, while leaves get ID, RECOVERY_ID and
        // CLUSTER_MEMBER.
        if (n.hasChildren()) n.setProperty(CLUSTER_ID, String.valueOf(n.getID()));
        else n.setProperty(ID, String.valueOf(n.getID()));
        if (n.getParent() != null) n.setProperty(PARENT_ID, String.valueOf(n.getParent().getID()));
        if (n.hasChildren()) n.setProperty(ELEMENT_COUNT, String.valueOf(n.getLeafNodeCount()));
        n.setProperty(HIERARCHY_ID, hierarchyID);
        if (!n.hasChildren()) {
            n.setProperty(RECOVERY_ID, "" + recoveryID);
            n.setProperty(CLUSTER_MEMBER, clusterIdx + "." + df.format(memberID));
            recoveryID++;
            memberID++;
        } else {
            MBaseNode tmp = n.getFirstChild();
            int i = 1;
            // Children are walked up to lastChild and the last one is handled after the loop. This
            // relies on lastChild being the last member of the follower ring. Hierarchy IDs nest,
            // so the children of "2" become "2.1", "2.2", and so on.
            while (tmp != n.lastChild) {
                setNodeProperties(tmp, hierarchyID + "." + i, clusterIdx, df);
                i++;
                tmp = tmp.getFollower();
            }
            setNodeProperties(n.lastChild, hierarchyID + "." + i, clusterIdx, df);
        }
    }

    /**
     * Save the structures SMILES represented.
     *
     * @param out               the OutputStream to save the SMILES strings
     * @param saveOnlyMarked    should save only marked nodes
     * @param saveParentSmiles  should save the parent's SMILES string for every node
     * @param saveID            save the node ID
     * @param saveParentID      save the parent ID
     * @param saveElementCount  save the node's element count
     * @throws IOException
     */
    public void saveSmiles(OutputStream out, boolean saveOnlyMarked, boolean saveParentSmiles, boolean saveID, boolean saveParentID, boolean saveElementCount) throws IOException {
        for (int i = 1; i <= getDepth(); i++) {
            MLevelEnumeration levelEnum = new MLevelEnumeration(this, i);
            while (levelEnum.hasMoreElements()) {
                MBaseNode next = levelEnum.nextNode();
                if (next.isHidden()) continue;
                if (!saveOnlyMarked || next.isMarked())
                {
                    StringBuilder buffer = new StringBuilder();

                    // Each line holds, in order, the optional parent SMILES, the node SMILES, the
                    // ID, the parent ID and the element count, all separated by spaces.
                    if ((i > 1) && saveParentSmiles) {
                        buffer.append(MolExporter.toFormat(next.getParent().getMolecule(), "smiles"));
                        buffer.append(" ");
                    }
                    buffer.append(MolExporter.toFormat(next.getMolecule(), "smiles"));
                    if (saveID) {
                        // The node's own ID is written on every level, as inner nodes carry no ID
                        // property.
                        buffer.append(" ");
                        buffer.append(next.getID());
                    }
                    if (saveParentID && (i > 1)) {
                        buffer.append(" ");
                        buffer.append(next.getParent().getID());
                    }

                    if (saveElementCount) {
                        buffer.append(" ");
                        buffer.append((i == getDepth()) ? "0" : String.valueOf(next.visibleChildCount()));
                    }
                    buffer.append("\n");
                    // getBytes uses the platform default charset.
                    out.write(buffer.toString().getBytes());
                }
            }
        }
    }

    public void saveDotFormat(OutputStream out) throws IOException {
        out.write("strict digraph G{\n".getBytes());
        MBaseNode next;
        if (getDepth() > 0) {
            MLevelEnumeration levelEnum = new MLevelEnumeration(this, 1);
            while (levelEnum.hasMoreElements()) {
                next = levelEnum.nextNode();
                StringBuilder buffer = new StringBuilder(" root -> ");
                // Deepest-level nodes are labelled "m" plus their ID property, and other nodes "c"
                // plus their ID.
                buffer.append(((getDepth() == 1) ? "m" + next.getProperty(ID) : "c" + next.getID()));
                buffer.append("\n");
                out.write(buffer.toString().getBytes());
            }
        }
        for (int i = 1; i < getDepth(); i++) {
            MLevelEnumeration levelEnum = new MLevelEnumeration(this, i);
            while (levelEnum.hasMoreElements()) {
                next = levelEnum.nextNode();
                StringBuilder buffer = new StringBuilder(" c");
                buffer.append(next.getID());
                buffer.append(" -> {");
                MLevelEnumeration childenum = new MLevelEnumeration(this, next, 1);
                while (childenum.hasMoreElements()) {
                    MBaseNode nextChild = childenum.nextNode();
                    buffer.append((getDepth() == i + 1) ? " m" + nextChild.getProperty(ID) : " c" + nextChild.getID());
                }
                buffer.append(" }\n");

                out.write(buffer.toString().getBytes());
            }
        }
        out.write("}\n".getBytes());
    }

    /**
     * Define property types and keys for cluster nodes.
     *
     * @param propertyKeys the property keys for the clusters
     * @param propertyTypes the corresponding types for the property keys
     */
    public void setProperties(String[] propertyKeys, int[] propertyTypes) {
        if (log.isTraceEnabled())
            log.trace("SetProperties() "+ArrayUtils.sel(propertyKeys)+":"+ArrayUtils.sel(propertyTypes));
        this.propertyKeys = propertyKeys;
        this.propertyTypes = propertyTypes;
    }

    /**
     * Get the node property keys.
     */
    public String[] getPropertyKeys()
    {
        // The internal array is returned, so changes made to it affect this graph.
        return propertyKeys;
    }

    /**
     * Get the corresponding property types for node property keys.
     */
    public int[] getPropertyTypes()
    {
        return propertyTypes;
    }

    /**
     * Gets the next valid (free) cluster id to insert the next cluster to a given parent node.
     */
    public int getNextClusterID() {
        return nextClusterID;
    }

    public MBaseNode getRootNode() {
        return root;
    }

    @Override
    public String toString() {
        String s = "---MGraph---\n";
        s += "ClusterCount: " + root.getChildCount() + "\n";
        s += "Depth: " + getDepth() + "\n";
        s += "NextClusterID: " + nextClusterID + "\n";
        return s;
    }

    public ArrayList getLeafNodes() {
        ArrayList leaves = new ArrayList();
        getLeafNodes(leaves);
        return leaves;
    }

    public void getLeafNodes(ArrayList list) {
        if (root.hasChildren()) detachLeafNodes(root, list);
    }

    public void keepLeavesOnly() {
        int depth = getDepth();
        // A depth of 1 means the leaves already sit directly under the root.
        if (depth == 1) return; // root always point to the level 1 nodes

        // The array is sized by the node count at the deepest level, so every childless node must
        // lie at that level.
        MBaseNode[] leaves = new MBaseNode[getNodeCount(depth)];
        putLeafNodes(root, leaves, 0);
        dropOldRoot();

        // The leaves become top-level clusters in depth-first order, with IDs equal to their
        // position starting at 0; the next free ID follows the last of them.
        nextClusterID = leaves.length;
        for (int i = 0; i < leaves.length; i++) {
            addCluster(leaves[i], i);
        }
    }

    /**
     * Leaves are stored depth-first, and the next free index is returned.
     */
    private int putLeafNodes(MBaseNode node, MBaseNode[] leaves, int leafIndex) {
        int idx = leafIndex;
        if (!node.hasChildren()) {
            leaves[idx++] = node;
        } else {
            MBaseNode cnode = node.getFirstChild();

            idx = putLeafNodes(cnode, leaves, idx);

            MBaseNode tmp = cnode.getFollower();
            while (tmp != cnode) {
                idx = putLeafNodes(tmp, leaves, idx);
                tmp = tmp.getFollower();
            }
        }
        return idx;
    }

    private void detachLeafNodes(MBaseNode node, ArrayList leaves) {
        if (!node.hasChildren()) {
            // Collecting a leaf clears its parent's lastChild reference, so getLeafNodes alters
            // the tree it walks.
            node.parent.lastChild = null;
            leaves.add(node);
        } else {
            MBaseNode cnode = node.getFirstChild();
            detachLeafNodes(cnode, leaves);

            MBaseNode tmp = cnode.getFollower();
            while (tmp != cnode) {
                detachLeafNodes(tmp, leaves);
                tmp = tmp.getFollower();
            }
        }
    }
}
