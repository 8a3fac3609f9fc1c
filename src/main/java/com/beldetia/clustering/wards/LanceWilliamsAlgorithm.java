package com.beldetia.clustering.wards;

import beldetia.license.LicenseHandler;
import beldetia.util.progress.ProgressObserver;

import com.beldetia.clustering.common.DissimilarityInput;
import com.beldetia.clustering.common.HierarchicClustering;
import com.beldetia.clustering.common.IDBasedAssignerBuilder;
import com.beldetia.clustering.common.IDBasedHierarchicClusterBuilder;
import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.clustering.common.PhasedProgressObserver;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.Arrays;
import java.util.BitSet;
import java.util.concurrent.CancellationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Generic implementation of an hierachic clustering algorithm defined by the Lance-Williams formula.
 *
 * Pseudocode highlights
 * <ol>
 * <li> Iteratively join most similar structure (use site of previous 'found' structures and def of cluster dist)
 * </ol>
 */
@Beta
@PublicApi
public final class LanceWilliamsAlgorithm {

    private static final Log LOG = LogFactory.getLog(LanceWilliamsAlgorithm.class);

    /**
     * Absolute tolerance for rounding in the merge formula. A merged distance below the merge
     * level by at most this much is raised to the level, and a larger drop is an error.
     */
    private static final double EPS = 1e-6;

    /**
     * Static class
     */
    private LanceWilliamsAlgorithm() {

    }

    /**
     * Calculate the pairwise distance matrix of the given input
     *
     * @param di
     *            The input distance
     * @param po
     *            The progress observer
     * @return the pairwise distance matrix dij (0 &lt;= i &lt; size, 0 &lt;= j &lt; i)
     */
    public static double[][] calculateDissimilarityMatrix(DissimilarityInput di, ProgressObserver po) {
        LicenseHandler.getInstance().checkLicense("JKlustor");

        // With fewer than two objects there is no pair to measure or merge.
        if (di.size() < 2) {
            throw new IllegalArgumentException("At least 2 inputs expected, got " + di.size());
        }

        // Lower-triangular layout: row i holds distances to 0..i-1 only, so readers must index
        // with the larger index first. For 4 inputs the rows have lengths 0, 1, 2, 3, which makes
        // 6 values.
        double[][] d = new double[di.size()][];

        if (LOG.isTraceEnabled()) {
            LOG.trace("Collect pairwise dissimilarities");
        }

        //collect pairwise distances in an array (dij where 0 <= i < size, 0 <= j < i)
        try (ProgressObserver observer = po) {
            // The total is the pair count. Row i reports i units, and 1 + 2 + ... + (size-1)
            // equals that total; for size 4, 1+2+3 = 6.
            po.switchToDeterminate(di.size() * (di.size() - 1) / 2);
            d[0] = new double[0];
            for (int i = 1; i<di.size(); i++ ) {
                d[i] = new double[i]; //note: distance from self is not saved
                for (int j = 0; j<i; j++) {
                    d[i][j] = di.dissimilarity(i, j);
                }

                po.worked(i);
                // Cancellation is checked once per row, not per pair.
                if (po.isCancelled()) {
                    throw new CancellationException();
                }
            }
        }
        return d;
    }

    /**
     * Runs the clustering algorithm with the given input and specific merge definition
     *
     * @param di
     *            The dissimilarity input structure representing the set of objects to cluster
     * @param merge
     *            The merge rule
     * @param ppo
     *            The progress observer
     * @return the hierarchical clustering
     * @throws CancellationException
     *             If the progress observer cancelled the clustering
     */
    public static IDBasedHierarchicClustering cluster(DissimilarityInput di, LanceWilliamsMerge merge,
            PhasedProgressObserver ppo) throws CancellationException {

        double[][] d;

        try (ProgressObserver po = ppo.phase("Collect pairwise dissimilarities")) {
            d = calculateDissimilarityMatrix(di, po);
        }

        try (ProgressObserver po = ppo.phase("Grow clusters")) {
            return cluster(d, merge, po);
        }
    }

