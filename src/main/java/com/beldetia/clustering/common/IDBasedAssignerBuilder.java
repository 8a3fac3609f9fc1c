/*
 * Collects, checks and freezes level values for the clusters and leaves of an ID-based hierarchy.
 * Callers, or createUnitPathAssigner walking the tree from its roots, fill two id-indexed lists
 * through the setters. build then hands the builder to IDBAssignerImpl, whose constructor first
 * validates every reachable cluster against the hierarchy's preferred alignment. It then copies
 * the levels into arrays and precomputes the sorted distinct cluster levels with a cluster count
 * for each. The resulting assigner answers level queries and cuts the tree into a single-level
 * clustering at any clipping level.
 */
package com.beldetia.clustering.common;

import com.beldetia.clustering.common.HierarchicClustering.Alignment;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;
import java.util.function.Function;

/**
 * Builder to define how will the heights of specific clusters defined.
 * 
 * Note will be partial and may not assign leaf-cluster assignments when leaf-aligned
 * (and vice versa for root aligned).
 * 
 */
@Beta
@PublicApi
public class IDBasedAssignerBuilder {
    
    /**
     * Indexed by cluster ID; a null entry means no level has been set for that ID yet.
     */
    private final List<Double> clusterLevels = new ArrayList<>();
    /**
     * Indexed by leaf ID with null for unset entries; only root aligned hierarchies read these
     * values.
     */
    private final List<Double> leafLevels = new ArrayList<>();
    
    /**
     * Pads the list with nulls so that index becomes valid. A negative index adds nothing, so the
     * following set call throws IndexOutOfBoundsException.
     */
    private static void ensureIndex(List<?> list, int index) {
        while (list.size()<index+1) {
            list.add(null);
        }
    }
    
    public boolean isEmpty() {
        return clusterLevels.isEmpty() && leafLevels.isEmpty();
    }
    
    /**
     * Setting a level again for the same ID overwrites the earlier value. The non-negative rule
     * lets IDBAssignerImpl use -1 as its marker for unset leaves.
     */
    public void setClusterLevel(int clusterID, double level) {
        if (level < 0) {
            throw new IllegalArgumentException("Level assigend to cluster id "+clusterID+"must be non negative: "+level );
        }
        ensureIndex(clusterLevels, clusterID);
        clusterLevels.set(clusterID, level);
    }
    
    public double getClusterLevel(int clusterID) {
        if (clusterID < 0) {
            throw new IllegalArgumentException("Cluster ID must be non negative " + clusterID);
        }
        if (clusterLevels.size() <= clusterID || clusterLevels.get(clusterID) == null) {
            throw new IllegalArgumentException("Level for cluster "+clusterID+ " is not set.");
        }
        return clusterLevels.get(clusterID);
    }
    
    public double getLeafLevel(int leafID) {
         if (leafID < 0) {
            throw new IllegalArgumentException("Leaf ID must be non negative " + leafID);
        }
        if (leafLevels.size() <= leafID || leafLevels.get(leafID) == null) {
            throw new IllegalArgumentException("Level for leaf "+leafID+ " is not set.");
        }
        return leafLevels.get(leafID);
    }
    
    public void setLeafLevel(int leafID, double level) {
        if (level < 0) {
            throw new IllegalArgumentException("Level assigend to leaf id "+leafID+"must be non negative: "+level );
        }
        ensureIndex(leafLevels, leafID);
        leafLevels.set(leafID, level);
    }
    
