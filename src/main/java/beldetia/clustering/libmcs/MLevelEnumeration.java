/*
 * Collects, when built, every node exactly n levels below a start node by walking the sibling
 * rings depth first, then hands them out in that order. The list is fixed at construction, so
 * later tree changes aren't seen; n of 0 gives only the start node, and a negative n gives
 * nothing.
 */
package beldetia.clustering.libmcs;

import java.util.ArrayList;
import java.util.List;

/**
 * Enumerates the nodes at one level of an MGraph, in tree order.
 */
public class MLevelEnumeration {

    final List<MBaseNode> nodes = new ArrayList<>();
    private int next = 0;

    /**
     * The nodes at that depth of the whole graph; the root is at depth 0.
     */
    public MLevelEnumeration(MGraph graph, int level) {
        this(graph, graph.getRootNode(), level);
    }

    /**
     * The nodes n levels below the node.
     */
    public MLevelEnumeration(MGraph graph, MBaseNode node, int n) {
        collect(node, n);
    }

    private void collect(MBaseNode node, int n) {
        if (n == 0) {
            nodes.add(node);
        } else if (n > 0) {
            for (MBaseNode c = node.getFirstChild(); c != null; c = c == node.getLastChild() ? null : c.getFollower()) {
                collect(c, n - 1);
            }
        }
    }

    public boolean hasMoreElements() {
        return next < nodes.size();
    }

    public MBaseNode nextNode() {
        // Past the end, List.get throws; check hasMoreElements first.
        return nodes.get(next++);
    }
}
