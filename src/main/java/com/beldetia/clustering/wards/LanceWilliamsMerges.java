package com.beldetia.clustering.wards;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

/**
 * Merge implementations with the Lance-Williams formula
 */
@Beta
@PublicApi
public class LanceWilliamsMerges {

    /**
     * The formula of Ward's clustering method minimizes the squared error criterion
     */
    public static class Wards implements LanceWilliamsMerge {

        @Override
        public double dijk(int ni, int nj, int nk, double dij, double dik, double djk) {
            // The sum is at least 3, so the division is never by zero. Example: sizes 1,1,1 with
            // dij=2, dik=4, djk=6 give (8+12-2)/3 = 6.
            double nijk = ni + nj + nk;
            return ((ni + nk) * dik + (nj + nk) * djk - nk * dij) / nijk;
        }

        @Override
        public String toString() {
            return "Ward's minumum variance clustering";
        }
    }

    /**
     * Minimal distance of a pair (equivalently maximal similarity of a pair)
     */
    public static class SingleLinkage implements LanceWilliamsMerge {

        @Override
        public double dijk(int ni, int nj, int nk, double dij, double dik, double djk) {
            // dij is the closest pair, so dik and djk are both at least dij and the monotonic
            // check never fails here.
            return Math.min(dik, djk);
        }

        @Override
        public String toString() {
            return "Single linkage/nearest neighbor clustering";
        }
    }

    /**
     * Maximal distance of a pair (equivalently minimal similarity of a pair)
     */
    public static class CompleteLinkage implements LanceWilliamsMerge {

        @Override
        public double dijk(int ni, int nj, int nk, double dij, double dik, double djk) {
            return Math.max(dik, djk);
        }

        @Override
        public String toString() {
            return "Complete linkage/farthest neighbor clustering";
        }
    }

    /**
     * Weighted internal average linkage where the weights are the number of objects belonging to a cluster
     */
    public static class AverageLinkage implements LanceWilliamsMerge {

        @Override
        public double dijk(int ni, int nj, int nk, double dij, double dik, double djk) {
            // dij and nk are unused. Example: ni=1, nj=3, dik=2, djk=6 give (2+18)/4 = 5.
            return (dik * ni + djk * nj) / (ni + nj);
        }

        @Override
        public String toString() {
            return "Average linkage clustering";
        }
    }
}
