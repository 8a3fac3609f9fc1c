package beldetia.clustering;

import beldetia.util.ConnectionHandler;

import com.beldetia.common.annotations.PublicApi;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.sql.SQLException;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.Vector;

/**
 * A class for comparing two sets of molecules. The task is to find those similar
 * molecules in the source set to each molecule in the target set.
 *
 * @see beldetia.clustering.Cluster
 */

@PublicApi
public class Compare extends Common {

    private boolean onlyDiss = false;
    private boolean listSimilar = false;
    private boolean diffId = false;
    /**
     * Compared with <=, so a distance equal to the threshold counts as similar.
     */
    private float threshold;
    /**
     * The source space to search in
     */
    private ChemicalSpace mySpace;
    /**
     * The space whose molecules are searched for
     */
    private ChemicalSpace extSpace;

    /**
     * The source of the source space to search in
     */
    private InputStream input1;
    /**
     * The source of the space whose molecules are searched for
     */
    private InputStream input2;

    /**
     * The source of the source space to search in
     */
    private SpaceDBLoader db_input1;
    /**
     * The source of the space whose molecules are searched for
     */
    private SpaceDBLoader db_input2;

    /**
     * flag to indicate whether or not the result objects should be ordered by their distances
     */
    private boolean orderSimilarObjects = false;

    /**
     * max number of significantly closest neighbours
     */
    private int maxSimilar = 0;

    /**
     * max distance between the closest objects
     */
    private float maxDist;

    /**
     * index of the actual max distance between the closest objects
     */
    private int maxIdx;


    /**
     * Orders by the scratch distance field, which setRes sets only for compounds within the
     * threshold.
     */
    private static class DistanceComparator implements Comparator {
        @Override
        public int compare(final Object o1, final Object o2) {
            float dist1 = ((ACompoundInTheSpace) o1).distance;
            float dist2 = ((ACompoundInTheSpace) o2).distance;
            return Float.compare(dist1, dist2);
        }
    }

    /**
     * Sets a database connection (a source of a space) to search in.
     * @param conh The connection handler of the source of the search space to search in
     * @param querySQL The SQL query to be executed
     *
     * @throws SQLException If an database error occurs
     */
    public void setInput1(final ConnectionHandler conh, final String querySQL) throws SQLException {
        // run() prefers input1 when it is non-null, so it is cleared here to select the database
        // loader.
        input1 = null;
        db_input1 = new SpaceDBLoader(conh, querySQL);
    }

    /**
     * Sets a database connection (a source of a second space).
     * The source space will be searched for each molecule of this space.
     * @param conh The connection handler of the source of the second space
     * @param querySQL The SQL query to be executed
     *
     * @throws SQLException If an database error occurs
     */
    public void setInput2(final ConnectionHandler conh, final String querySQL) throws SQLException {
        input2 = null;
        db_input2 = new SpaceDBLoader(conh, querySQL);
    }


    /**
     * Sets the source of the source space to search in.
     * @param file The input file
     */
    public void setInput1(final File file) throws FileNotFoundException {
        // Clearing the database source keeps the two source kinds mutually exclusive.
        input1 = new FileInputStream(file);
        db_input1 = null;
    }

    /**
     * Sets the source of the second space.
     * The source space will be searched for each molecule of this space.
     * @param file The input file
     */
    public void setInput2(final File file) throws FileNotFoundException {
        input2 = new FileInputStream(file);
        db_input2 = null;
    }


    /**
     * Sets the name of the input file.
     *
     * @param fileName The name of the input file
     */
    public void setInput1(final String fileName) throws FileNotFoundException {
        input1 = new FileInputStream(fileName);
        db_input1 = null;
    }

    /**
     *Sets the name of the input file.
     *
     * @param fileName The name of the input file
     */
    public void setInput2(final String fileName) throws FileNotFoundException {
        input2 = new FileInputStream(fileName);
        db_input2 = null;
    }

    /**
     * Sets the input stream. Can be System.in.
     *
     * @param is The input stream
     */
    public void setInput1(InputStream is) {
        input1 = is;
        db_input1 = null;
    }