    /**
     * Checks one cluster: its own level and its parent's must be set. Under ROOT_ALIGNED a child's
     * level is at least its parent's, a root's level is exactly 0, and each direct leaf has a
     * level no lower than its cluster. Under LEAF_ALIGNED a child's level is at most its parent's,
     * and every leaf level that was set must be 0.
     */
    private void checkClusterConsistency(IDBasedHierarchicCluster c, Alignment alignment) {
        int cid = c.getClusterID();
        if (clusterLevels.size() <= cid || clusterLevels.get(cid) == null) {
            throw new IllegalStateException("Level for cluster ID "+cid+" is not specified.");
        }
        double cl = clusterLevels.get(cid);
        if (c.parent().isPresent()) {
            int pid = c.parent().get().getClusterID();
            if (clusterLevels.size() <= pid || clusterLevels.get(pid) == null) {
                throw new IllegalStateException("Level for cluster ID "+pid+" (parent of cluster ID "+cid+") is not specified."); 
            }
            double pl = clusterLevels.get(pid);
            if (alignment == Alignment.ROOT_ALIGNED) {
                if (cl < pl) {
                    throw new IllegalStateException("In root aligned clustering level of parent cluster "
                            + pl + " (id " + pid + ") should be no greater than"
                            + " the level of child cluster " + cl + " (id " + cid);
                }
            }
            else {
                if (cl > pl) {
                    throw new IllegalStateException("In leaves aligned clustering level of parent cluster "
                            + pl + " (id " + pid + ") should be no less than"
                            + " the level of child cluster " + cl + " (id " + cid);
                }
            }
        }
        else {
            if (alignment == Alignment.ROOT_ALIGNED && clusterLevels.get(cid) != 0.0) {
                throw new IllegalStateException("In root aligned clusterings Level for root cluster ID "
                        + cid + " should be zero instead of " + cl);
            }
        }
        // Scans every set leaf level, not only this cluster's leaves, so the same scan repeats for
        // each visited cluster.
        if (alignment == Alignment.LEAF_ALIGNED) {
            for (int i=0; i <leafLevels.size(); i++) {
                if (leafLevels.get(i) != null && leafLevels.get(i) != 0.0) {
                throw new IllegalStateException("In leaf aligned clusterings level for lead ID "
                        + i + " should be zero instead of " + leafLevels.get(i));
                }               
            }
        }
        else {
            for (int leafID: c.leaves()) {
                if (leafLevels.size() <= leafID || leafLevels.get(leafID) == null) {
                    throw new IllegalStateException("Level of leaf ID "+leafID+" (of cluster ID "+cid+
                            " is not specified");
                }
                double leafLevel = leafLevels.get(leafID);
                // Equal levels pass; only a leaf placed above its own cluster is rejected.
                if (cl > leafLevel) {
                    throw new IllegalStateException("Level of lead (ID "+leafID+") "+leafLevel+
                            " should be greater than"+" level of respective parent cluster (ID " 
                            +cid+") " + cl);
                }
            }
        }
    }
    
    /**
     * Depth-first walk using the list as a stack, so every cluster reachable from the roots is
     * checked once. A violation aborts with the first IllegalStateException.
     */
    private void checkConsistency(IDBasedHierarchy hierarchy) {
        ArrayList<IDBasedHierarchicCluster> queue = new ArrayList<>();
        queue.addAll(hierarchy.roots());
        while (!queue.isEmpty()) {
            IDBasedHierarchicCluster c = queue.remove(queue.size()-1);
            checkClusterConsistency(c, hierarchy.preferredAlignment());
            queue.addAll(c.clusters());
        }
    }
    
    /**
     * Validation is left to the IDBAssignerImpl constructor, so an inconsistent builder fails here
     * instead of producing an assigner.
     */
    IDBasedAssigner build(IDBasedHierarchy hierarchy) {
        return new IDBAssignerImpl(hierarchy, this);
    }
    
    /**
     * Gives each cluster its distance from the roots, starting at 0 for the roots, and each direct
     * leaf one more than its cluster. For example a root gets 0, its child 1, and that child's
     * leaves 2.
     */
    private static void traverseRootAlignedClusters(Collection<? extends IDBasedHierarchicCluster> clusters, 
            IDBasedAssignerBuilder builder, int level) {      
        for (IDBasedHierarchicCluster c: clusters) {
            builder.setClusterLevel(c.getClusterID(), level);
            for (int l: c.leaves()) {
                builder.setLeafLevel(l, level+1.0);
            }
            traverseRootAlignedClusters(c.clusters(), builder, level+1);
        }
    }
    
    /**
     * Sets each cluster's level to one more than the highest level among its children. A cluster
     * with leaves but no child clusters gets 1, and one with neither gets 0. Returns the highest
     * level given to any cluster in the collection. Leaf levels stay unset and read as 0 later. An
     * empty collection throws, which also happens for a hierarchy with no roots.
     */
    private static int traverseLeafAlignedClusters(Collection<? extends IDBasedHierarchicCluster> clusters, 
            IDBasedAssignerBuilder builder) {
        if (clusters.isEmpty()) {
            throw new IllegalArgumentException("No clusters to traverse");
        }
        int ret = 0;
        for (IDBasedHierarchicCluster c: clusters) {
            int depth = 0;
            if (!c.clusters().isEmpty()) {
                depth = 1+traverseLeafAlignedClusters(c.clusters(), builder);
            }
            if (!c.leaves().isEmpty() && depth == 0) {
                depth = 1;
            }
            builder.setClusterLevel(c.getClusterID(), depth);
            if (depth > ret) {
                ret = depth;
            }
        }
        return ret;
    }

