/*
 * Loads compounds and links every pair whose distance is within the threshold as mutual
 * neighbours, optionally collecting the average, minimum and maximum distances. Input is either a
 * stream or a database loader, and each setInput clears the other. run loads the space and calls
 * calcNeighbours. It then writes one line per compound: its id followed by the 1-based positions
 * of its neighbours in the space. JarvisPatrick reuses the same space field and calcNeighbours
 * before clustering.
 */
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
import java.util.Iterator;

/**
 * Calculates the near neighbours of the compounds.
 */
@PublicApi
public class NearestNeighbors extends Common {

    /**
     * Summed over every measured pair and turned into a mean at the end of calcNeighbours; minDist
     * starts at Float.MAX_VALUE so the first distance replaces it.
     */
    float avgDist = 0.0f;
    float maxDist = 0.0f;
    float minDist = Float.MAX_VALUE;


    /**
     * Two molecules are dissimilar if their distance is bigger than this.
     */
    float threshold = 1f;

    // the loaded compounds
    ChemicalSpace space = null;


    /**
     * Each setInput sets one source and clears the other; run prefers the stream when it is
     * non-null.
     */
    public void setInput(ConnectionHandler conh, String querySQL)
            throws SQLException {
        input = null;
        db_input = new SpaceDBLoader(conh, querySQL);
    }


    public void setInput(File file)
            throws FileNotFoundException {
        input = new FileInputStream(file);
        db_input = null;
    }


    public void setInput(String fileName)
            throws FileNotFoundException {
        input = new FileInputStream(fileName);
        db_input = null;
    }


    public void setInput(InputStream is) {
        input = is;
        db_input = null;
    }


    public void setThreshold(float threshold) {
        this.threshold = threshold;
    }


    public float getThreshold() {
        return threshold;
    }


    /**
     * Collects the neighbours within the threshold for every compound
     * and the distance statistics if needed.
     */
    synchronized void calcNeighbours(final float threshold) {
        // Each unordered pair is visited once, since j starts after i. A pair within the threshold
        // is added to both lists, so neighbourhoods are symmetric and never contain the compound
        // itself.
        ACompoundInTheSpace c, q;
        int cb, qb, min;
        float dist, lb;
        int i, j;

        // fingerprints only
        if (space.getDim() == 0) {
            for (i = 0; i < space.size(); i++) {
                c = (ACompoundInTheSpace) space.elementAt(i);
                cb = c.fingerprint().brightness();
                for (j = i + 1; j < space.size(); j++) {
                    q = (ACompoundInTheSpace) space.elementAt(j);
                    qb = q.fingerprint().brightness();
                    min = Math.min(cb, qb);

                    // lower bound of the distance, used to skip
                    // the exact calculation
                    lb = 1 - ((float) min) / (cb + qb - min);
                    // Example: brightness 10 and 20 give min 10 and lb 1 - 10/20 = 0.5, so with
                    // threshold 0.3 the exact distance is skipped. When statistics are needed,
                    // every pair is measured so the mean covers all pairs.
                    if (lb <= threshold || statsNeeded) {
                        dist = space.distance(q, c);
                        if (dist <= threshold) {
                            c.neighbours().add(q);
                            q.neighbours().add(c);
                        }
                        if (statsNeeded) {
                            avgDist += dist;
                            if (dist < minDist) {
                                minDist = dist;
                            }
                            if (dist > maxDist) {
                                maxDist = dist;
                            }
                        }
                    }
                } // loop j
            } // loop i
        } else {
            for (i = 0; i < space.size(); i++) {
                c = (ACompoundInTheSpace) space.elementAt(i);
                for (j = i + 1; j < space.size(); j++) {
                    q = (ACompoundInTheSpace) space.elementAt(j);
                    dist = space.distance(q, c);
                    if (dist <= threshold) {
                        c.neighbours().add(q);
                        q.neighbours().add(c);
                    }
                    if (statsNeeded) {
                        avgDist += dist;
                        if (dist < minDist) {
                            minDist = dist;
                        }
                        if (dist > maxDist) {
                            maxDist = dist;
                        }
                    }
                }// loop j
            }//loop i
        }
        // The compound assignment divides by the whole pair count n(n-1)/2; for 4 compounds the
        // sum is divided by 6.
        avgDist /= (float) space.size() * (space.size() - 1) / 2;

        // sorting...
        for (i = 0; i < space.size(); i++) {
            // Neighbour lists are sorted by the compounds' natural order, which Collections.sort
            // requires to be Comparable.
            c = (ACompoundInTheSpace) space.elementAt(i);
            c.neighbours().trimToSize();
            Collections.sort(c.neighbours());
        }
    }


    public void run()
            throws
            ClusteringException,
            IOException,
            SQLException,
            InvalidLicenseKeyException {

        startTime = System.currentTimeMillis();
        checkWeights();
        if (fpSize % 32 != 0) {
            throw new ClusteringException(
                    "Binary fingerprint size must be dividable by 32");
        }

        SpaceLoader loader;
        if (input != null) {
            loader = new SpaceInputStream(input);
        } else {
            loader = db_input;
        }

        // Always computes neighbours here, whereas JarvisPatrick.run can read them from a file
        // instead.
        space = loader.loadSpace(fpSize, dimensions, weights, !generateID);

        calcNeighbours(threshold);

        ACompoundInTheSpace c;
        Iterator nit, sit = space.iterator();

        while (sit.hasNext()) {
            c = (ACompoundInTheSpace) sit.next();
            output.setInt(c.getId());
            nit = c.neighbours().iterator();
            while (nit.hasNext()) {
                ACompoundInTheSpace neib = (ACompoundInTheSpace) nit.next();
                // Neighbours are written by their 0-based index plus one, not by id.
                output.setInt(neib.getIndex() + 1);
            }
            output.writeln();
        }
    }
}
