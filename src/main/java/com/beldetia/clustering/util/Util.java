package com.beldetia.clustering.util;

import com.beldetia.clustering.common.DissimilarityInput;
import com.beldetia.clustering.common.HierarchicCluster;
import com.beldetia.clustering.common.HierarchicClustering;
import com.beldetia.clustering.common.IDBasedAssigner;
import com.beldetia.clustering.common.IDBasedHierarchicCluster;
import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;
import java.util.Optional;

/**
 * Various utility functions (e.g. for pretty-printing clustering output, or finding elements in the clustering)
 */
@Beta
@PublicApi
public final class Util {

    private Util() { }

    private static void writeClusterTo(IDBasedHierarchicCluster cluster, IDBasedAssigner assigner, String prefix1, String prefixn, StringBuilder target) {
        // prefix1 goes before this cluster's header line and prefixn before every following line.
        // Children append "  +-- " to prefixn for their header and six spaces for their other
        // lines, so the branches line up.
        target.append(prefix1).append("CLUSTER ID: ").append(cluster.getClusterID()).append(" (representant index: ").append(cluster.representant()).append(", member count: ").append(cluster.memberCount()).append(", depth: ").append(cluster.depth()).append(", height: ").append(cluster.height()).append(", preferred level: ").append(assigner.clusterLevel(cluster)).append(")\n");
        // Leaves are listed before child clusters.
        if (!cluster.leaves().isEmpty()) {
            target.append(prefixn).append("  +-- LEAVES: ").append(cluster.leaves().toString()).append('\n');
        }
        if (!cluster.clusters().isEmpty()) {
            for (IDBasedHierarchicCluster c : cluster.clusters()) {
                writeClusterTo(c, assigner, prefixn + "  +-- ", prefixn + "      ", target);
            }
        }
    }

    /**
     * Returns the (preferred) assignment, as a string.
     * @param clustering the clustering, to use
     * @param prefix the prefix (e.g. for indentation) to add to each subcluster string representation
     */
    public static String toMultilineString(IDBasedHierarchicClustering clustering, String prefix) {
        StringBuilder ret = new StringBuilder();
        ret.append(prefix).append("Preferred alignment: ").append(clustering.preferredAlignment()).append('\n');
        IDBasedAssigner assigner = clustering.getPreferredAssigner();
        for (IDBasedHierarchicCluster c : clustering.roots()) {
            writeClusterTo(c, assigner, prefix, prefix, ret);
        }
        return ret.toString();
    }

    /**
     * Returns a new dissimilarity object; such object contains a copy of a set of double values, and uses their
     * absolute difference as dissimilarity.
     * @param values original values in double
     * @return a linear dissimilarity input, created from the given values
     */
    public static DissimilarityInput linearEuclideanDissimilarityInput(double[] values){
        // Copied so later changes to the caller's array do not alter the dissimilarities.
        final double[] v = Arrays.copyOf(values, values.length);
        return new DissimilarityInput() {

            @Override
            public int size() {
                return v.length;
            }

            @Override
            public double dissimilarity(int targetIndex, int queryIndex) {
                // Symmetric and zero for equal indices; values {1.0, 4.5} give dissimilarity(0, 1)
                // = dissimilarity(1, 0) = 3.5.
                return Math.abs(v[targetIndex] - v[queryIndex]);
            }
        };
    }

