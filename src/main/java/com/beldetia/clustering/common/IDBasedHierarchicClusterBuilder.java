/*
 * Collects clusters and structures by integer ID in a mutable form, then build() turns them into a
 * read-only hierarchy. Clusters live in a list indexed by ID, whose null entries are gaps. Every
 * accessor goes through node(), which grows the list and creates the cluster on first use. A map
 * from structure to cluster keeps each structure in one cluster. build() copies these lists and
 * the map, so changing the builder afterwards leaves a built hierarchy as it was.
 */
package com.beldetia.clustering.common;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

import com.beldetia.clustering.common.HierarchicClustering.Alignment;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Builder of the hierarchic clustering: structures sit in clusters, clusters under at most one
 * parent cluster each.
 */
@Beta
@PublicApi
public final class IDBasedHierarchicClusterBuilder {

    /**
     * A cluster being built; null entries of the cluster list are IDs not used yet.
     */
    private static final class Node {
        final List<Integer> structures = new ArrayList<>();
        final List<Integer> children = new ArrayList<>();
        Integer parent;
        Integer representant;
    }

    private final Alignment alignment;
    private final List<Node> clusters = new ArrayList<>();
    /**
     * Mirrors the structures lists. It rejects a structure placed twice and finds a structure's
     * cluster without scanning.
     */
    private final Map<Integer, Integer> structureToCluster = new HashMap<>();

    /**
     * Throws LicenseException when the license check fails, before any state is created.
     */
    public IDBasedHierarchicClusterBuilder(Alignment alignment) throws LicenseException {
        LicenseHandler.getInstance().checkLicense("JKlustor");
        this.alignment = alignment;
    }

    /**
     * Creates a new empty cluster.
     *
     * @return the lowest cluster ID not used yet.
     */
    public int addNewCluster() {
        // Fills the first gap before growing the list. After addStructureToCluster(s, 5) on an
        // empty builder, IDs 0 to 4 are gaps, so this returns 0.
        int id = clusters.indexOf(null);
        id = id < 0 ? clusters.size() : id;
        node(id);
        return id;
    }

    /**
     * Since every accessor calls this, even hasParent or getParentClusterID on an unknown ID
     * creates an empty cluster there. build() rejects any cluster still without members.
     */
    private Node node(int clusterID) {
        while (clusters.size() <= clusterID) {
            clusters.add(null);
        }
        if (clusters.get(clusterID) == null) {
            clusters.set(clusterID, new Node());
        }
        return clusters.get(clusterID);
    }

    /**
     * Adds the structure to the cluster, which is created if it does not exist yet.
     *
     * @throws IllegalStateException When the structure is already in a cluster.
     */
    public void addStructureToCluster(int structureID, int clusterID) {
        Integer prevc = structureToCluster.get(structureID);
        // Checked before node() is called, so a rejected call creates no target cluster.
        if (prevc != null) {
            throw new IllegalStateException("Structure " + structureID
                    + " is already present in cluster " + prevc);
        }
        node(clusterID).structures.add(structureID);
        structureToCluster.put(structureID, clusterID);
    }

    /**
     * Removes the structure from its cluster.
     *
     * @throws IllegalStateException When the structure is in no cluster.
     */
    public void removeStructure(int structureID) {
        // The cast selects remove(Object); remove(int) would treat the ID as a list position. The
        // cluster is kept even when it becomes empty.
        node(clusterOf(structureID)).structures.remove((Integer) structureID);
        structureToCluster.remove(structureID);
    }

    public boolean isStructurePresent(int structureID) {
        return structureToCluster.containsKey(structureID);
    }

    /**
     * @return the cluster directly holding the structure.
     * @throws IllegalStateException When the structure is in no cluster.
     */
    public int clusterOf(int structureID) {
        Integer c = structureToCluster.get(structureID);
        if (c == null) {
            throw new IllegalStateException("Structure " + structureID + " is not member of any cluster.");
        }
        return c;
    }

    /**
     * Puts a cluster under a parent cluster; both are created if they do not exist yet.
     *
     * @throws IllegalStateException When the child has a parent already.
     */
    public void addChildCluster(int childClusterID, int parentClusterID) {
        Node child = node(childClusterID);
        if (child.parent != null) {
            throw new IllegalStateException("Cluster " + childClusterID + " already has parent " + child.parent);
        }
        // The child's link and the parent's children list are updated together, and
        // detachToRootCluster undoes both, so the two sides stay in step.
        child.parent = parentClusterID;
        node(parentClusterID).children.add(childClusterID);
    }

