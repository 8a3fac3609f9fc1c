package beldetia.clustering.libmcs.adapter;

import beldetia.struc.Molecule;

import java.util.Optional;

/**
 * Calls come from MGraphTraversal.traverse in depth-first order. A cluster's visitCluster always
 * comes before any visitCluster or visitStructure call that names its index as parent.
 */
public interface MGraphVisitor {

    /**
     * Visited when the graph contains no structures.
     */
    void visitEmptyGraph();

    /**
     * Visited when a cluster is traversed.
     *
     * @param clusterIndex         The index of the cluster
     * @param framework            Framework root molecule of the cluster
     * @param parentClusterIndex   Parent cluster index. Can be empty, if this is a root cluster.
     */
    void visitCluster(int clusterIndex, Molecule framework, Optional<Integer> parentClusterIndex);

    /**
     * Visited when a structure is traversed.
     *
     * @param parentClusterIndex  Parent cluster index
     * @param structure           The structure molecule
     */
    void visitStructure(int parentClusterIndex, Molecule structure);
}