    /**
     * Returns a json representation of this hierarchic structure.
     *
     * The result is a pretty-printed JSON object with the following fields:
     * <p>
     * <ul>
     * <li>{@code branches}: list of either clusters or leaf JSON objects</li>
     * <li>in cluster JSON object:
     * <ul>
     *     <li>{@code clusterid}: cluster ID (within the entire hierarchy)</li>
     *     <li>{@code level}: preferred level of the cluster</li>
     *     <li>{@code branches}: as defined above</li>
     * </ul></li>
     * <li>in leaf JSON object:
     * <ul>
     *     <li>{@code leafid}: ID of the observable (within the entire hierarchy)</li>
     *     <li>{@code level}: preferred level of the leaf node</li>
     * </ul></li>
     * </ul>
     * <p>
     * Note: for the time being, there is no stable JSON schema available, so this interface might change.
     * It is not intended to be a generic JSON serializer.
     * <p>
     * The output uses \n newlines.
     *
     * @param clustering the clustering object to return in JSON format
     * @return the string representation
     */
    public static String toJsonMixed(IDBasedHierarchicClustering clustering) {
        StringBuilder ret = new StringBuilder(500);
        // With no roots the result is the opening line, a newline, "  ]" and the closing brace.
        ret.append("{ \"branches\": [");
        final IDBasedAssigner assigner = clustering.getPreferredAssigner();
        // The first element gets only a newline before it and every later one a comma and newline,
        // so no trailing comma is produced.
        boolean first = true;
        for (IDBasedHierarchicCluster cluster: clustering.roots()) {
            if (!first) {
                ret.append(",\n");
            } else {
                ret.append('\n');
                first = false;
            }
            toJsonMixedTraverseCluster(cluster, assigner, ret, "    ");
        }
        ret.append("\n  ]\n}");
        return ret.toString();
    }

    /**
     * Traverses a cluster (part of a clustering); converts both leaves and child clusters into JSON.
     *
     * @param cluster the cluster to be converted
     * @param assigner the assigner providing the levels
     * @param builder the string builders to append the cluster
     * @param prefix a prefix to be used in the cluster's lines
     */
    private static void toJsonMixedTraverseCluster(IDBasedHierarchicCluster cluster, IDBasedAssigner assigner, StringBuilder builder, String prefix) {
        builder.append(prefix);
        builder.append("{ \"clusterid\": ");
        builder.append(cluster.getClusterID());
        builder.append(", \"level\": ");
        builder.append(assigner.clusterLevel(cluster));
        builder.append(",\n");
        builder.append(prefix);
        builder.append("  \"branches\": [");
        boolean first = true;
        // Child clusters are written before leaves and share one first flag, so commas separate
        // the combined list. Each nesting level indents four more spaces.
        for (IDBasedHierarchicCluster child: cluster.clusters()) {
            if (!first) {
                builder.append(",\n");
            } else {
                builder.append('\n');
                first = false;
            }
            toJsonMixedTraverseCluster(child, assigner, builder, prefix + "    ");
        }
        for (Integer leafId: cluster.leaves()) {
            if (!first) {
                builder.append(",\n");
            } else {
                builder.append('\n');
                first = false;
            }
            builder.append(prefix);
            builder.append("    { \"leafid\": ");
            builder.append(leafId);
            builder.append(", \"level\": ");
            builder.append(assigner.leafLevel(leafId));
            builder.append(" }");
        }
        builder.append('\n');
        builder.append(prefix);
        builder.append("  ]\n");
        builder.append(prefix);
        builder.append('}');
    }

    private static int countNumberOfClusters(List<? extends HierarchicCluster<?>> clusters) {
        int ret = 0;
        // Each cluster counts itself plus all its descendants; recursion depth equals hierarchy
        // depth.
        for (HierarchicCluster<?> cluster : clusters) {
            ret++;
            ret += countNumberOfClusters(cluster.clusters());
        }
        return ret;
    }

    /**
     * Returns total number of clusters in a hierarchic clustering object.
     * @param c a clustering object
     * @return a nonnegative number
     */
    public static int countNumberOfClusters(HierarchicClustering<?, ? extends HierarchicCluster<?>> c) {
        return countNumberOfClusters(c.roots());
    }

