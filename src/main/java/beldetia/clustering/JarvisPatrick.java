/*
 * Groups compounds into Jarvis-Patrick clusters and prints their members, with optional
 * statistics. run picks a loader and then gets neighbour lists in one of two ways: it reads
 * coordinates and computes neighbours within the threshold through calcNeighbours, or, with a zero
 * threshold, it reads ready neighbour lists from a stream. Each compound that has no cluster yet
 * comes from NotClusteredCompoundsIterator as a seed, and its cluster grows breadth-first. An
 * unclustered neighbour of any member joins when commonNeighboursRatioOK accepts it against at
 * least one member. Settings must be set before run; ClusterInfo records collect the statistics,
 * which are written after all clusters are printed.
 */
package beldetia.clustering;

import com.beldetia.common.annotations.PublicApi;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.ListIterator;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Jarvis-Patrick clustering.
 */
@PublicApi
public class JarvisPatrick extends NearestNeighbors {

    private boolean showCentroids = false; // compute central molecules
    /**
     * Set by run: true when the threshold is nonzero, meaning neighbours are computed here; it
     * also decides whether the dissimilarity statistics, gathered only then, are printed.
     */
    private boolean isNearNeibCalculation = false;
    /**
     * Zero turns the common-neighbour test off, so any unclustered neighbour of a member joins its
     * cluster.
     */
    private float requiredCommonRatio = 0f;
    private boolean singletonsNegative = false;


    /**
     * Sets the common neighbor ratio. 2 molecules are grouped
     * to the same cluster if they are neighours of each other
     * and fulfills  <br>
     * <i>(number of common neighbours + 2)/(size of smaller neighbourhood + 1) >= required ratio </i>.
     * @param ratio the required common neighbour ratio
     */
    public void setMinCommonRatio(float ratio) {
        requiredCommonRatio = ratio;
    }

    /**
     * Returns the <i>required common neighbour ratio</i>.
     * 2 molecules are grouped to the same cluster if they are neighours of each other
     * and fulfills  <br>
     * <i>(number of common neighbours + 2)/(size of smaller neighbourhood + 1) >= required ratio </i>.
     * @return the required common neighbour ratio
     */
    public float getMinCommonRatio() {
        return requiredCommonRatio;
    }


    /**
     * When true, one-member clusters get ids -1, -2, ... and give their positive id back to the
     * next cluster, so positive ids stay contiguous.
     */
    public void setSingletonNegative(boolean b) {
        singletonsNegative = b;
    }

    public boolean isSingletonNegative() {
        return singletonsNegative;
    }


    /**
     * Sets whether the central compound of each cluster is calculated
     * and marked in the output.
     */
    public void setCentralShown(boolean b) {
        showCentroids = b;
    }


    /**
     * Returns whether the central compound of each cluster is calculated
     * and marked in the output.
     */
    public boolean isCentralShown() {
        return showCentroids;
    }


    /**
     * Snapshot of a multi-member cluster kept for the statistics table, since the JPCluster itself
     * is cleared after printing; central is Integer.MIN_VALUE when central compounds are not
     * computed.
     */
    private static class ClusterInfo {

        int id;
        int size;
        int central;

        ClusterInfo(final int id, final int size, final int central) {
            this.id = id;
            this.size = size;
            this.central = central;
        }
    }


    /**
     * Walks the space in list order and yields only compounds that have no cluster yet. current
     * holds the candidate, and the skip is rechecked lazily in hasNext because compounds are
     * assigned to clusters between calls.
     */
    private static class NotClusteredCompoundsIterator implements Iterator {

        ListIterator i = null;
        Object current = null;

        NotClusteredCompoundsIterator(final List space) {
            i = space.listIterator(); // create iterator starting at 0
            if (i.hasNext()) {
                current = i.next();
            }
        }


        /**
         * Advances past clustered compounds and leaves current null when no unclustered one
         * remains, including when the last element is clustered.
         */
        public void nextNotClustered() {
            while (current != null
                    && ((ACompoundInTheSpace) current).getCluster() != null
                    && i.hasNext()) {
                current = i.next();
            }
            current = current != null && ((ACompoundInTheSpace) current).getCluster() == null
                    ? current : null;
        }


