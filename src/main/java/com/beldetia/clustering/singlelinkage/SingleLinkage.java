package com.beldetia.clustering.singlelinkage;

import beldetia.license.LicenseHandler;
import beldetia.util.progress.ProgressObserver;

import com.beldetia.clustering.common.DissimilarityInput;
import com.beldetia.clustering.common.HierarchicClustering;
import com.beldetia.clustering.common.IDBasedAssignerBuilder;
import com.beldetia.clustering.common.IDBasedHierarchicClusterBuilder;
import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.concurrent.CancellationException;

/**
 * Simple implementation of the single linkage algorithm.
 */
@Beta
@PublicApi
public final class SingleLinkage {
    
    private SingleLinkage() {}
    
    /**
     * Build hierarchical clustering tree using single linkage algorithm.
     *
     * This method checks the JKlustor license before running.
     *
     * @param input input to be clustered
     * @param po observe the progress of the calculation
     * 
     * @return single linkage hierarchical clustering of the input
     */
    public static IDBasedHierarchicClustering simpleSingleLinkageClustering(
            DissimilarityInput input,
            ProgressObserver po
    ) throws CancellationException {
        LicenseHandler.getInstance().checkLicense("JKlustor");
        // Structures 0 and 1 seed the tree below, so fewer than two cannot be handled.
        if (input.size() < 2) {
            throw new IllegalArgumentException("At least 2 inputs expected, got " + input.size());
        }
        
        IDBasedHierarchicClusterBuilder builder = new IDBasedHierarchicClusterBuilder(HierarchicClustering.Alignment.LEAF_ALIGNED);
        IDBasedAssignerBuilder assigner = new IDBasedAssignerBuilder();
        
        // Total units equal 1+2+...+n: 3 for the first two structures, then i+1 for each later
        // structure i. For n = 4 that is 3 + 3 + 4 = 10.
        po.switchToDeterminate(input.size() * (input.size() + 1) / 2);
        // Each further structure is placed into the tree next to its nearest
        // already placed structure, at the level of their dissimilarity.
        
        builder.addStructureToCluster(0, 0);
        builder.addStructureToCluster(1, 0);
        assigner.setClusterLevel(0, input.dissimilarity(0,1));
        po.worked(3);
        // i is the number of structures in the tree
        for (int i = 2; i < input.size(); ++i) {
            // Cancellation is checked once per added structure.
            if (po.isCancelled()) {
                throw new CancellationException();
            }
            double bestDissim = 0.0;
            // j runs over the structures already in the tree
            int bestIndex = 0;
            for (int j = 0; j < i; ++j) {
                final double d = input.dissimilarity(i, j);
                // The first candidate seeds the minimum, so the 0.0 start value is never compared.
                // The strict less-than keeps the lowest index on ties.
                if ((0 == j) || (d < bestDissim)) {
                    bestDissim = d;
                    bestIndex = j;
                }
            }
            po.worked(i + 1);
            // Find the appropriate position in the tree
            // compare bestDissim with deepestLevel
            int cid = builder.clusterOf(bestIndex);
            double clev = assigner.getClusterLevel(cid);
            if (clev > bestDissim) {
                // Nearest neighbor and new structure form a new cluster below the current one
                builder.removeStructure(bestIndex);
                final int ncid = builder.addNewCluster();
                builder.addStructureToCluster(bestIndex, ncid);
                builder.addStructureToCluster(i, ncid);
                assigner.setClusterLevel(ncid, bestDissim);
                builder.addChildCluster(ncid, cid);
            } else {
                // Climb up while the parent's level does not exceed bestDissim
                while (builder.hasParent(cid) && assigner.getClusterLevel(builder.getParentClusterID(cid)) <= bestDissim) {
                    cid = builder.getParentClusterID(cid);
                }
                // The climb ends either at the root or at the highest cluster whose level does not
                // exceed bestDissim.
                if (!builder.hasParent(cid)) {
                    // Reached the root: add a new cluster above it
                    final int ncid = builder.addNewCluster();
                    builder.addStructureToCluster(i, ncid);
                    builder.addChildCluster(cid, ncid);
                    assigner.setClusterLevel(ncid, bestDissim);
                    
                } else { 
                    // Insert a new cluster between cid and its parent
                    int pcid = builder.getParentClusterID(cid);
                    // pcid is read before the detach, after which cid no longer has that parent.
                    builder.detachToRootCluster(cid);
                    final int ncid = builder.addNewCluster();
                    builder.addStructureToCluster(i, ncid);
                    builder.addChildCluster(cid, ncid);
                    builder.addChildCluster(ncid, pcid);
                    assigner.setClusterLevel(ncid, bestDissim);
                }
            }
        }
        // Set representants
        for (int i = 0; i < input.size(); i++) {
            int cid = builder.clusterOf(i);
            
            while(true) {
                if (builder.isClusterRepresentantSet(cid)) {
                    break;
                }
                builder.setClusterRepresentant(i, cid);
                if (!builder.hasParent(cid)) {
                    break;
                }
                cid = builder.getParentClusterID(cid);
            }
        }
        return builder.build(assigner);
    }
}