    /**
     * Every cluster contributes at least 1. An empty list yields 0, a root with only leaves 1, and
     * a root whose child holds the leaves 2.
     */
    private static int maxDepth(List<? extends HierarchicCluster<?>> clusters) {
        int ret = 0;
        for (HierarchicCluster<?> cluster : clusters) {
            if (!cluster.leaves().isEmpty()) {
                ret = Math.max(ret, 1);
            }
            ret = Math.max(ret, 1 + maxDepth(cluster.clusters()));
        }
        return ret;
    }

    /**
     * Returns the maximum number of edges from the root to any leaf node.
     *
     * <p>This is not necessarily the highest number of parents from any leaf to the root (i.e. not necessarily {@link HierarchicCluster#depth()}).
     * <p>For an empty hierarchy O returns 0;, for a hierarchy with a single leaf node, we have O=1.
     * In general, there exists a leaf that necessitates O-1 intermediate hierarchy levels to be accessed.
     *
     * @param c a clustering object
     * @return O(c)
     */
    public static int maxDepth(HierarchicClustering<?, ? extends HierarchicCluster<?>> c) {
        return maxDepth(c.roots());
    }

    /**
     * Given a member object and a clustering object, return a human-readable code representing the member's position in the hierarchy.
     * @param member an object that appears in the clustering. "Appears" is determined based on object equality (i.e. {@link Object#equals(Object)})
     * @param clustering the clustering to find the member in.
     * @param <T> the member class
     * @throws IllegalArgumentException if no such cluster exists
     * @return a human-readable string specifying the hierarchical index
     */
    public static <T> String hierarchicIndexOf(T member, HierarchicClustering<T, ? extends HierarchicCluster<T>> clustering){
        // Indices are collected from the member upward, 1-based, then printed root first and
        // comma-separated.
        List<Integer> indices = new ArrayList<>();
        Optional<? extends HierarchicCluster<T>> c = clustering.clusterOf(member);
        if (c.isEmpty()) {
            throw new IllegalArgumentException("Member " + member.toString() + " not found in given clustering.");
        }
        // The clustering named this cluster as the member's owner, so a miss here means the
        // hierarchy is inconsistent.
        int li = c.get().leaves().indexOf(member);
        if (li == -1){
            throw new IllegalStateException("Member not " + member.toString() + "found in its immediate parent cluster.");
        }
        // Within a cluster, child clusters are numbered first and leaves after them. The second
        // leaf of a cluster with two child clusters gets 1 + 2 + 1 = 4; if that cluster is the
        // first child of the third root, the result is "3,1,4".
        indices.add(1 + c.get().clusters().size() + li);
        while(c.get().parent().isPresent()){
            Optional<? extends HierarchicCluster<T>> cp = c.get().parent();
            int ci = cp.get().clusters().indexOf(c.get());
            if (ci == -1){
                throw new IllegalStateException("Child cluster not found in its respective parent.");
            }
            indices.add(1 + ci);
            c = cp;
        }
        int ri = clustering.roots().indexOf(c.get());
        if (ri == -1){
            throw new IllegalStateException("Root cluster not found among roots");
        }

        indices.add(1 + ri);

        StringBuilder ret = new StringBuilder();
        for (int i = indices.size()-1; i >= 0; i--){
            ret.append(indices.get(i));
            if (i != 0){
                ret.append(',');
            }
        }
        return ret.toString();
    }

    /**
     * Traverses a hierarchy in pre-order depth-first mode, invoking a visitor function for each cluster.
     * @param h the hierarchic clustering object to traverse
     * @param preOrderVisitor the visitor
     * @throws NullPointerException in case preOrderVisitor is {@code null}
     */
    public static void traverseSimplePreOrderDfs(IDBasedHierarchicClustering h, SimpleDfsVisitor preOrderVisitor) {
        Objects.requireNonNull(preOrderVisitor);
        traverseSimpleDfs(h, preOrderVisitor, null);
    }

