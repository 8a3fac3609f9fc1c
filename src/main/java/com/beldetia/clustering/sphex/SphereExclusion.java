package com.beldetia.clustering.sphex;

import beldetia.license.LicenseHandler;
import beldetia.util.progress.ProgressObserver;

import com.beldetia.clustering.common.DissimilarityInput;
import com.beldetia.clustering.common.IDBasedClusterBuilder;
import com.beldetia.clustering.common.IDBasedSingleLevelClustering;
import com.beldetia.clustering.common.PhasedProgressObserver;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.CancellationException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Sphere exclusion clustering.
 */
@Beta
@PublicApi
public final class SphereExclusion {

    private static final Log LOG = LogFactory.getLog(SphereExclusion.class);

    private SphereExclusion() {
    }
 
    /**
     * Supplies the starting radius for the adaptive search.
     */
    private static interface InitialGuess {
        public double guess(DissimilarityInput di);
    }

    private static final class FirstTwoElements implements InitialGuess {

        @Override
        public double guess(DissimilarityInput di) {
            // adaptiveSPHEX handles single element input before calling this, so from there it is
            // reached only with two or more structures.
            if (di.size() < 2) {
                throw new IllegalArgumentException("At least two element expected, got " + di.size());
            }
            return di.dissimilarity(0, 1);
        }
    }

    /**
     * Sphere exclusion clustering with a constant radius.
     *
     * Granule centroids are identified using sphere exclusion algorithm with a constant
     * radius and the input data set is classified to the identified centroids.
     *
     * This method checks the JKlustor license before running.
     *
     * @param radius radius (for example 0.2)
     * @param di input to be classified
     * @param ppo observe the progress of the calculation
     * @return sphere exclusion clustering that covers the data set
     */
    public static IDBasedSingleLevelClustering fixedSPHEX(double radius, DissimilarityInput di,
            PhasedProgressObserver ppo) throws CancellationException {
        LicenseHandler.getInstance().checkLicense("JKlustor");
        if (radius <= 0.0) {
            throw new IllegalArgumentException("Positive radius expected, got " + radius);
        }
        if (di.size() == 0) {
            throw new IllegalArgumentException("Empty input.");
        }
        final int[] centroids;
        try (ProgressObserver po = ppo.phase("Identify centroids")) {
            // With Integer.MAX_VALUE as the limit the count can never exceed it, so the Optional
            // is always present.
            centroids = sphexCentroids(radius, Integer.MAX_VALUE, di, po).get();
        }
        try (ProgressObserver po = ppo.phase("Classify input")) {
            return sphexClassify(centroids, di, po);
        }
    }
    