    /**
     * Runs the clustering algorithm with the given input and specific merge definition
     *
     * @param d
     *            The given pairwise distance
     * @param merge
     *            The merge rule
     * @param po
     *            The progress observer
     * @return the hierarchical clustering
     * @throws CancellationException
     *             If the progress observer cancelled the clustering
     */
    public static IDBasedHierarchicClustering cluster(double[][] d, LanceWilliamsMerge merge,
            ProgressObserver po) throws CancellationException {
        LicenseHandler.getInstance().checkLicense("JKlustor");

        // The matrix is updated in place by the merges, so a caller reusing d afterwards sees
        // merged distances.
        int size = d.length;

        if (LOG.isDebugEnabled()) {
            LOG.debug("Invoke " + merge.toString() + " on " + size + " items");
        }

        if (size < 2) {
            throw new IllegalArgumentException("At least 2 inputs expected, got " + size);
        }

        final IDBasedHierarchicClusterBuilder b = new IDBasedHierarchicClusterBuilder(HierarchicClustering.Alignment.LEAF_ALIGNED);
        final IDBasedAssignerBuilder a = new IDBasedAssignerBuilder();

        // A set bit means the index still stands for a cluster. A merge keeps the larger index
        // besti and clears bestj.
        BitSet alive = new BitSet(size);
        alive.set(0, size);
        // -1 means the index is still a single structure; otherwise it holds the builder's ID for
        // the cluster grown there.
        int[] cid = new int[size];
        Arrays.fill(cid, -1);
        // Cluster sizes, used as weights by the merge formula.
        int[] csiz = new int[size];
        Arrays.fill(csiz, 1);

        if (LOG.isTraceEnabled()) {
            LOG.trace("Start iterative grouping");
        }

        try (ProgressObserver observer = po) {
            // Each round removes exactly one alive index, so there are always size-1 merges.
            po.switchToDeterminate(size - 1);

            while (alive.cardinality() > 1) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("New round");
                }

                int besti = -1; //row of the closest pair
                int bestj = -1; //column of the closest pair, bestj < besti
                // Only a placeholder; the besti == -1 test takes the first pair unconditionally.
                double bestd = -1;

                //find closest pair
                for (int i = alive.nextSetBit(0); i >= 0; i = alive.nextSetBit(i + 1)) {
                    for (int j = alive.nextSetBit(0); j < i; j = alive.nextSetBit(j + 1)) {
                        // Strict comparison keeps the first minimum in scan order, so ties resolve
                        // to the smallest i, then the smallest j.
                        if (besti == -1 || d[i][j] < bestd) {
                            besti = i;
                            bestj = j;
                            bestd = d[i][j];
                        }
                    }
                }
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Best i: " + besti + " best j " + bestj + " bestd " + bestd);
                }

                //merge
                int ncid = b.addNewCluster();
                if (LOG.isTraceEnabled()) {
                    LOG.trace("  New cluster ID: " + ncid);
                }

                if (cid[besti] == -1) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("  i (" + besti + ") is a structure");
                    }
                    b.addStructureToCluster(besti, ncid); //atom i
                } else {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("  i (" + besti + ") is a cluster, cid: " + cid[besti]);
                    }
                    b.addChildCluster(cid[besti], ncid); //cluster i
                }
                if (cid[bestj] == -1) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("  j (" + bestj + ") is a structure");
                    }
                    b.addStructureToCluster(bestj, ncid); //atom j
                } else {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("  j (" + bestj + ") is a cluster, cid: " + cid[bestj]);
                    }
                    b.addChildCluster(cid[bestj], ncid); //cluster j
                }

                // The level is the merge distance. The monotonic guard below keeps later levels no
                // lower than this one.
                a.setClusterLevel(ncid, bestd); //level

                // Sizes are read before csiz[besti] grows at the end of the round, since the
                // formula needs pre-merge sizes.
                int ni = csiz[besti];
                int nj = csiz[bestj];
                double dij = bestd;

                //row[besti] = Lance-Williams(row[besti], row[bestj], row[k]);
                for (int k = alive.nextSetBit(0); k >= 0; k = alive.nextSetBit(k + 1)) {
                    if (k != besti && k != bestj) {
                        int nk = csiz[k];
                        // Triangular storage: the larger index selects the row.
                        double dik = d[Math.max(besti, k)][Math.min(besti, k)];
                        double djk = d[Math.max(bestj, k)][Math.min(bestj, k)];

                        double dijk = merge.dijk(ni, nj, nk, dij, dik, djk);

                        // clustering is monotonic, thus dist of nij and k must be greater than or equal to i and j
                        // a negligible violation (within EPS) is corrected, a larger one is an error
                        double dijkCorrected;
                        // Example: dij = 2.0 and dijk = 1.9999995 is within EPS and becomes 2.0,
                        // while dijk = 1.9 throws.
                        if (dijk < dij) {
                            if (dijk < dij - EPS) {
                                throw new IllegalStateException(
                                        "Distance of merging clusters " + besti + " - " + bestj + " (" + dij + ")"
                                        + " must be no worse than the distance of merged cluster and cluster " + k
                                        + " (" + dijk + ").");
                            }
                            dijkCorrected = dij;
                        } else {
                            dijkCorrected = dijk;
                        }

                        // The result goes into besti's slot. bestj's entries become stale but are
                        // never read again once bestj is cleared.
                        d[Math.max(besti, k)][Math.min(besti, k)] = dijkCorrected;
                    }
                }

                //j is merged into i, only i stays alive
                alive.clear(bestj);

                // Updated only after both children were attached, because the branches above read
                // the old IDs.
                cid[besti] = ncid;
                csiz[besti] += csiz[bestj];

                po.worked(1);
                if (po.isCancelled()) {
                    throw new CancellationException();
                }
            }
        }

        //set representants
        for (int i = 0; i<size; i++) {
            // Structures are walked in ascending order, and each sets itself on every ancestor
            // still lacking a representant. Stopping at a set one is valid because an earlier walk
            // already set everything above it, so each cluster gets its lowest-index structure.
            for (int c = b.clusterOf(i); !b.isClusterRepresentantSet(c); c = b.getParentClusterID(c)) {
                b.setClusterRepresentant(i, c);
                // The root has no parent, so the walk ends before asking for one.
                if (!b.hasParent(c)) {
                    break;
                }
            }
        }

        if (LOG.isTraceEnabled()) {
            LOG.trace("Builder state:\n" + b.toDetailedString());
        }

        return b.build(a);
    }
}