    /**
     * Traverses a hierarchy in post-order depth first mode, invoking a visitor function for each cluster.
     * @param h the hierarchic clustering object to traverse
     * @param postOrderVisitor the visitor
     * @throws NullPointerException in case postOrderVisitor is {@code null}
     */
    public static void traverseSimplePostOrderDfs(IDBasedHierarchicClustering h, SimpleDfsVisitor postOrderVisitor) {
        Objects.requireNonNull(postOrderVisitor);
        traverseSimpleDfs(h, null, postOrderVisitor);
    }

    /**
     * Traverses a hierarchy in depth-first mode, invoking a visitor function for each cluster.
     * No visitor function for a cluster node can be missed, and no invocation of such function happens more than once.
     * @param h the hierarchic clustering object to traverse
     * @param preorderVisitorOrNull the visitor (can be {@code null})
     * @param postorderVisitorOrNull the visitor (can be {@code null})
     */
    public static void traverseSimpleDfs(IDBasedHierarchicClustering h, SimpleDfsVisitor preorderVisitorOrNull, SimpleDfsVisitor postorderVisitorOrNull){
        // Iterative DFS state: path[k] is the cluster at depth k, and choice[k] is its index among
        // its parent's children, or among the roots for k == 0. Both lists always have the same
        // length. Only clusters are visited, never leaves.
        List<IDBasedHierarchicCluster> path = new ArrayList<>();
        List<Integer> choice = new ArrayList<>();
        // Each pass starts on a newly entered cluster, so the pre-order visit below runs exactly
        // once per cluster. The path becomes non-empty once and never empties again, so the loop
        // ends only through endOfDfs or empty roots.
        while (true) {
            if (path.size() > 0) {
                // Visitors receive the live path list, which is changed right after the call. A
                // visitor that keeps it must copy it.
                visit(path, preorderVisitorOrNull);
            }
            if (!path.isEmpty()){
                IDBasedHierarchicCluster cluster = path.get(path.size()-1);
                if (!cluster.clusters().isEmpty()){
                    path.add(cluster.clusters().get(0));
                    choice.add(0);
                } else {
                    boolean endOfDfs = false;
                    // Climbs out of finished subtrees. Each pass post-visits the deepest cluster,
                    // then either moves to its next sibling or pops one level, so the parent gets
                    // its post-order visit on the next pass.
                    do {
                        visit(path, postorderVisitorOrNull);
                        if (path.size() == 1) {
                            // The last root has been post-visited, so the whole hierarchy is done.
                            if (choice.get(0) >= h.roots().size() - 1) {
                                endOfDfs = true;
                                break;
                            }
                            // Otherwise, increase root index and continue
                            choice.set(0, choice.get(0) + 1);
                            path.set(0, h.roots().get(choice.get(0)));
                            break;
                        }
                        // Otherwise, see if the parent level has a next element.

                        int currentLevel = path.size() - 1;
                        // A next sibling exists under path[currentLevel-1]. It replaces the
                        // current entry in place and is pre-visited on the next outer pass.
                        if (choice.get(currentLevel) < path.get(currentLevel-1).clusters().size() - 1) {
                            // Yes, it has

                            path.set(currentLevel, path.get(currentLevel-1).clusters().get(choice.get(currentLevel)+1));
                            choice.set(currentLevel, choice.get(currentLevel)+1);
                            break;
                        }
                        // Need to go up another level and try to find a next sibling there.
                        path.remove(currentLevel);
                        choice.remove(currentLevel);
                    } while (true);
                    // currently expanded cluster does not have any more children in DFS order
                    if (endOfDfs){
                        break;
                    }
                }
            } else {
                // Empty hierarchy: no visitor is ever called.
                if (h.roots().isEmpty()) {
                    break;
                }
                path.add(h.roots().get(0));
                choice.add(0);
            }
        }
    }

    /**
     * A helper function to implement traverseSimpleDfs
     */
    private static void visit(List<IDBasedHierarchicCluster> path, SimpleDfsVisitor visitorOrNull){
        // A null visitor makes this a no-op, which lets one loop in traverseSimpleDfs serve
        // pre-order, post-order or both.
        if (path.isEmpty()) {
            throw new IllegalArgumentException("Path is empty");
        }
        if (visitorOrNull != null) {
            IDBasedHierarchicCluster cluster = path.get(path.size()-1);
            visitorOrNull.visit(path, cluster);
        }
    }

