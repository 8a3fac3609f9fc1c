/*
 * Holds a mutable integer id that serves as both its text form and its sort order, so sorting
 * compounds puts them in ascending id.
 */
package beldetia.clustering.chemistry;

/**
 * A compound identified by a numeric id. Compounds are ordered by their ids.
 */
public class Compound implements Comparable<Compound> {

    private int id;

    /**
     * Constructs a Compound.
     *
     * @param id The identifier of the compound
     */
    public Compound(int id) {
        this.id = id;
    }

    /**
     * Returns the identifier of the compound.
     */
    public int getId() {
        return id;
    }

    /**
     * Sets the identifier of the compound.
     */
    public void setId(int id) {
        this.id = id;
    }

    @Override
    public int compareTo(Compound o) {
        // Integer.compare avoids the overflow a subtraction could give for ids far apart.
        return Integer.compare(id, o.id);
    }

    @Override
    public String toString() {
        return String.valueOf(id);
    }
}