        /**
         * Returns the current unclustered compound and steps one place ahead; at the end of the
         * list current keeps the returned compound, so it must be clustered before the next
         * hasNext or it would be returned again.
         */
        public Object next() {
            Object t = current;
            nextNotClustered();
            if (current == null) {
                throw new NoSuchElementException(t + "(" + ((ACompoundInTheSpace) t).getCluster().getId() + ")");
            }
            Object next = current;
            if (i.hasNext()) {
                current = i.next();
            }
            return next;
        }


        public boolean hasNext() {
            nextNotClustered();
            return current != null;
        }


        public void remove() {
            throw new UnsupportedOperationException();
        }
    }


    private Iterator notClusteredYet() {
        return new NotClusteredCompoundsIterator(space);
    }


    /**
     * Decides whether a and b may share a cluster: they must be neighbours, and (common + 2) /
     * (smaller neighbourhood + 1) must reach the ratio.
     */
    private boolean commonNeighboursRatioOK(
            final ACompoundInTheSpace a,
            final ACompoundInTheSpace b,
            final float stopAtRatio) {

        if (stopAtRatio == 0f) {
            return true;
        }

        if (!a.isANeighbour(b)) {
            return false;
        }

        int sa = a.neighbours().size();
        int sb = b.neighbours().size();
        int min = sa < sb ? sa + 1 : sb + 1;
        // stopAtCommon is the ceiling of ratio*min - 2, the fewest common neighbours that can
        // pass. Example: ratio 0.8 with sizes 6 and 4 gives min 5 and temp 2.0, so 2 common
        // neighbours are needed, and 4/5 = 0.8 passes.
        float temp = stopAtRatio * min - 2f;
        int stopAtCommon = (int) temp;
        if (temp > stopAtCommon) {
            stopAtCommon++;
        }

        ACompoundInTheSpace c;
        Iterator i = a.neighbours().iterator();
        int common = 0;

        // Needing more common neighbours than either neighbourhood holds can never pass, so
        // counting is skipped.
        if (stopAtCommon > sa || stopAtCommon > sb) {
            return false;
        }
        // Counting stops once common exceeds stopAtCommon, since further neighbours cannot change
        // the outcome.
        while (i.hasNext() && common <= stopAtCommon) {
            c = (ACompoundInTheSpace) i.next();
            if (b.isANeighbour(c)) {
                common++;
            }
        }

        return ((float) (common + 2) / min) >= stopAtRatio;
    }


    /**
     * Single-link test: c qualifies if it passes the pairwise check against any one current
     * member.
     */
    private boolean commonNeighboursRatioOK(
            final Collection cluster,
            final ACompoundInTheSpace c,
            final float stopAtRatio) {
        Iterator i = cluster.iterator();
        ACompoundInTheSpace q;
        while (i.hasNext()) {
            q = (ACompoundInTheSpace) i.next();
            if (commonNeighboursRatioOK(c, q, stopAtRatio)) {
                return true;
            }
        }
        return false;
    }