    /**
     * Recursion depth equals hierarchy depth; roots get depth 0 and each level adds 1. A childless
     * cluster gets an empty label list, not null; null comes only after skipChildTraversal returns
     * true. The returned list is unmodifiable, so visitors cannot change sibling labels.
     */
    private static <T> List<T> traversePostOrderDFS(PostOrderDfsVisitor<T> visitor, List<? extends IDBasedHierarchicCluster> clusters, int depth){
        ArrayList<T> ret = new ArrayList<>();
        // Iterates over child clusters...
        for (IDBasedHierarchicCluster cluster : clusters) {
            if (visitor.skipChildTraversal(cluster, depth)){
                ret.add(visitor.visit(cluster,null, depth));
                continue;
            }
            List<T> childLabels = traversePostOrderDFS(visitor, cluster.clusters(), depth + 1);
            // visit called after return from each child
            ret.add(visitor.visit(cluster,childLabels, depth));
        }
        return Collections.unmodifiableList(ret);
    }

    /**
     * A traversal of the hierarchic structure, specified by {@code clustering} in post-order depth-first order; return value of the visitor function is aggregated along the DFS.
     * In particular, if {@code clustering} consists of a single, childless root node X, then this function will return a list containing the result of {@code visitor.visit(X, Collections.<T>emptyList(), 0)}
     *
     * Return values of visitor.visit are passed on to its parent. Calls of visitor.visit() on siblings are done in increasing order of their child indices, which is supposed to be a deterministic (e.g. for DendrogramCluster) but implementation-specific order.
     * @param visitor the visitor to invoke for each cluster
     * @param clustering the clustering to traverse
     * @return concatenation of direct calls of the visitor function.
     * @param <T> the type of the labels returned by the visitor
     */
    public static <T> List<T> traversePostOrderDFS(PostOrderDfsVisitor<T> visitor, IDBasedHierarchicClustering clustering) {
        return traversePostOrderDFS(visitor, clustering.roots(), 0);
    }

    /**
     * A utility to store the coordinates of a cluster's graphical representation (currently, only for dendrogram rendering).
     */
    private static final class ClusterRenderItem {
        // the first row index directly corresponding to an observable
        private final int firstRow;

        // the number of members in the given cluster
        private final int memberCount;

        // the horizontal coordinate of the join, at which the cluster first appeared
        private final int clusterVColumn;

        // the vertical start coordinate of the join
        private final int clusterVRow1;

        // the vertical end coordinate of the join
        private final int clusterVRow2;

        ClusterRenderItem(int firstRow, int memberCount, int clusterVColumn, int clusterVRow1, int clusterVRow2) {
            this.firstRow = firstRow;
            this.memberCount = memberCount;
            this.clusterVColumn = clusterVColumn;
            this.clusterVRow1 = clusterVRow1;
            this.clusterVRow2 = clusterVRow2;
        }

        public int getClusterVColumn() {
            return clusterVColumn;
        }

        public int getClusterVRow1() {
            return clusterVRow1;
        }

        public int getClusterVRow2() {
            return clusterVRow2;
        }

        public int getFirstRow() {
            return firstRow;
        }

        public int getMemberCount() {
            return memberCount;
        }
    }

    private static class DendrogramTextRenderer implements PostOrderDfsVisitor<ClusterRenderItem> {
        private final IDBasedHierarchicClustering clustering;
        private final IDBasedAssigner levels;
        private final List<String> labels;
        private final int cols;
        private final double max;
        private boolean finished = false;
        private final List<char[]> plot;
        private final int[] leafIDs;
        private int nextLRow = 0;


