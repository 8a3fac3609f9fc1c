package beldetia.clustering.libmcs.adapter;

import beldetia.clustering.libmcs.MBaseNode;
import beldetia.clustering.libmcs.MGraph;
import beldetia.struc.Molecule;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

public final class MGraphTraversal {

    private MGraphTraversal() {
    }

    /**
     * The root node is not itself a cluster; its children are the top-level nodes. Cluster indices
     * are handed out depth first, starting at 0 and continuing across top-level nodes. If the root
     * has no children, only visitEmptyGraph is called.
     */
    public static void traverse(MGraph g, MGraphVisitor v) {
        final MBaseNode root = g.getRootNode();
        if (!root.hasChildren()) {
            v.visitEmptyGraph();
            return;
        }
        final List<MBaseNode> rootsToTraverse = getChildren(root).get();
        int nextIndex = 0;
        for (MBaseNode mBaseNode : rootsToTraverse) {
            nextIndex = visitCluster(mBaseNode, nextIndex, v, -1);
        }
    }

    /**
     * Returns empty rather than an empty list when there are no children. Collection stops at the
     * last child or at a null follower, whichever comes first.
     */
    public static Optional<List<MBaseNode>> getChildren(MBaseNode node) {
        if (!node.hasChildren()) {
            return Optional.empty();
        }
        List<MBaseNode> ret = new ArrayList<MBaseNode>();
        MBaseNode i = node.getFirstChild();
        while (true) {
            ret.add(i);
            if (i == node.getLastChild()) {
                break;
            }
            i = i.getFollower();
            if (i == null) {
                break;
            }
        }
        return Optional.of(ret);
    }

    /**
     * Visits a node and its descendants. A node with a single child does not form a cluster of its own.
     *
     * @param cluster                        Node containing a framework molecule
     * @param nextAvailableClusterIndex      Next available index
     * @param visitor                        Visitor implementation
     * @param parentClusterIndexOrMinusOne   The parent cluster number or -1 if this is the root of the cluster hierarchy
     * @return The next cluster index.
     */
    private static int visitCluster(MBaseNode cluster, int nextAvailableClusterIndex,
            MGraphVisitor visitor, int parentClusterIndexOrMinusOne) {
        // create a framework cluster
        final Molecule mol = cluster.getMoleculeWithProperty();
        // A node with exactly one child is collapsed. It gets no cluster index and its framework
        // is not reported; its child attaches to this node's parent instead.
        final Optional<List<MBaseNode>> children = getChildren(cluster);
        if (children.isPresent()) {
            final int parentClusterForDescent;
            if (children.get().size() == 1) {
                parentClusterForDescent = parentClusterIndexOrMinusOne;
            } else {
                parentClusterForDescent = nextAvailableClusterIndex++;
                visitor.visitCluster(parentClusterForDescent, mol,
                        parentClusterIndexOrMinusOne == -1 ? Optional.<Integer>empty()
                                : Optional.of(parentClusterIndexOrMinusOne));
            }
            for (MBaseNode mBaseNode : children.get()) {
                nextAvailableClusterIndex = visitCluster(mBaseNode, nextAvailableClusterIndex,
                        visitor, parentClusterForDescent);
            }
        } else {
            final int structureParentCluster;
            // A leaf with no enclosing cluster gets a singleton cluster of its own, so every
            // structure has a cluster. This covers a top-level leaf, or one below a chain of
            // single-child nodes from the root.
            if (parentClusterIndexOrMinusOne == -1) {
                // there is no other structure in this cluster!
                structureParentCluster = nextAvailableClusterIndex++;
                visitor.visitCluster(structureParentCluster, mol, Optional.empty());
            } else {
                structureParentCluster = parentClusterIndexOrMinusOne;
            }
            // process the structure
            visitor.visitStructure(structureParentCluster, mol);
        }
        return nextAvailableClusterIndex;
    }
}