    public boolean hasParent(int clusterID) {
        return node(clusterID).parent != null;
    }

    /**
     * @return the parent of the cluster, -1 for a root cluster.
     */
    public int getParentClusterID(int clusterID) {
        Integer p = node(clusterID).parent;
        return p == null ? -1 : p;
    }

    /**
     * Drops the parent link of the cluster, making it a root.
     */
    public void detachToRootCluster(int clusterID) {
        Node c = node(clusterID);
        if (c.parent != null) {
            // The same cast as in removeStructure removes by value. A cluster without a parent is
            // left as it is.
            node(c.parent).children.remove((Integer) clusterID);
            c.parent = null;
        }
    }

    public void setClusterRepresentant(int structureID, int clusterID) {
        // Not checked here. build() requires the structure among the cluster's members, which
        // include sub-clusters' structures, so a cluster whose only child holds structure 7 may
        // take 7.
        node(clusterID).representant = structureID;
    }

    public boolean isClusterRepresentantSet(int clusterID) {
        return node(clusterID).representant != null;
    }

    public String toDetailedString() {
        StringBuilder ret = new StringBuilder(200);
        for (int i = 0; i < clusters.size(); i++) {
            Node n = clusters.get(i);
            if (n != null) {
                // Gaps are skipped. An unset parent or representant prints as null.
                ret.append("Cluster ").append(i).append(" (parent: ").append(n.parent)
                        .append(", representant: ").append(n.representant).append("): structures ")
                        .append(n.structures).append(", clusters ").append(n.children).append('\n');
            }
        }
        return ret.toString();
    }

    /**
     * Creates the hierarchy with the unit path assigner as its preferred assigner.
     *
     * @throws IllegalStateException if there are no clusters, a cluster has no members, or a
     * representant is missing or outside its cluster.
     */
    public IDBasedHierarchicClustering build() {
        return build(null);
    }

    /**
     * Creates the hierarchy with the given levels as its preferred assigner.
     *
     * @throws IllegalStateException as {@link #build()}, and if the levels contradict the alignment.
     */
    public IDBasedHierarchicClustering build(IDBasedAssignerBuilder levels) {
        if (clusters.isEmpty()) {
            throw new IllegalStateException("No cluster(s) specified");
        }
        // All HCluster objects are made first, because members() and clusters() look children up
        // in h.clusters by ID. A gap becomes an empty cluster and fails the member check.
        Hierarchy h = new Hierarchy();
        for (int i = 0; i < clusters.size(); i++) {
            h.clusters.add(new HCluster(h, i));
        }
        for (HCluster c : h.clusters) {
            // Checks run in this order, so a cluster without members is reported before a missing
            // representant.
            if (c.memberCount() == 0) {
                throw new IllegalStateException("Cluster " + c.id + " has no members");
            }
            if (c.representant == null) {
                throw new IllegalStateException("No representant specified for cluster " + c.id);
            }
            if (!c.members.contains(c.representant)) {
                throw new IllegalStateException("Cluster " + c.id + " does not contain its representant "
                        + c.representant);
            }
            if (c.parent == null) {
                h.roots.add(c);
            }
        }
        h.unitPath = IDBasedAssignerBuilder.createUnitPathAssigner(h);
        // With no levels given, the preferred assigner is the very same object as the unit path
        // assigner.
        h.preferred = levels == null ? h.unitPath : levels.build(h);
        return h;
    }

    /**
     * A built cluster: a snapshot of its node.
     */
    private final class HCluster implements IDBasedHierarchicCluster {
        final int id;
        final Hierarchy h;
        final Integer parent;
        final Integer representant;
        final List<Integer> leaves;
        final List<Integer> children;
        /**
         * Filled on the first call to members() and then reused. It holds the direct structures
         * followed by all descendants' members, depth first in child order.
         */
        List<Integer> members;

        HCluster(Hierarchy h, int id) {
            // A gap ID snapshots as an empty cluster. The lists are copied, so later builder edits
            // do not show here.
            Node n = clusters.get(id) == null ? new Node() : clusters.get(id);
            this.h = h;
            this.id = id;
            parent = n.parent;
            representant = n.representant;
            leaves = List.copyOf(n.structures);
            children = List.copyOf(n.children);
        }

        @Override
        public int getClusterID() {
            return id;
        }

