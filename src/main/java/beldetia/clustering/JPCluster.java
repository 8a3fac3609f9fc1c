package beldetia.clustering;

import java.util.Iterator;
import java.util.Vector;

/*
 *     JPCluster class
 *
 *   Represents a cluster
 *
 */


final class JPCluster extends Vector implements Cluster {
	private int id;

	private ACompoundInTheSpace centroid = null;
	private ChemicalSpace space = null;

	/**
	 * Always starts with the seed as a member. add also points the seed back at this cluster.
	 */
	JPCluster(ChemicalSpace space, ACompoundInTheSpace seed, int id) {
		super();
		this.space = space;
		this.id = id;
		add(seed);
	}

	/**
	 * Getter for property id.
	 *
	 * @return value of property id.
	 */
	public int getId() {
		return id;
	}

	/**
	 * Setter for property id.
	 *
	 * @param id new value of property id.
	 */
	public void setId(int id) {
		this.id = id;
	}

	/**
	 * Clears the cluster, and clears the neighbour list all compounds in the
	 * cluster
	 */
	public void clear() {
		Iterator t = iterator();
		while (t.hasNext()) {
			((ACompoundInTheSpace) t.next()).clearNeighbours();
		}

		super.clear();
	}

	/**
	 * This is the sum over all members, not the mean. Distances 1, 2 and 3 give 6.
	 */
	public double distance(ACompoundInTheSpace c) {
		Iterator i = iterator();
		ACompoundInTheSpace ac;

		double dist = 0.0;

		while (i.hasNext()) {
			ac = (ACompoundInTheSpace) i.next();
			dist += space.distance(c, ac);
		}

		return dist;
	}

	/**
	 * Cached until the next add.
	 */
	public ACompoundInTheSpace getCentroid() {
		if (centroid == null) {
			centroid = findCentroid();
		}

		return centroid;
	}

	/**
	 * Returns the member with the smallest summed distance to all members. On a tie the first one
	 * is kept, and an empty cluster gives null.
	 */
	private ACompoundInTheSpace findCentroid() {
		Iterator i = iterator();
		ACompoundInTheSpace c = null;
		ACompoundInTheSpace ac;
		double min = Double.MAX_VALUE;
		double dist;
		while (i.hasNext()) {
			ac = (ACompoundInTheSpace) i.next();
			dist = distance(ac);
			if (dist < min) {
				min = dist;
				c = ac;
			}
		}

		return c;
	}

	/**
	 * Adds a compound to the cluster, and set their cluster reference
	 * (the method handles centroid state changes)
	 */
	public boolean add(Object c) {
		((ACompoundInTheSpace) c).setCluster(this);
		centroid = null;

		return super.add(c);
	}
}