        /**
         * Maps a level in [0, max] linearly onto columns 0..cols-1, truncating. LEAF_ALIGNED
         * mirrors it so level 0 sits at the right edge. Example: cols = 41, max = 2.0, level 0.5
         * gives column 10, or 30 when leaf aligned.
         */
        private int levelToColumn(double level) {
            int cc = (int) ((cols - 1) * level / max);
            if (clustering.preferredAlignment() == HierarchicClustering.Alignment.LEAF_ALIGNED) {
                return cols - cc - 1;
            }
            return cc;
        }


        DendrogramTextRenderer(IDBasedHierarchicClustering clustering, IDBasedAssigner levels, List<String> labels, int cols){
            this.clustering = clustering;
            this.levels = levels;
            this.labels = labels;
            this.cols = cols;
            // A zero maximum level is replaced by 1 to avoid dividing by zero. Every level 0 then
            // lands in column 0, or in the last column when leaf aligned.
            max = levels.maxLevel() == 0 ? 1 : levels.maxLevel();
            plot = new ArrayList<>();
            // One plot row per member of every root, so the plot has as many rows as the hierarchy
            // has members. leafIDs maps each row back to the leaf drawn on it.
            for (IDBasedHierarchicCluster r : clustering.roots()) {
                for (int i = 0; i < r.members().size(); ++i) {
                    char[] a = new char[cols];
                    Arrays.fill(a, ' ');
                    plot.add(a);
                }
            }
            leafIDs = new int[plot.size()];
        }


        @Override
        public boolean skipChildTraversal(IDBasedHierarchicCluster cluster, int depth) {
            if (finished) {
                throw new IllegalStateException();
            }
            return false;
        }

        @Override
        public ClusterRenderItem visit(IDBasedHierarchicCluster cluster, List<ClusterRenderItem> childResults, int depth) {
            if (finished) {
                throw new IllegalStateException();
            }

            int ccol = levelToColumn(levels.clusterLevel(cluster)); // children are on column to the right

            final ClusterRenderItem ri;
            // Rows are handed out in post-order through nextLRow. A cluster's own leaves get rows
            // only after all rows of its child clusters, so they sit below them.
            if (cluster.clusters().isEmpty()) {
                // A childless cluster's vertical line spans exactly its leaf rows; for example
                // three leaves starting at row 4 span rows 4..6.
                ri = new ClusterRenderItem(nextLRow, cluster.leaves().size(), ccol, nextLRow, nextLRow + cluster.leaves().size() - 1);
            } else {
                // With children, the line starts at the midpoint of the first child's line, where
                // that child's link is drawn; a child spanning rows 0..2 links at row 1.
                int r1 = (childResults.get(0).clusterVRow1 + childResults.get(0).clusterVRow2) / 2;
                int r2;
                if (cluster.leaves().isEmpty()) {
                    final ClusterRenderItem lc = childResults.get(childResults.size() - 1);
                    r2 = (lc.clusterVRow1 + lc.clusterVRow2) / 2;
                } else {
                    // Own leaves are drawn below the children, so the line extends down to the
                    // last leaf row.
                    r2 = nextLRow + cluster.leaves().size() - 1;
                }
                ri = new ClusterRenderItem(childResults.get(0).firstRow, cluster.members().size(), ccol, r1, r2);
            }

            // Draw cluster's vertical line
            for (int i=ri.clusterVRow1; i <= ri.clusterVRow2; i++) {
                char[] row = plot.get(i);
                // Only blanks and dashes are overwritten, so '+' junctions and 'o' leaf marks
                // drawn earlier survive.
                if (row[ccol]== ' ' || row[ccol]=='-') {
                    row[ccol] = '|';
                }
            }

            // Draw links to children
            for (int i = 0; i < childResults.size(); ++i) {
                ClusterRenderItem childResult = childResults.get(i);
                int lrow = (childResult.clusterVRow1 + childResult.clusterVRow2) / 2;
                char[] row = plot.get(lrow);
                // Each link row is marked '+' at both the parent and child columns. Dashes fill
                // only the columns strictly between them, and only over blanks.
                if (row[ccol] == '|') {
                    row[ccol] = '+';
                }
                if (row[childResult.clusterVColumn] == '|') {
                    row[childResult.clusterVColumn] = '+';
                }
                for (int j=ccol+1; j < childResult.clusterVColumn; ++j) {
                    if (row[j]==' ') {
                        row[j]='-';
                    }
                }
            }

            // Draw directly attached leaves
            for (int i=0; i<cluster.leaves().size(); i++) {
                // Records which leaf owns this row so render can append its label.
                leafIDs[nextLRow] = cluster.leaves().get(i);
                char[] row = plot.get(nextLRow++);
                int lcol = levelToColumn(levels.leafLevel(cluster.leaves().get(i)));
                if (row[ccol] == '|') {
                    row[ccol] = '+';
                }
                row[lcol] = 'o';
                for (int j=ccol+1; j < lcol; ++j) {
                    if (row[j]==' ') {
                        row[j]='-';
                    }
                }
            }

            return ri;
        }

