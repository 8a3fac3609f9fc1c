package beldetia.clustering;

import java.util.Iterator;
import java.util.LinkedList;

/**
 * Implementation of the <code>Cluster</code> interface. 
 */
final class WardCluster extends LinkedList implements Cluster
{
	private int id;
	private ACompoundInTheSpace centroid = null;

	
	
	/**
	 * Constructor with complete int type id and start element.
	 * Mainly used for initiating singleton clusters
	 */
	WardCluster(ACompoundInTheSpace seed, int id)
	{
		super();
		this.id = id;
		add(seed);
	}

	/**
	 * Returns with the id of the cluster
	 */
	public int getId() {return id;}

	/**
	 * Sets the id of the cluster
	 */
	public void setId(int id) {this.id = id;}

	
	/**
	 * returns the string version of a <code>WardCluster</code> object 
	 * with id and list will be returned in a form of <code>int</code> number 
	 */
	public String toString()
	{
		String s = "";
		s = s.concat("Cluster ").concat(String.valueOf(id)).concat(" : ");
			for (Iterator i = iterator(); i.hasNext(); ) {
			ACompoundInTheSpace cmp = (ACompoundInTheSpace) i.next();
			s = s.concat(String.valueOf(cmp.getIndex())).concat(", ");
			}
		return s;
	}

   public void setCluster()
	{
		Iterator i = iterator();
		while (i.hasNext()) {
			ACompoundInTheSpace cmp = (ACompoundInTheSpace) i.next();
			cmp.setCluster(this);
		}
	}

	/**
	 * Sum of the Ward distances between the given compound and the members of the cluster.
	 */
	public double distance(ACompoundInTheSpace c, float fingerprintWeight)
	{
		Iterator i = iterator();
		double dist = 0.0;
		while (i.hasNext()) {
			ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
			dist += c.wardDistance(ac, fingerprintWeight);
		}
		return dist;
	}

	/**
	 * Returns the member with the smallest summed distance to the other members.
	 */
	public ACompoundInTheSpace findCentroid(float fingerprintWeight)
	{
		Iterator i = iterator();
		ACompoundInTheSpace c = null;
		double min = 0.0;
		if (i.hasNext()) {
			c = (ACompoundInTheSpace) i.next();
			min = distance(c, fingerprintWeight);
		}

		while (i.hasNext()) {
			ACompoundInTheSpace ac = (ACompoundInTheSpace) i.next();
			double dist = distance(ac, fingerprintWeight);
			if (dist < min) {
				c = ac;
				min = dist;
			}
		}
		return c;
	}

	public ACompoundInTheSpace getCentroid(float fingerprintWeight)
	{
		if (centroid == null) {
			centroid = findCentroid(fingerprintWeight);
		}
		return centroid;

	}

}