    static IDBasedAssigner createUnitPathAssigner(IDBasedHierarchy hierarchy) {
        IDBasedAssignerBuilder builder = new IDBasedAssignerBuilder();
        switch (hierarchy.preferredAlignment()) {
            case LEAF_ALIGNED:
                traverseLeafAlignedClusters(hierarchy.roots(), builder);
                break;
            case ROOT_ALIGNED:
                traverseRootAlignedClusters(hierarchy.roots(), builder, 0);
                break;
            default:
                throw new AssertionError();
        }
        return builder.build(hierarchy);
    }
    
    /**
     * Immutable result: levels are held in arrays, and the getters hand out copies.
     */
    static class IDBAssignerImpl implements IDBasedAssigner {
        
        /**
         * Dense per cluster ID; the constructor requires a level for every ID from 0 to
         * getMaxClusterID().
         */
        private final double[] clusterLevelValues;
        /**
         * Null for LEAF_ALIGNED, where every leaf is at level 0. Otherwise -1 marks an unset leaf,
         * which setLeafLevel can never produce because it rejects negative levels.
         */
        private final double[] leafLevelValues;
        private final double maxLevel;
        private final IDBasedHierarchy hierarchy;
        /**
         * Sorted ascending with no duplicates, and index-aligned with partitionClusterCounts.
         */
        private final double[] distinctLevels;
        /**
         * Entry i holds the number of clusters partition would return when clipped at
         * distinctLevels[i].
         */
        private final int[] partitionClusterCounts;
        
        IDBAssignerImpl(IDBasedHierarchy hierarchy, IDBasedAssignerBuilder builder) {
            // Validation must come first: toArray below and the binary search both assume every
            // cluster level is set.
            builder.checkConsistency(hierarchy);
            this.hierarchy = hierarchy;
            double rootLevelMax = 0;
            switch (hierarchy.preferredAlignment()) {
                case LEAF_ALIGNED:
                    leafLevelValues = null;
                    break;
                case ROOT_ALIGNED:
                    leafLevelValues = toSparseArray(builder.leafLevels);
                    // In root aligned mode leaves lie below every cluster, so the deepest leaf
                    // level can exceed every cluster level and must count towards maxLevel.
                    rootLevelMax = max(rootLevelMax, leafLevelValues);
                    break;
                default:
                    throw new AssertionError();
            }
            this.clusterLevelValues = toArray(builder.clusterLevels, hierarchy.getMaxClusterID()+1);
            this.maxLevel = max(rootLevelMax, clusterLevelValues);
            
            
            {//Calculate different arrays used in single-level clustering generation
                Set<Double> distinct = new HashSet<>();
                for (double d: clusterLevelValues) {
                    distinct.add(d);
                }
                distinctLevels = new double[distinct.size()];
                Iterator<Double> it = distinct.iterator();
                for (int i=0; i<distinct.size(); i++) {
                    distinctLevels[i] = it.next();
                }
                // Confirms the iterator yielded exactly distinct.size() values.
                if(it.hasNext()) {
                    throw new IllegalStateException();
                }
                Arrays.sort(distinctLevels); 
                partitionClusterCounts = new int[distinctLevels.length];
                LinkedList<IDBasedHierarchicCluster> queue = new LinkedList<>();
                queue.addAll(this.hierarchy.roots());
                while (!queue.isEmpty()) {
                    IDBasedHierarchicCluster c = queue.removeFirst();
                    double cl = clusterLevelValues[c.getClusterID()];
                    double pl;
                    if (c.parent().isPresent()) {
                        pl = clusterLevelValues[c.parent().get().getClusterID()];
                    }
                    else if (hierarchy.preferredAlignment() ==  Alignment.LEAF_ALIGNED) {
                        // A root has no parent, so a bound above every level lets its own count
                        // extend through the top level.
                        pl = distinctLevels[distinctLevels.length-1] + 1;
                    }
                    else {
                        // Levels are never negative, so -1 lets a root-aligned root count at every
                        // level from its own level down to 0.
                        pl = -1;
                    }
                    
                    int ci = Arrays.binarySearch(distinctLevels, cl);                    
                    if (ci >= 0) {
                        // Breadth-first walk from the roots. With cl as the cluster's level and pl
                        // its parent's, at a distinct level d the cluster counts as one cluster
                        // when cl <= d < pl. At each d below cl, each of its direct leaves is a
                        // singleton cluster. For example, root R at 2 with direct leaf 2 and child
                        // A at 1 holding leaves 0 and 1 gives levels [1, 2] and counts [2, 1].
                        if (hierarchy.preferredAlignment() ==  Alignment.LEAF_ALIGNED) {
                            for (int i=ci-1; i>=0; i--) {
                                partitionClusterCounts[i] += c.leaves().size();
                            }
                            for (int i=ci; i< distinctLevels.length && distinctLevels[i]<pl; i++) {
                                partitionClusterCounts[i]++;
                            }
                        }
                        else {
                            for (int i=ci+1; i< distinctLevels.length; i++) {
                                partitionClusterCounts[i] += c.leaves().size();
                            }
                            for (int i=ci; i>=0 && distinctLevels[i]>pl; i--) {
                                partitionClusterCounts[i]++;
                            }
                        }                        
                    }
                    else {
                        throw new IllegalStateException();
                    }
                    queue.addAll(c.clusters());
                }
            }
            
        }

