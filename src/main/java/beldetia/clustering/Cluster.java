package beldetia.clustering;

/**
 * A cluster of compounds with a numeric id.
 */
interface Cluster {

    /**
     * Returns the id of the cluster.
     */
    int getId();

    /**
     * Sets the id of the cluster.
     */
    void setId(int id);
}