        public String render(){
            if (finished) {
                throw new IllegalStateException();
            }
            // Drawing happens entirely as a side effect of the traversal; the returned labels are
            // not used.
            Util.traversePostOrderDFS(this, clustering.roots(), 0);
            finished = true;

            StringBuilder ret = new StringBuilder(plot.size()*(cols+10));
            for (int i=0; i < plot.size(); ++i) {
                ret.append(plot.get(i));
                if (labels != null) {
                    ret.append(' ');
                    // labels is indexed by leaf ID, not by row, so it must cover every leaf ID in
                    // the clustering.
                    ret.append(labels.get(leafIDs[i]));
                }
                ret.append('\n');
            }
            return ret.toString();
        }


    }

    /**
     * Renders a hierarchic clustering in vertical, dendrogram format.
     * Alignment option is taken into account for placing leaves.
     * @param clustering the clustering to be written
     * @param levels the associated assigner to be used
     * @param labels the labels to be used (such as molecule identifiers or "smiles"), can be {@code null}
     * @param cols the total number of columns. It must be large enough to accommodate labels + meaningful rendered data.
     * @return the ASCII rendering
     */
    public static String hierarchyToString(IDBasedHierarchicClustering clustering, IDBasedAssigner levels, List<String> labels, int cols) {
        // A new renderer per call, because each one can render only once.
        return new DendrogramTextRenderer(clustering, levels, labels, cols).render();
    }

    /**
     * Utilities to create and fill in scatter plot, whose contents are rendered as character graphics.
     */
    public static class StringScatterPlot {

        /**
         * An empty collection yields 0, so a plot without points gets the range -1..1 after
         * widening.
         */
        private static double min(Collection<Double> values) {
            if (values.isEmpty()) {
                return 0;
            }
            final Iterator<Double> it = values.iterator();
            double ret = it.next();
            while(it.hasNext()) {
                double d = it.next();
                if (d < ret) {
                    ret = d;
                }
            }
            return ret;
        }

        private static double max(Collection<Double> values) {
            if (values.isEmpty()) {
                return 0;
            }
            final Iterator<Double> it = values.iterator();
            double ret = it.next();
            while(it.hasNext()) {
                double d = it.next();
                if (d > ret) {
                    ret = d;
                }
            }
            return ret;
        }


        private static StringBuilder append(StringBuilder b, char c, int count) {
            // Rejects negative counts, which makes toString throw when labels do not fit.
            if (count < 0) {
                throw new IllegalArgumentException("Negative count " + count);
            }
            for (int i=0; i< count; ++i) {
                b.append(c);
            }
            return b;
        }

        private final List<Double> x = new ArrayList<>();
        private final List<Double> y = new ArrayList<>();

