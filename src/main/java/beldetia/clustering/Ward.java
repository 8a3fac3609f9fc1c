/*
 * Builds a Ward hierarchy, either by joining loaded compounds along reciprocal nearest-neighbour
 * chains or by reading a merge list, then writes the merges or cuts the hierarchy into clusters.
 * run picks the path from mode. Both merge and readMerges yield Merge records in which a negative
 * id -k names the k-th merge. byDistance orders those merges by height, and Partition, a
 * union-find, applies them in that order for writeClusters and writeKelley. The setters must be
 * called before run, and space is filled only when descriptors are loaded.
 */
package beldetia.clustering;

import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicApi;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

/**
 * Ward type clustering using the RNN approach. Compounds and merged clusters are joined pair by
 * pair along chains of nearest neighbours by Ward's distance; the merge list can be written, or
 * cut into a given number of clusters.
 */
@PublicApi
public class Ward extends Common {

    /**
     * Target cluster count. At 0 or below every merge is applied, leaving one cluster; at the
     * compound count or above none is, leaving all singletons.
     */
    private int clusterCount = 0;
    private boolean showCentroids = false;
    private boolean singletonsNegative = false;
    /**
     * 0: merges and clusters, 1: merges only, 2: clusters from a merge list.
     */
    private int mode = 0;
    /**
     * Null means no Kelley statistics are written.
     */
    private String kelleyFile = null;

    /**
     * The loaded compounds; null when the merge list is read.
     */
    private ChemicalSpace space = null;

    /**
     * One merge: the ids of the joined parts and their Ward distance.
     */
    private static class Merge {
        /**
         * A nonnegative value is a compound id; a negative value -k is the k-th earlier merge.
         */
        final int first;
        final int second;
        final float distance;

        Merge(int first, int second, float distance) {
            this.first = first;
            this.second = second;
            this.distance = distance;
        }
    }

    public void setInput(ConnectionHandler conh, String querySQL) throws SQLException {
        // Each setInput clears the other source, so run reads from exactly one.
        input = null;
        db_input = new SpaceDBLoader(conh, querySQL);
    }

    public void setInput(String fileName) throws FileNotFoundException {
        input = new FileInputStream(fileName);
        db_input = null;
    }

    public void setInput(InputStream is) {
        input = is;
        db_input = null;
    }

    /**
     * Sets the file the Kelley penalty of each cluster count is written into.
     */
    public void setKelleyStats(String fileName) {
        kelleyFile = fileName;
    }

    /**
     * Sets the number of clusters to form.
     */
    public void setClusterCount(int count) {
        clusterCount = count;
    }

    /**
     * Sets whether the central compound of each cluster is marked in the output.
     */
    public void setCentralShown(boolean b) {
        showCentroids = b;
    }

    /**
     * Sets whether singletons get negative cluster ids.
     */
    public void setSingletonNegative(boolean b) {
        singletonsNegative = b;
    }

    /**
     * Sets the mode: 0 computes the merges and writes the clusters, 1 computes and writes the
     * merges, 2 reads the merges from the input and writes the clusters.
     */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /**
     * Runs the clustering.
     */
    public void run() throws ClusteringException, IOException, SQLException, InvalidLicenseKeyException {
        startTime = System.currentTimeMillis();
        List<ACompoundInTheSpace> leaves = new ArrayList<>();
        List<Merge> merges;
        if (mode == 2) {
            if (kelleyFile != null) {
                // Kelley statistics sum distances taken from the loaded space, which this mode
                // never loads.
                throw new ClusteringException("Kelley statistics need descriptor input");
            }
            if (input == null) {
                // A merge list is parsed only from a stream; database input carries descriptors,
                // not merges.
                throw new ClusteringException("The merge list is read from a file or the standard input");
            }
            merges = readMerges(leaves);
        } else {
            checkWeights();
            if (fpSize % 32 != 0) {
                throw new ClusteringException("Binary fingerprint size must be dividable by 32");
            }
            // A stream or file source takes precedence over a database loader.
            SpaceLoader loader = input != null ? new SpaceInputStream(input) : db_input;
            space = loader.loadSpace(fpSize, dimensions, weights, !generateID);
            // leaves keep every original compound; merge works on a separate active set.
            leaves.addAll(space);
            merges = merge();
            if (kelleyFile != null) {
                writeKelley(leaves, merges);
            }
        }
        // Mode 1 writes one row per merge: first id, second id, distance. Every other mode falls
        // through to cutting the hierarchy into clusters.
        if (mode == 1) {
            for (Merge m : merges) {
                output.setInt(m.first);
                output.setInt(m.second);
                output.setFloat(m.distance);
                output.writeln();
            }
        } else {
            writeClusters(leaves, merges);
        }
    }