        @Override
        public List<IDBasedHierarchicCluster> clusters() {
            // Built anew on each call, so the recursive members(), depth() and height() create a
            // list per visit.
            List<IDBasedHierarchicCluster> ret = new ArrayList<>();
            for (int c : children) {
                ret.add(h.clusters.get(c));
            }
            return Collections.unmodifiableList(ret);
        }

        @Override
        public List<Integer> leaves() {
            return leaves;
        }

        @Override
        public List<Integer> members() {
            if (members == null) {
                List<Integer> all = new ArrayList<>(leaves);
                for (IDBasedHierarchicCluster c : clusters()) {
                    all.addAll(c.members());
                }
                members = Collections.unmodifiableList(all);
            }
            return members;
        }

        @Override
        public int memberCount() {
            return members().size();
        }

        @Override
        public Integer representant() {
            return representant;
        }

        @Override
        public Optional<IDBasedHierarchicCluster> parent() {
            return parent == null ? Optional.empty() : Optional.of(h.clusters.get(parent));
        }

        /**
         * Edges on the shortest path down to a structure.
         */
        @Override
        public int depth() {
            // MAX_VALUE only seeds the minimum, since every built cluster has members and some
            // path reaches structures. Example: a cluster has no direct structures, child A holds
            // structures, and child B reaches them one level further down. The result is min(1 +
            // 1, 1 + 2) = 2.
            int d = leaves.isEmpty() ? Integer.MAX_VALUE : 1;
            for (IDBasedHierarchicCluster c : clusters()) {
                d = Math.min(d, 1 + c.depth());
            }
            return d;
        }

        /**
         * Edges on the longest path down to a structure.
         */
        @Override
        public int height() {
            // Same example: max(1 + 1, 1 + 2) = 3. A cluster with direct structures and no
            // children has height 1.
            int d = leaves.isEmpty() ? 0 : 1;
            for (IDBasedHierarchicCluster c : clusters()) {
                d = Math.max(d, 1 + c.height());
            }
            return d;
        }

        @Override
        public int immediateDescendantsCount() {
            return leaves.size() + children.size();
        }

        @Override
        public String toString() {
            return "Cluster " + id;
        }
    }

    /**
     * The built hierarchy.
     */
    private final class Hierarchy implements IDBasedHierarchicClustering, IDBasedHierarchy {
        final List<HCluster> clusters = new ArrayList<>();
        final List<IDBasedHierarchicCluster> roots = new ArrayList<>();
        /**
         * Copied when build() creates the hierarchy, so later removals or additions in the builder
         * are not seen.
         */
        final Map<Integer, Integer> leafToCluster = new HashMap<>(structureToCluster);
        IDBasedAssigner unitPath;
        IDBasedAssigner preferred;

        @Override
        public List<IDBasedHierarchicCluster> roots() {
            return Collections.unmodifiableList(roots);
        }

        @Override
        public Optional<IDBasedHierarchicCluster> clusterOf(Integer item) {
            Integer c = leafToCluster.get(item);
            return c == null ? Optional.empty() : Optional.of(clusters.get(c));
        }

        @Override
        public Alignment preferredAlignment() {
            return alignment;
        }

        @Override
        public IDBasedAssigner unitPathAssigner() {
            return unitPath;
        }

        @Override
        public IDBasedAssigner getPreferredAssigner() {
            return preferred;
        }

        @Override
        public int maxHeight() {
            int max = 0;
            // Roots only, because a root's height already covers every cluster below it.
            for (IDBasedHierarchicCluster r : roots) {
                max = Math.max(max, r.height());
            }
            return max;
        }

        @Override
        public int getMaxClusterID() {
            // Valid because build() made a cluster for every index from 0 up, gaps included.
            return clusters.size() - 1;
        }

        @Override
        public int getMaxLeafID() {
            // Scans all structure IDs on each call.
            return leafToCluster.isEmpty() ? -1 : Collections.max(leafToCluster.keySet());
        }

        @Override
        public int getClusterIndexOf(int leafID) {
            return leafToCluster.getOrDefault(leafID, -1);
        }

        @Override
        public int getParentClusterIndexOf(int leafID) {
            int c = getClusterIndexOf(leafID);
            // Returns -1 both for an unknown structure and for one whose cluster is a root.
            return c < 0 || clusters.get(c).parent == null ? -1 : clusters.get(c).parent;
        }
    }
}