    /**
     * Runs the clustering.
     */
    public void run() throws
            ClusteringException,
            IOException,
            SQLException,
            InvalidLicenseKeyException {

        startTime = System.currentTimeMillis();
        checkWeights();
        if (fpSize % 32 != 0) {
            throw new ClusteringException("Binary fingerprint size must be dividable by 32");
        }

        if (threshold != 0f) {
            isNearNeibCalculation = true;
        } else {
            isNearNeibCalculation = false;
        }

        SpaceLoader loader;
        if (input != null) {
            loader = new SpaceInputStream(input);
        } else {
            loader = db_input;
        }

        // With a zero threshold the loader is cast to SpaceInputStream, so this mode needs stream
        // input; neighbours come from the file and are not recomputed.
        if (threshold != 0f) {
            space = loader.loadSpace(fpSize, dimensions, weights, !generateID);
        } else {
            // neighbours are read from a near neighbour file
            space = ((SpaceInputStream) loader).loadSpaceFromNNeibFile();
        }

        JPCluster cluster = null;
        ACompoundInTheSpace q = null, seed = null;
        Vector ciVector = new Vector();
        int singletonCounter = 0;
        // Clustering is necessary to calculate statistics, but not always to print
        if (onlyStat) {
            // Set before calcNeighbours so that the distance statistics are collected during the
            // neighbour pass.
            statsNeeded = true;
        }

        Iterator i = notClusteredYet();

        if (isNearNeibCalculation) {
            calcNeighbours(threshold);
        }

        Iterator j;

        if (!onlyStat) {
            output.printHeader(showCentroids);
        }

        int clid = 1, sid = -1;
        while (i.hasNext()) {
            seed = (ACompoundInTheSpace) i.next();
            // The seed starts cluster clid, and clid is incremented after use, so ids start at 1.
            cluster = new JPCluster(space, seed, clid++);

            // make just a _full_ cluster
            for (int k = 0; k < cluster.size(); k++) {
                // cluster.size() is re-read on each pass, so members added inside this loop are
                // expanded too; growth stops only when no neighbour of any member qualifies.
                ACompoundInTheSpace member = (ACompoundInTheSpace) cluster.elementAt(k);
                j = member.neighbours().iterator();
                while (j.hasNext()) {
                    q = (ACompoundInTheSpace) j.next();
                    // Skips neighbours already in a cluster; if the list ends on a clustered one,
                    // the check below rejects it.
                    while (q.getCluster() != null && j.hasNext()) {
                        q = (ACompoundInTheSpace) j.next();
                    }
                    if (q.getCluster() == null
                            && commonNeighboursRatioOK(cluster, q, requiredCommonRatio)) {
                        cluster.add(q);
                    }
                }
            } // main clustering done

            // Example: a third seed left alone gets id -1, and clid goes back from 4 to 3 for the
            // next cluster.
            if (singletonsNegative && cluster.size() == 1) {
                cluster.setId(sid--);
                clid--;
            }

            // printout
            if (!onlyStat) {
                Iterator it = cluster.iterator();
                ACompoundInTheSpace c;
                // cls numbers members 1, 2, ... within the cluster in its iteration order.
                int cls = 0;
                while (it.hasNext()) {
                    c = (ACompoundInTheSpace) it.next();
                    if (showCentroids) {
                        output.process(c.getId(), cluster.getId(), ++cls, c.equals(cluster.getCentroid()), c.neighbours().size());
                    } else {
                        output.process(c.getId(), cluster.getId(), ++cls, c.neighbours().size());
                    }
                }
            }

            // statistics updated
            if (cluster.size() > 1) {
                ciVector.add(new ClusterInfo(cluster.getId(), cluster.size(),
                        showCentroids ? cluster.getCentroid().getId() : Integer.MIN_VALUE));
            } else {
                singletonCounter++;
            }
            cluster.clear();
        }

        if (statsNeeded) {
            statStream.println();
            statStream.println("STATISTICS");
            statStream.println();
            statStream.println("Number of objects = " + space.size());
            statStream.println("Number of clusters (without singletons) = " + ciVector.size());
            statStream.println("Number of singletons = " + singletonCounter);
            statStream.println();
            statStream.println("List of clusters (without singletons):");
            statStream.println("clid\tsize" + (showCentroids ? "\tcentr" : ""));
            Iterator it = ciVector.iterator();
            ClusterInfo ci;
            while (it.hasNext()) {
                ci = (ClusterInfo) it.next();
                statStream.println(ci.id + "\t" + ci.size
                        + (showCentroids ? "\t" + ci.central : ""));
            }
            statStream.println();
            // Distance statistics exist only when neighbours were computed in this run, not read
            // from a file.
            if (isNearNeibCalculation) {
                statStream.println("Average dissimilarity = " + avgDist);
                statStream.println("Minimum dissimilarity = " + minDist);
                statStream.println("Maximum dissimilarity = " + maxDist);
                statStream.println();
            }
        }
    }
}