        @Override
        public double clusterLevel(IDBasedHierarchicCluster cluster) {
            return clusterLevelValues[cluster.getClusterID()];
        }

        @Override
        public double leafLevel(Integer leaf) {
            if (leaf<0) {
                throw new IllegalArgumentException("Only non negative leaf ids allowed " + leaf);
            }
            // Leaf aligned hierarchies keep no leaf array, so every leaf is at level 0.
            if (leafLevelValues == null) {
                return 0;
            }
            if (leaf<leafLevelValues.length && leafLevelValues[leaf] != -1) {
                return leafLevelValues[leaf];
            }
            throw new IllegalArgumentException("Invalid leaf id "+leaf);
        }

        @Override
        public double maxLevel() {
            return maxLevel;
        }

        /**
         * Walks down from the roots and keeps a cluster whole once it is at or below the clipping
         * level (leaf aligned) or at or above it (root aligned). Otherwise each of its direct
         * leaves becomes a singleton cluster and its children are examined. Every leaf therefore
         * lands in exactly one cluster.
         */
        @Override
        public SingleLevelClustering<Integer,? extends Cluster<Integer>> partition(
                double clippingLevel) {
            
            IDBasedClusterBuilder builder = new IDBasedClusterBuilder();
            LinkedList<IDBasedHierarchicCluster> queue = new LinkedList<>();
            queue.addAll(hierarchy.roots());
            while (!queue.isEmpty()) {
                IDBasedHierarchicCluster c = queue.removeFirst();                
                // A null leaf array signals leaf alignment here, standing in for a check of
                // preferredAlignment.
                if ((leafLevelValues == null && clusterLevel(c) <= clippingLevel)
                        || (leafLevelValues != null && clusterLevel(c) >= clippingLevel)) {
                    int cid = builder.addNewCluster();
                    builder.addStructuresToCluster(c.members(), cid);
                    builder.updateRepresentant(c.representant(), cid);
                }
                else {
                    for (int i: c.leaves()) {
                        int cid = builder.addNewCluster();
                        builder.addStructureToCluster(i, cid);
                        builder.updateRepresentant(i, cid);
                    }
                    queue.addAll(c.clusters());
                }
            }
            return builder.build();
        }
        
        /**
         * Any size mismatch or null fails, so every cluster ID from 0 to size-1 is guaranteed a
         * level.
         */
        private static double[] toArray(List<Double> list, int size) {
            if (list.size() != size) {
                throw new IllegalArgumentException("Mismatch list size "+list.size()+", expected "+size);
            }
            double ret[] = new double[size];
            for (int i=0; i<size; i++) {
                Double d = list.get(i);
                if (d == null) {
                    throw new IllegalArgumentException("Null element found at index "+i);
                }
                ret[i] = d;
            }
            return ret;
        }
        
        private static double[] toSparseArray(List<Double> list) {
            double ret[] = new double[list.size()];
            for (int i=0; i<list.size(); i++) {
                Double d = list.get(i);
                if (d == null) {
                    ret[i] = -1;
                }
                else {
                    ret[i] = d;
                }
            }
            return ret;
        }
        
        /**
         * Returns initial when no value exceeds it, including for an empty array.
         */
        private static double max(double initial, double values[]) {
            double ret = initial;
            for (double value: values) {
                if (value > ret) {
                    ret = value;
                }                
            }
            return ret;
        }

        @Override
        public double[] getDistinctClusterLevels() {
            return Arrays.copyOf(distinctLevels, distinctLevels.length);
        }

        @Override
        public int[] getClusterCountsForLevels() {
            return Arrays.copyOf(partitionClusterCounts, partitionClusterCounts.length);
        }

        @Override
        public Function<IDBasedHierarchicCluster, Double> clusterLevelFunction() {
            return this::clusterLevel;
        }

        @Override
        public Function<Integer, Double> leafLevelFunction() {
            return this::leafLevel;
        }
    }

}
