package com.beldetia.clustering.common;

import beldetia.license.LicenseException;
import beldetia.license.LicenseHandler;

import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

/**
 * Builder of the single-level clustering. 
 */
@Beta
@PublicApi
public final class IDBasedClusterBuilder {
    
    /**
     * Parallel lists indexed by cluster ID (members, representant) and by structure ID (owning
     * cluster, null if none).
     */
    private final List<List<Integer>> clusterMembers;
    private final List<Integer> structureToCluster;
    private final List<Integer> representantStructures;

    /**
     * Throws LicenseException when the license check fails, before any state is created.
     */
    public IDBasedClusterBuilder() throws LicenseException {
         LicenseHandler.getInstance().checkLicense("JKlustor");
        this.clusterMembers = new ArrayList<>();
        this.structureToCluster = new ArrayList<>();
        this.representantStructures = new ArrayList<>();        
    }

    
    /**
     * Creates a new empty cluster.
     * 
     * @return index or id of the new cluster.
     */
    public int addNewCluster() {
        // Cluster IDs are handed out consecutively from 0.
        int ret = clusterMembers.size();
        ensureClusterID(ret);
        return ret;
    }
    
    private void ensureClusterID(int clusterID) {
        while (clusterMembers.size() <= clusterID) {
            clusterMembers.add(new ArrayList());
            representantStructures.add(null);
        }
    }
    
    private void ensureStructureID(int structureID) {
        while (structureToCluster.size() <= structureID) {
            structureToCluster.add(null);
        }
    }
       
    
    /**
     * Sets the given structure as the representant of the given cluster.
     * The cluster is created if it does not exist yet.
     * 
     * @param structureID to be set as representant.
     * @param clusterID cluster where representant change should happen.
     */
    public void updateRepresentant(int structureID, int clusterID) {
        // Membership is not required here; build() rejects a representant that is not among its
        // cluster's members.
        ensureClusterID(clusterID);
        ensureStructureID(structureID);
        representantStructures.set(clusterID, structureID);
    }
    
    public boolean isRepresentantSet(int clusterId) {
        return representantStructures.size() > clusterId
                && representantStructures.get(clusterId) != null;
    }
    
    /**
     * Adds the structure to the cluster. Already existing clusters and new one.
     * 
     * @param structureID the structure to add
     * @param clusterID of the cluster, could be that already added or a new one.
     * @throws IllegalStateException When trying to add same structure multiple times.
     */
    public void addStructureToCluster(int structureID, int clusterID) {
        ensureClusterID(clusterID);
        ensureStructureID(structureID);
        // A structure may belong to only one cluster; call removeStructure first to move it.
        Integer prevc = structureToCluster.get(structureID);
        if (prevc != null) {
            throw new IllegalStateException("Structure " + structureID
                    + " is already present in cluster "+ prevc);
        }
        structureToCluster.set(structureID, clusterID);
        clusterMembers.get(clusterID).add(structureID);
    } 
    
    
    public void addStructuresToCluster(Collection<Integer> structureIDs, int clusterID) {
        for (int sid: structureIDs) {
            addStructureToCluster(sid, clusterID);
        }
    }
    
    /**
     * Removes the structure from it's assigned cluster.
     * @param structureID to remove
     */
    public void removeStructure(int structureID) {
        if (structureToCluster.size() <= structureID
                || structureToCluster.get(structureID) == null) {
            throw new IllegalStateException("Structure " + structureID
                    + " is not member of any cluster.");
        }
        Integer prevc = structureToCluster.get(structureID);
        structureToCluster.set(structureID, null);
        // The cast selects remove(Object); without it remove(int) would delete by position instead
        // of by value.
        clusterMembers.get(prevc).remove((Integer)structureID);
    }
    
    public static String toDetailedString(IDBasedSingleLevelClustering clustering) {
        StringBuilder ret = new StringBuilder(200);
        for (int i=0; i< clustering.clusters().size(); i++) {
            Cluster<Integer> clus = clustering.clusters().get(i);
            ret.append("Cluster ").append(i).append(" (representant: ")
                    .append(clus.representant()).append("): ");
            for (int j=0; j<clus.members().size(); j++) {
                if (j!=0) {
                    ret.append(", ");
                }
                ret.append(clus.members().get(j));
            }
            ret.append('\n');
        }
        return ret.toString();        
    }
    
    
    /**
     * Creates the final clustering.
     * 
     * @return new single level clustering with at least one cluster and every cluster
     *  containing at least one structure.
     * @throws IllegalStateException if no cluster is set to build.
     */
    public IDBasedSingleLevelClustering build() {
        // Clusters left empty, for example by removeStructure, are not dropped: build() throws on
        // them.
        if (clusterMembers.isEmpty()) {
            throw new IllegalStateException("No cluster(s) specified");
        }
        // Marks which structure IDs have a cluster, so clusterOf can report empty for unassigned
        // IDs.
        BitSet present = new BitSet(structureToCluster.size());
        int clusterOf[] = new int[structureToCluster.size()];
        for (int i=0; i<structureToCluster.size(); i++) {
            Integer c = structureToCluster.get(i);
            if (c != null) {
                present.set(i);
                clusterOf[i] = c;
            }
        }
        ArrayList<Cluster<Integer>> clusterList = new ArrayList<>();
        for (int i=0; i < clusterMembers.size(); i++) {
            // Snapshot, so later changes to this builder do not alter the built clustering.
            List<Integer> members = List.copyOf(clusterMembers.get(i));
            Integer representant = representantStructures.get(i);
            if (members.isEmpty()) {
                throw new IllegalStateException("Cluster "+i+" is empty (representant: "
                        +representant);
            }
            if (representant == null) {
                throw new IllegalStateException("No representant specified for cluster "+i);
            }
            if (!members.contains(representant)) {
                throw new IllegalStateException("Cluster "+i+" does not contain its representant "
                        + representant);
            }
            Cluster<Integer> c = new Cluster<>() {
                @Override
                public List<Integer> members() {
                    return members;
                }

                @Override
                public Integer representant() {
                    return representant;
                }

                @Override
                public int memberCount() {
                    return members().size();
                }
                
            };
            clusterList.add(c);
        }
        List<Cluster<Integer>> clusters = Collections.unmodifiableList(clusterList);        
        return new IDBasedSingleLevelClustering() {
            @Override
            public List<Cluster<Integer>> clusters() {
                return clusters;
            }

            @Override
            public Optional<Cluster<Integer>> clusterOf(Integer item) {
                // BitSet.get is false past the last set bit, so unknown large IDs give empty; a
                // negative ID throws IndexOutOfBoundsException.
                if (present.get(item)) {
                    return Optional.of(clusters.get(clusterOf[item]));
                }
                else {
                    return Optional.empty();
                }
            }
        };
    }
}