        public void addDataPoint(double x, double y) {
            this.x.add(x);
            this.y.add(y);
        }

        /**
         * Renders the points in a frame exactly cols characters wide and rows lines high,
         * including borders and optional labels, scaled to the bounding box of the data.
         */
        public  String toString(int cols, int rows, boolean xlabels, boolean ylabels) {
            double xmin = min(x);
            double xmax = max(x);
            double ymin = min(y);
            double ymax = max(y);
            // A zero range is widened by one on each side to avoid dividing by zero. If every x is
            // 5, the range becomes 4..6 and every point lands in the middle column.
            if (xmin == xmax) {
                xmin = xmin - 1;
                xmax = xmax + 1;
            }
            if (ymin == ymax) {
                ymin = ymin - 1;
                ymax = ymax + 1;
            }

            final StringBuilder ret = new StringBuilder(cols * (rows+1));
            String ylead;
            String ymins;
            String ymaxs;
            int px;
            if (ylabels) {
                String s1 = Double.toString(ymin);
                String s2 = Double.toString(ymax);
                StringBuilder lb = new StringBuilder();
                // The label margin is one wider than the longer y label. Each label is
                // right-aligned in it and followed by a space, so "-1.0" and "1.0" give "-1.0 "
                // and " 1.0 ".
                append(lb, ' ', Math.max(s1.length(), s2.length())+1);
                ylead = lb.toString();
                StringBuilder b1 = new StringBuilder();
                append(b1, ' ', ylead.length() - s1.length() - 1);
                b1.append(s1);
                b1.append(' ');
                ymins = b1.toString();

                StringBuilder b2 = new StringBuilder();
                append(b2, ' ', ylead.length() - s2.length() - 1);
                b2.append(s2);
                b2.append(' ');
                ymaxs = b2.toString();
                // Two columns go to the left and right borders.
                px = cols - 2 - ylead.length();
            } else {
                ymins = "";
                ymaxs = "";
                ylead = "";
                px = cols - 2;
            }

            final int py;
            if (xlabels) {
                // Two rows go to the top and bottom borders, and one more to the x label line.
                py = rows - 3;
            } else {
                py = rows - 2;
            }

            final BitSet plot = new BitSet(px * py);

            for (int i=0; i < x.size(); ++i) {
                final double dx = x.get(i);
                final double dy = y.get(i);
                // Linear map onto 0..px-1 and 0..py-1, with y inverted so ymax lands on the top
                // row. With px = 10 and x range 0..9, dx = 4.5 gives column 4. Points that fall
                // into one cell show as a single '#'.
                int xx = (int) ((px-1)*(dx-xmin) / (xmax-xmin));
                int yy = (int) ((py-1)*(ymax-dy) / (ymax-ymin));
                // Row-major cell index, read back the same way when drawing.
                plot.set(xx + yy*px);
            }

            ret.append(ylead);
            ret.append('+');
            append(ret, '-', px);
            ret.append("+\n");
            for (int i=0; i < py; ++i) {
                if (i==0) {
                    ret.append(ymaxs);
                } else if (i == py-1) {
                    ret.append(ymins);
                } else {
                    ret.append(ylead);
                }
                ret.append('|');
                for (int j=0; j<px; ++j) {
                    ret.append(plot.get((px*i) + j) ? '#' : ' ');
                }
                ret.append("|\n");
            }
            ret.append(ylead);
            ret.append('+');
            append(ret, '-', px);
            ret.append("+\n");
            if (xlabels) {
                ret.append(ylead);
                ret.append(' ');
                String xmins = Double.toString(xmin);
                String xmaxs = Double.toString(xmax);
                ret.append(xmins);
                // Fills the gap so xmax ends one column before the right border. Throws
                // IllegalArgumentException when the two x labels together are longer than px.
                append(ret, ' ', px-xmins.length()-xmaxs.length());
                ret.append(xmaxs);
                ret.append('\n');
            }

            return ret.toString();
        }
    }


}