    /**
     * The reciprocal nearest neighbour algorithm: a chain of nearest neighbours grows until its
     * last two compounds are each other's nearest, and those two are joined.
     */
    private List<Merge> merge() {
        float w = weights[0];
        // A separate set lets compounds be removed and joined clusters added without changing
        // space.
        ChemicalSpace active = new ChemicalSpace(weights, fpSize, dimensions);
        active.addAll(space);
        List<Merge> merges = new ArrayList<>();
        List<ACompoundInTheSpace> chain = new ArrayList<>();
        while (active.size() > 1) {
            if (chain.isEmpty()) {
                // When the chain has been used up by joins, a new one starts from whichever
                // compound is first in the active set.
                chain.add((ACompoundInTheSpace) active.get(0));
            }
            ACompoundInTheSpace last = chain.get(chain.size() - 1);
            ACompoundInTheSpace next = last.getFirstNeighbour(active, 1, w);
            ACompoundInTheSpace previous = chain.size() > 1 ? chain.get(chain.size() - 2) : null;
            // on a tie the chain's previous compound counts as the nearest, so the chain can't cycle
            if (previous == null || last.wardDistance(previous, w) > last.wardDistance(next, w)) {
                // last is strictly nearer to next than to previous, so the chain grows by one.
                chain.add(next);
                continue;
            }
            // previous and last are each other's nearest, so both leave the chain tail; the rest
            // of the chain stays and resumes from its new last compound.
            chain.remove(chain.size() - 1);
            chain.remove(chain.size() - 1);
            active.remove(previous);
            active.remove(last);
            // merges.size() is read before the add below, so it equals the index this merge gets
            // in the list.
            ACompoundInTheSpace joined = new ACompoundInTheSpace(merges.size(), previous, last);
            merges.add(new Merge(previous.getId(), last.getId(), previous.wardDistance(last, w)));
            // Any active compound whose stored neighbours include a removed part drops them, so
            // its next getFirstNeighbour call is measured against the joined cluster instead.
            for (Iterator i = active.iterator(); i.hasNext(); ) {
                ACompoundInTheSpace c = (ACompoundInTheSpace) i.next();
                if (c.isANeighbour(previous) || c.isANeighbour(last)) {
                    c.clearNeighbours();
                }
            }
            active.add(joined);
        }
        // Each pass that joins removes two items and adds one, so n compounds end after n-1 merges
        // with one item left.
        return merges;
    }

    /**
     * Reads a merge list, one merge a line: the two ids and the distance.
     */
    private List<Merge> readMerges(List<ACompoundInTheSpace> leaves) throws IOException {
        BufferedReader br = new BufferedReader(new InputStreamReader(input));
        List<Merge> merges = new ArrayList<>();
        String line;
        while ((line = br.readLine()) != null) {
            StringTokenizer st = new StringTokenizer(line);
            // Blank lines are skipped. Otherwise a line needs at least three tokens; fewer throw
            // NoSuchElementException, and extra tokens are ignored.
            if (!st.hasMoreTokens()) {
                continue;
            }
            Merge m = new Merge(Integer.parseInt(st.nextToken()), Integer.parseInt(st.nextToken()),
                    Float.parseFloat(st.nextToken()));
            for (int id : new int[] {m.first, m.second}) {
                // Negative ids name earlier merges, so only compound ids add leaves, each
                // constructed with its position in leaves.
                if (id >= 0) {
                    leaves.add(new ACompoundInTheSpace(leaves.size(), id, null, 0, null));
                }
            }
            merges.add(m);
        }
        return merges;
    }