    /**
     * Sphere exclusion clustering with a variable radius.
     *
     * Granule centroids are identified using sphere exclusion algorithm using 
     * variable radius, the structures are classified into granules in the final step.
     *
     * This method checks the JKlustor license before running.
     *
     * @param initialMinCC requested minimum number of clusters; if no radius
     *             reaching it is found, the best effort result is returned
     *             this parameter is suggested to be at least 2
     * @param maxCC the final number of clusters is guaranteed not to be greater than 
     *             maxCC
     *             this parameter should be always at least minCC
     * @param di input to be clustered
     * @param ppo Observe the process fire and catch cancel event
     * @return adaptive sphere exclusion clustering that covers the data set
     */
    public static IDBasedSingleLevelClustering adaptiveSPHEX(int initialMinCC, int maxCC, DissimilarityInput di,
            PhasedProgressObserver ppo) throws CancellationException {
        LicenseHandler.getInstance().checkLicense("JKlustor");
        
        // Input Cases:
        //
        // Input is empty - this is invalid input
        // Input has single element - this input will be assigned to the only cluster
        // Input has more element - the radius is searched for: it is shrunk while
        // too few clusters are found and grown while too many are found, until
        // an acceptable clustering is found or the number of valid attempts
        // is exhausted, in which case the best valid attempt is used.

        if (di.size() == 0) {
            throw new IllegalArgumentException("Empty list as input.");
        }
        
        // A single structure cannot be searched, since the initial guess needs two, so it forms
        // the only cluster.
        if (di.size() == 1) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Single element list as input.");
            }
            final IDBasedClusterBuilder builder = new IDBasedClusterBuilder();
            builder.addStructureToCluster(0, 0);
            builder.updateRepresentant(0, 0);
            return builder.build();
        }
        
        // maxCC is compared with the original minimum, before that minimum is capped to the input
        // size.
        if (maxCC < initialMinCC) {
            throw new IllegalArgumentException("Minimum requested cluster count " + initialMinCC + " should not be greater than requested maximum cluster count " + maxCC);
        }
        if (maxCC < 0) {
            throw new IllegalArgumentException("Maximum requested cluster count " + maxCC + " should be a positive number.");
        }
        final int minCC;
        
        // At most di.size() centroids can exist, so a larger minimum could never be met; it is
        // capped.
        if (initialMinCC > di.size()) {
            minCC = di.size();
            if (LOG.isDebugEnabled()) {
                LOG.debug("Too few element in the input. Minimum requested cluster count "
                        + initialMinCC + " will be changed to " + minCC);
            }
        } else {
            minCC = initialMinCC;
        }

        final InitialGuess initial = new FirstTwoElements();
        // Use the dissimilarity of the first two elements as initial radius
        double r = initial.guess(di);
        // If dissimilarity is 0 use any r > 0.0
        if (r == 0.0) {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Initial guess returned zero radius, will using 1.0");
            }
            // Halving or tripling zero keeps it zero, so the search would never move.
            r = 1.0;
        }
        // Only attempts that stay within maxCC count toward this limit; attempts with too many
        // centroids do not.
        final int maxValidCount = 10;
        int validCentroidCount = 0;
        int[] bestValidCentroid = null;
        // Based on the cluster count the range of applicable r values is decreased.
        Optional<Double> upperRadiusLimit = Optional.empty();
        Optional<Double> lowerRadiusLimit = Optional.empty();
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Max centroid valid count: " + maxValidCount);
        }
        // This is a bisection on r. Too few centroids means r is too large, so r becomes the upper
        // limit; too many means r is too small, so r becomes the lower limit. Without an upper
        // limit r is tripled, and without a lower limit it is halved. For example, r = 0.4 giving
        // too few tries 0.2; if that gives too many, the next try is (0.2 + 0.4) / 2 = 0.3.
        while (validCentroidCount < maxValidCount) {
            if (LOG.isTraceEnabled()) {
                LOG.trace("Try r: " + r + "(known lower r limit: " + lowerRadiusLimit + "; known upper limit: " + upperRadiusLimit);
            }
            final Optional<int[]> centroids;
            try (ProgressObserver po = ppo.phase("Identify sphere exclusion centroids for radius " + r)) {
                centroids = sphexCentroids(r, maxCC, di, po);
            }
            // This is checked once per attempt, in addition to the per structure checks inside
            // sphexCentroids.
            if (ppo.isCancelled()) {
                throw new CancellationException("Calculation was cancelled.");
            }
            if (centroids.isPresent()) {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Found centroid count: " + centroids.get().length);
                }
                final int[] clusterCentroids = centroids.get();
                assert clusterCentroids.length <= maxCC;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Valid centroids found: " + Arrays.toString(clusterCentroids));
                }
                // The first attempt within both limits is returned directly, without using the
                // remaining attempts.
                if (clusterCentroids.length >= minCC) {
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Valid centroids accepted");
                    }
                    try (final ProgressObserver po = ppo.phase("Assign structures to clusters")) {
                        return sphexClassify(clusterCentroids, di, po);
                    }
                }
                ++validCentroidCount;
                // This keeps the valid attempt with the most centroids, all of which are at most
                // maxCC. On a tie the earlier one stays.
                if (bestValidCentroid == null || bestValidCentroid.length < clusterCentroids.length) {
                    bestValidCentroid = clusterCentroids.clone();
                }
                upperRadiusLimit = Optional.of(r);
                if (lowerRadiusLimit.isPresent()) {
                    r = (r + lowerRadiusLimit.get()) / 2.0;
                } else {
                    r /= 2.0;
                }
            } else {
                if (LOG.isTraceEnabled()) {
                    LOG.trace("Too many clusters");
                }
                lowerRadiusLimit = Optional.of(r);
                if (upperRadiusLimit.isPresent()) {
                    r = (r + upperRadiusLimit.get()) / 2.0;
                    // No radius is left between the limits, so the best valid attempt is used.
                    if (r == lowerRadiusLimit.get()) {
                        break;
                    }
                } else {
                    r *= 3.0;
                }
            }
        }
        // The loop ends after maxValidCount valid attempts, or when the limits meet, which needs an
        // upper limit and so a valid attempt. Either way this is not null here.
        assert bestValidCentroid != null;
        
        if (LOG.isDebugEnabled()) {
            LOG.debug("Valid centroids count is not in the predefined limit"
                    + " returnig the best effort");
        }
        try (ProgressObserver po = ppo.phase("Assign structures to clusters")) {
            return sphexClassify(bestValidCentroid, di, po);
        }
    }
    
    /**
     * Identify sphere exclusion clustering centroids for a predefined radius.
     *
     * @param r sphere exlusion radius
     * @param maxCC the algorithm stops if it founds more than maxCC centroids.
     *              Use {@code Integer.MAX_VALUE} to get all centroids.
     * @param di dissimilarities of the structures to be clustered
     * @param po Observe and monitor the process.
     * @return sphere exclusion centroids, or empty if more than maxCC centroids were found
     */
    public static Optional<int[]> sphexCentroids(double r, int maxCC, DissimilarityInput di, ProgressObserver po)
            throws CancellationException {
        LicenseHandler.getInstance().checkLicense("JKlustor");
        if (di.size() == 0) {
            throw new IllegalArgumentException("Empty input is invalid.");
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("sphexCentroids; r: " + r
                    + " maxCC: " + maxCC + " structures: " + di.size());
        }
        po.switchToDeterminate(di.size());

        final List<Integer> centroids = new ArrayList<>();
        // Structure 0 is always the first centroid, and the rest are taken greedily in index
        // order. The result is therefore ascending and depends on input order.
        centroids.add(0);
        for (int i = 1; i < di.size(); ++i) {
            // A structure becomes a centroid unless it lies within r of an existing one
            boolean skip = false;
            for (int j = 0; j < centroids.size(); ++j) {
                // The boundary is inclusive: a structure at exactly r from a centroid is covered
                // and does not become one.
                if (di.dissimilarity(centroids.get(j), i) <= r) {
                    skip = true;
                    break;
                }
            }
            if (!skip) {
                centroids.add(i);
                // This is tested right after adding, so the scan stops as soon as the count
                // exceeds maxCC and the remaining structures are not examined.
                if (centroids.size() > maxCC) {
                    if (LOG.isTraceEnabled()) {
                        LOG.trace("At structure index " + i + " found " + centroids.size() + " centroids, exiting");
                    }
                    return Optional.empty();
                }
            }
            po.worked(1);
            if (po.isCancelled()) {
                throw new CancellationException();
            }
        }
        final int[] ret = new int[centroids.size()];
        for (int i = 0; i < ret.length; ++i) {
            ret[i] = centroids.get(i);
        }
        if (LOG.isTraceEnabled()) {
            LOG.trace("Found " + centroids.size() + " centroids");
        }
        return Optional.of(ret);
    }
   
    /**
     * Classify structures into sphere exclusion granules.
     * 
     * An IDBasedCluster will be built from the given centroid structures.
     * Each structure is assigned to the cluster of its least dissimilar centroid.
     *
     * @param centroids identifiers of the sphere exclusion centroid structures
     *                  in input
     * @param di input to be classified
     * @param po observe the progress of the calculation
     * @return clustering of the input
     */
    public static IDBasedSingleLevelClustering sphexClassify(int[] centroids,
            DissimilarityInput di, ProgressObserver po) throws CancellationException {
        LicenseHandler.getInstance().checkLicense("JKlustor");
        if (di.size() == 0) {
            throw new IllegalArgumentException("Empty input is invalid.");
        }
        // With no centroids there is no cluster to assign structures to.
        if (centroids.length == 0) {
            throw new IllegalArgumentException("No centroid specified");
        }
        po.switchToDeterminate(di.size());
        final IDBasedClusterBuilder granuleBuilder = new IDBasedClusterBuilder();

        for (int i = 0; i < di.size(); ++i) {
            int          bestci     = 0;
            double       bestdissim = 0.0;
            for (int j = 0; j < centroids.length; j++) {
                final double d = di.dissimilarity(centroids[j], i);
                // The first centroid seeds the minimum, and the strict comparison keeps the
                // earliest centroid on ties.
                if ((0 == j) || (bestdissim > d)) {
                    bestdissim = d;
                    bestci     = j;
                }
            }
            // Cluster IDs are positions in the centroids array, not structure indices; the
            // centroid structure itself is passed as the representant.
            granuleBuilder.addStructureToCluster(i, bestci);
            granuleBuilder.updateRepresentant(centroids[bestci], bestci);
            po.worked(1);
            if (po.isCancelled()) {
                throw new CancellationException();
            }
        }
        return granuleBuilder.build();
    }
}