    /**
     * Sets the input stream. Can be System.in.
     *
     * @param is The input stream
     */
    public void setInput2(InputStream is) {
        input2 = is;
        db_input2 = null;
    }


    /**
     * Sets the max. distance to refine neighbours.
     *
     * @param threshold Max distance between accepted nearest neighbours
     */
    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }

    /**
     * Gets the max. distance to refine neighbours.
     *
     * @return Max distance between accepted nearest neighbours
     */
    public float getThreshold() {
        return threshold;
    }

    /**
     * Sets if only the dissimilar objects will be listed in the output.
     *
     * @param b <code>true</code> if only dissimilar objects (except if statistics
     *          are needed) will be listed
     */
    public void setOnlyDissimilarListed(boolean b) {
        onlyDiss = b;
    }

    /**
     * Checks whether or not only the dissimilar objects would be listed in the output.
     *
     * @return <code>true</code> if only dissimilar objects (except if statistics
     *          are needed) will be listed
     */
    public boolean isOnlyDissimilarListed() {
        return onlyDiss;
    }

    /**
     * Sets if the neighbours within the given threshold
     * will be listed in the output.
     *
     * @param b <code>true</code> if the nearest neighbours
     *               within a given threshold have to be listed
     */
    public void setSimilarListed(boolean b) {
        listSimilar = b;
    }

    /**
     * Checks whether or not to list the neighbours within the given threshold in the output.
     *
     * @return <code>true</code> if the nearest neighbours
     *               within a given threshold have to be listed
     */
    public boolean isSimilarListed() {
        return listSimilar;
    }

    /**
     * Determines whether or not the similar objects should have different IDs. 
     * Can be used if several molecules with the same structure exist, and they 
     * are similar with themselves.
     *
     * @param b <code>true</code> if similar objects should have different IDs
     */
    public void setDifferentIdsOnly(boolean b) {
        diffId = b;
    }

    /**
     * Returns whether or not the similar objects should have different IDs.
     *
     * @return <code>true</code> if similar objects should have different IDs
     */
    public boolean isDifferentIdsOnly() {
        return diffId;
    }

    /**
     * Sets the max number of significantly closest neighbours.
     * If this number is less than 1, all neighbours within a given distance are
     * considered.
     *
     * @param maxSimilar The maximal number of considered neighbours
     */
    public void setMaxSimilar(int maxSimilar) {
        this.maxSimilar = maxSimilar;
    }

    /**
     * Return max number of significantly closest neighbours.
     *
     * @return the maximal number of considered neighbours
     */
    public int getMaxSimilar() {
        return maxSimilar;
    }

    /**
     * Set flag, that indicates whether the list of result objects should be ordered by their distances.
     *
     * @param orderSimilarObjects flag
     */
    public void setOrderSimilarObjects(boolean orderSimilarObjects) {
        this.orderSimilarObjects = orderSimilarObjects;
    }

    /**
     * Returns flag that indicates whether the list of result objects should be ordered by their distances.
     */

    public boolean isOrderSimilarObjects() {
        return orderSimilarObjects;
    }


    /**
     * Holds statistical data.
     */
    private static class StatResult {
        float avgDist;
        float minDist;
        float maxDist;
        int mostSimilar;
        int similarCount;

        StatResult() {
            init();
        }

        public void init() {
            avgDist = 0.0F;
            minDist = Float.MAX_VALUE;
            maxDist = 0.0F;
            mostSimilar = -1;
            similarCount = 0;
        }

        /**
         * minDist moves off MAX_VALUE only when a pair is recorded. This state therefore means no
         * compound within threshold was found, and with statistics off nothing was recorded.
         */
        public boolean isInInitState() {
            return minDist == Float.MAX_VALUE;
        }
    }

    private void setRes(StatResult res, Vector neighbours, ACompoundInTheSpace q, ACompoundInTheSpace c) {
        float dist = mySpace.distance(q, c);
        // With statistics every pair feeds minDist, avgDist and maxDist; otherwise only pairs
        // within the threshold are used.
        if (statsNeeded || dist <= threshold) {
            // The strict test keeps the first compound found at the minimum distance.
            if (dist < res.minDist) {
                res.minDist = dist;
                res.mostSimilar = c.getId();
            }
            if (dist <= threshold) {
                res.similarCount++;
                // Stored on the compound object shared by all queries, so sorting must happen
                // before the next query.
                c.distance = dist;
                if (maxSimilar > 0 && orderSimilarObjects) {
                    if (dist < maxDist) {
                        neighbours.add(c);
                        // The farthest entry is removed each time the list reaches maxSimilar + 1
                        // entries; with maxSimilar 5 that is at the sixth. maxDist and maxIdx are
                        // then recomputed from what remains.
                        if (neighbours.size() >= maxSimilar + 1) {
                            neighbours.remove(Collections.max(neighbours, new DistanceComparator()));

                            // recalculate the new index of the max
                            maxDist = Float.MIN_VALUE;
                            for (int x = 0; x < neighbours.size(); x++) {
                                float d = ((ACompoundInTheSpace) neighbours.get(x)).distance;
                                if (d > maxDist) {
                                    maxDist = d;
                                    maxIdx = x;
                                }
                            }
                        }
                    }
                } else {
                    // All hits are kept here; calcNeighbours trims them to maxSimilar afterwards.
                    neighbours.add(c);
                }
            }
            if (statsNeeded) {
                // Only the sum is kept; calcNeighbours divides it by the size of mySpace.
                res.avgDist += dist;
                if (dist > res.maxDist) {
                    res.maxDist = dist;
                }
            }
        }
    }

    /**
     * maxDist and maxIdx are instance fields reset per query, so calls must not overlap;
     * synchronized serializes them on this object.
     */
    private synchronized void calcNeighbours(ACompoundInTheSpace query, float threshold, StatResult res, StatResult allRes, Vector neighbours) {
        // The same vector and StatResult are reused for every query. Their contents are valid only
        // until the next call.
        neighbours.clear();
        res.init();
        // While maxDist is MAX_VALUE, the bounded path in setRes accepts every hit.
        maxDist = Float.MAX_VALUE;

        for (int i = 0; i < mySpace.size(); i++) {

            ACompoundInTheSpace c = (ACompoundInTheSpace) mySpace.elementAt(i);
            // With diffId, compounds sharing the query's id are skipped, e.g. the same molecule
            // present in both sets.
            if (!diffId || c.getId() != query.getId()) {

                // With no coordinates, both fingerprints must be present. A cheap bound from the
                // set-bit counts skips pairs before the full distance is computed.
                if (mySpace.getDim() == 0) {
                    // Minimum Tanimoto D
                    int qb = query.fingerprint().brightness();
                    int cb = c.fingerprint().brightness();
                    int min = Math.min(cb, qb);
                    // Tanimoto distance is at least 1 - min/max of the bit counts. Counts 10 and
                    // 40 give 1 - 10/40 = 0.75, so with a threshold of 0.5 the pair is skipped.
                    float lb = 1 - (float) min / (cb + qb - min);
                    // Statistics need every pair measured, so pruning is off then.
                    if (lb <= threshold || statsNeeded) {
                        setRes(res, neighbours, query, c);
                    }
                } else {
                    setRes(res, neighbours, query, c);
                }
            }
        }

        // Sorting comes before truncation, so the kept maxSimilar entries are the nearest ones.
        // Without ordering, the first ones found are kept.
        if (orderSimilarObjects) {
            Collections.sort(neighbours, new DistanceComparator());
        }
        if (maxSimilar > 0 && maxSimilar < neighbours.size()) {
            neighbours.setSize(maxSimilar);
        }
        // The overall minimum is tracked even without statistics.
        if (res.minDist < allRes.minDist) {
            allRes.minDist = res.minDist;
        }
        if (statsNeeded) {
            // allRes.avgDist collects raw sums; run() divides it by both set sizes at the end.
            allRes.avgDist += res.avgDist;
            if (res.maxDist > allRes.maxDist) {
                allRes.maxDist = res.maxDist;
            }
        }
        // Averages over all of mySpace, including compounds skipped by diffId. A sum of 3.0 over 6
        // compounds gives 0.5; an empty mySpace gives NaN.
        res.avgDist /= mySpace.size();
    }

    /**
     * Starts the search. Reads the molecules from the input and performs all the search
     * in the source space for each molecule.
     * Writes the results to the output.
     *
     * @throws ClusteringException   if the binary fingerprints are not dividable by 32
     * @throws IOException           in case of I/O error
     * @throws SQLException          if a database error occurs
     * @throws InvalidLicenseKeyException if the license is not valid
     */
    public void run() throws ClusteringException, IOException,
            SQLException, InvalidLicenseKeyException {

        startTime = System.currentTimeMillis();
        // Must run before loading, since it fills default weights so the loaders get 1 +
        // dimensions entries.
        checkWeights();
        // A size of 1024 passes; 1000 is rejected.
        if (fpSize % 32 != 0) {
            throw new ClusteringException("Binary fingerprint size must be dividable by 32");
        }

        SpaceLoader loader1;
        if (input1 != null) {
            // A stream source takes precedence over a database source.
            loader1 = new SpaceInputStream(input1);
        } else {
            loader1 = db_input1;
        }

        SpaceLoader loader2;
        if (input2 != null) {
            loader2 = new SpaceInputStream(input2);
        } else {
            loader2 = db_input2;
        }

        mySpace = loader1.loadSpace(fpSize, dimensions, weights, !generateID);
        extSpace = loader2.loadSpace(fpSize, dimensions, weights, !generateID);

        if (onlyStat) {
            // Statistics-only mode implies statistics; per-query rows are suppressed below.
            statsNeeded = true;
        }

        if (!onlyStat) {
            if (statsNeeded) {
                // Column order must match the setInt/setFloat calls in the loop below.
                output.writeHeader("id\tminD\tnneib\tsimcnt\tavgD\tmaxD" + (listSimilar ? "\tlist_of_similar_objects ..." : ""));
            } else {
                if (onlyDiss) {
                    output.writeHeader("id");
                } else {
                    output.writeHeader("id\tminD\tnneib\tsimcnt" + (listSimilar ? "\tlist_of_similar_objects ..." : ""));
                }
            }
        }

        StatResult res = new StatResult();
        StatResult allRes = new StatResult();

        Vector neighbours = new Vector(100, 100);

        Iterator it = extSpace.iterator();
        while (it.hasNext()) {

            ACompoundInTheSpace query = (ACompoundInTheSpace) it.next();
            calcNeighbours(query, threshold, res, allRes, neighbours);

            // Without statistics a query is written only if some compound lay within the
            // threshold; with statistics every query is written, onlyDiss or not.
            if ((!onlyDiss || statsNeeded) && !onlyStat && (statsNeeded || !res.isInInitState())) {

                output.setInt(query.getId());
                output.setFloat(res.minDist);
                output.setInt(res.mostSimilar);
                output.setInt(res.similarCount);
                if (statsNeeded) {
                    output.setFloat(res.avgDist);
                    output.setFloat(res.maxDist);
                }
                if (listSimilar) {
                    for (int i = 0; i < neighbours.size(); i++) {
                        output.setInt(((ACompoundInTheSpace) neighbours.get(i)).getId());
                    }
                }
                output.writeln();

            } else if (!onlyStat && onlyDiss && res.isInInitState()) {

                // In onlyDiss mode, only the ids of queries with nothing within the threshold are
                // written.
                output.setInt(query.getId());
                output.writeln();
            }
        }

        if (statsNeeded) {

            // Total over all pairs divided by |set 1| * |set 2|; a sum of 12 over 3 x 4 pairs
            // gives 1.0.
            allRes.avgDist /= mySpace.size();
            allRes.avgDist /= extSpace.size();

            statStream.println();
            statStream.println("STATISTICS");
            statStream.println();
            statStream.println("Number of objects in set 1 = " + mySpace.size());
            statStream.println("Number of objects in set 2 = " + extSpace.size());
            statStream.println("Minimum dissimilarity between sets = " + allRes.minDist);
            statStream.println("Average dissimilarity between sets = " + allRes.avgDist);
            statStream.println("Maximum dissimilarity between sets = " + allRes.maxDist);
            statStream.println();
        }
    }
}