    /**
     * Returns the indexes of the merges in the order they are applied: lowest height first, the
     * earlier merge first on ties. A merge's height is the larger of its own distance and its
     * parts' heights, so a merge never comes before its parts, even where Ward's distance drops.
     */
    private static List<Integer> byDistance(List<Merge> merges) {
        List<Integer> sorted = new ArrayList<>();
        float[] height = new float[merges.size()];
        for (int i = 0; i < merges.size(); i++) {
            Merge m = merges.get(i);
            // Worked example: merge 0 joins two compounds at 2.0, and merge 1 joins -1 with a
            // compound at 1.5. Merge 1 then gets height max(1.5, 2.0) = 2.0. This needs every
            // referenced merge to come earlier in the list, since its height must already be set.
            height[i] = Math.max(m.distance, Math.max(m.first < 0 ? height[-m.first - 1] : 0,
                    m.second < 0 ? height[-m.second - 1] : 0));
            sorted.add(i);
        }
        // List.sort is stable, so equal heights keep merge order and a merge still follows its
        // parts.
        sorted.sort(Comparator.comparingDouble(i -> height[i]));
        return sorted;
    }

    /**
     * Union-find over the leaves (0..n-1) and the merged clusters (n + merge index).
     */
    private static final class Partition {
        /**
         * Nodes 0..n-1 are leaves and node n+k is the k-th merge; each node starts as its own
         * root.
         */
        private final int[] parent;
        private final Map<Integer, Integer> nodeOfId = new HashMap<>();
        private final int leafCount;

        Partition(List<ACompoundInTheSpace> leaves, int mergeCount) {
            leafCount = leaves.size();
            parent = new int[leafCount + mergeCount];
            for (int i = 0; i < parent.length; i++) {
                parent[i] = i;
            }
            for (int i = 0; i < leafCount; i++) {
                nodeOfId.put(leaves.get(i).getId(), i);
            }
        }

        int find(int node) {
            while (parent[node] != node) {
                // Path halving: each step links the node to its grandparent, which shortens later
                // finds.
                node = parent[node] = parent[parent[node]];
            }
            return node;
        }

        private int node(int id) {
            // With 5 leaves, id -1 maps to node 5 (merge 0) and id -3 to node 7. A compound id
            // missing from the leaves gives a null that fails on unboxing.
            return id < 0 ? leafCount - id - 1 : nodeOfId.get(id);
        }

        /**
         * Applies a merge; returns the roots of its two parts before the join.
         */
        int[] apply(Merge m, int index) {
            int[] roots = {find(node(m.first)), find(node(m.second))};
            // The merge's own node becomes the shared root; it is still its own parent from the
            // constructor, so it is the root of the joined set.
            parent[roots[0]] = leafCount + index;
            parent[roots[1]] = leafCount + index;
            return roots;
        }
    }

    private void writeClusters(List<ACompoundInTheSpace> leaves, List<Merge> merges) throws SQLException {
        int n = leaves.size();
        Partition p = new Partition(leaves, merges.size());
        List<Integer> sorted = byDistance(merges);
        // Each applied merge removes one cluster. With n = 10 and a target of 3, the 7 lowest
        // merges are applied, leaving 3 clusters.
        for (int i = 0; i < Math.min(sorted.size(), Math.max(0, n - clusterCount)); i++) {
            p.apply(merges.get(sorted.get(i)), sorted.get(i));
        }
        // members in ascending id; clusters in the order of their smallest member id
        List<ACompoundInTheSpace> byId = new ArrayList<>(leaves);
        byId.sort(null);
        Map<Integer, WardCluster> clusters = new HashMap<>();
        List<WardCluster> ordered = new ArrayList<>();
        for (ACompoundInTheSpace c : byId) {
            // The union-find root identifies the cluster. Because compounds arrive in ascending
            // id, the first member seen opens the cluster and sets its place in ordered.
            WardCluster cl = clusters.get(p.find(c.getIndex()));
            if (cl == null) {
                cl = new WardCluster(c, 0);
                clusters.put(p.find(c.getIndex()), cl);
                ordered.add(cl);
            } else {
                cl.add(c);
            }
        }
        // With onlyStat, rows are suppressed and statistics are forced on.
        if (onlyStat) {
            statsNeeded = true;
        }
        if (!onlyStat) {
            output.printHeader(showCentroids);
        }
        int clid = 1;
        int sid = -1;
        int singletonCounter = 0;
        List<WardCluster> nonSingletons = new ArrayList<>();
        for (WardCluster cl : ordered) {
            // With singletonsNegative, singletons take -1, -2, … and other clusters take 1, 2, …
            // in order; otherwise every cluster shares the positive sequence.
            cl.setId(singletonsNegative && cl.size() == 1 ? sid-- : clid++);
            if (cl.size() > 1) {
                nonSingletons.add(cl);
            } else {
                singletonCounter++;
            }
            if (!onlyStat) {
                int rank = 0;
                for (Object o : cl) {
                    ACompoundInTheSpace c = (ACompoundInTheSpace) o;
                    if (showCentroids) {
                        // The centroid flag compares identity with the compound getCentroid
                        // returns for the fingerprint weight.
                        output.process(c.getId(), cl.getId(), ++rank, c == cl.getCentroid(weights[0]), 0);
                    } else {
                        output.process(c.getId(), cl.getId(), ++rank, 0);
                    }
                }
            }
        }
        if (statsNeeded) {
            statStream.println();
            statStream.println("STATISTICS");
            statStream.println();
            statStream.println("Number of objects = " + n);
            statStream.println("Number of clusters (without singletons) = " + nonSingletons.size());
            statStream.println("Number of singletons = " + singletonCounter);
            statStream.println();
            statStream.println("List of clusters (without singletons):");
            statStream.println("clid\tsize" + (showCentroids ? "\tcentr" : ""));
            for (WardCluster cl : nonSingletons) {
                statStream.println(cl.getId() + "\t" + cl.size()
                        + (showCentroids ? "\t" + cl.getCentroid(weights[0]).getId() : ""));
            }
            statStream.println();
        }
    }

    /**
     * Writes the Kelley penalty of each cluster count from n-1 down to 1.
     */
    private void writeKelley(List<ACompoundInTheSpace> leaves, List<Merge> merges) throws IOException {
        int n = leaves.size();
        Partition p = new Partition(leaves, merges.size());
        // members and summed pairwise distance of each cluster of more than one compound, by root
        Map<Integer, List<ACompoundInTheSpace>> members = new HashMap<>();
        Map<Integer, Double> sums = new HashMap<>();
        for (int i = 0; i < n; i++) {
            // Each leaf starts as a one-member cluster keyed by its leaf node, which is also its
            // initial root.
            members.put(i, new ArrayList<>(List.of(leaves.get(i))));
        }
        List<Integer> sorted = byDistance(merges);
        double[] spread = new double[n];
        for (int i = 0; i < sorted.size(); i++) {
            int index = sorted.get(i);
            // Merges are applied in height order, the same order writeClusters uses to cut the
            // tree.
            int[] roots = p.apply(merges.get(index), index);
            List<ACompoundInTheSpace> a = members.remove(roots[0]);
            List<ACompoundInTheSpace> b = members.remove(roots[1]);
            // The joined cluster's sum of pairwise distances is the two parts' sums plus every
            // cross pair. A singleton has no entry, so it adds 0.
            double sum = sums.getOrDefault(roots[0], 0.0) + sums.getOrDefault(roots[1], 0.0);
            sums.remove(roots[0]);
            sums.remove(roots[1]);
            for (ACompoundInTheSpace x : a) {
                for (ACompoundInTheSpace y : b) {
                    sum += space.distance(x, y);
                }
            }
            a.addAll(b);
            // The joined cluster is keyed by the merge node, which apply just made the root of
            // both parts.
            members.put(n + index, a);
            sums.put(n + index, sum);
            double total = 0;
            // sums holds only clusters of two or more members, so each pair count is at least 1: 1
            // for two members, 3 for three. total adds each cluster's mean pairwise distance.
            for (Map.Entry<Integer, Double> e : sums.entrySet()) {
                int size = members.get(e.getKey()).size();
                total += e.getValue() / (size * (size - 1) / 2);
            }
            // After merge i (counted from 0), n-i-1 clusters remain. With n = 4, the first merge
            // fills spread[3] and the last fills spread[1]; spread[0] stays unused.
            spread[n - i - 1] = total / sums.size();
        }
        double min = Double.MAX_VALUE;
        double max = -Double.MAX_VALUE;
        // Only cluster counts 1..n-1 enter the range used for scaling.
        for (int k = 1; k < n; k++) {
            min = Math.min(min, spread[k]);
            max = Math.max(max, spread[k]);
        }
        try (PrintStream out = new PrintStream(kelleyFile)) {
            for (int k = n - 1; k >= 1; k--) {
                // The spread is scaled into 0..n-2 and the cluster count is added, so the penalty
                // runs from 1+k upward. If all spreads are equal, the penalty is just 1+k.
                double scaled = max > min ? (n - 2) * (spread[k] - min) / (max - min) : 0;
                out.println(k + "\t" + (float) (scaled + 1 + k));
            }
        }
    }
}
