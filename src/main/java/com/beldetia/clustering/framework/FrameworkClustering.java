package com.beldetia.clustering.framework;

import beldetia.license.LicenseHandler;
import beldetia.util.progress.ProgressObserver;

import com.beldetia.clustering.common.HierarchicClustering;
import com.beldetia.clustering.common.IDBasedHierarchicClusterBuilder;
import com.beldetia.clustering.common.IDBasedHierarchicClustering;

import java.util.Iterator;
import java.util.concurrent.CancellationException;
import java.util.function.Consumer;
import java.util.function.Function;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Utility class to perform frameworks based on framework labeling functions.
 */
final class FrameworkClustering {

    private static final Log LOG = LogFactory.getLog(FrameworkClustering.class);

    /**
     *
     * Clusters the input structures based on common framework occurences. 
     * The composition of clusters assumes a mapping from an input to its frameworks.
     * According to this, identical frameworks correspond to the same cluster: this
     * accounts for different taxonomic levels.
     * 
     *
     * @param structures structures, along with a unique key (index) identifying each
     * @param frameworkAssociation Function assigning the framework definitions: may be sequential; each subsequent result belongs to higher
     * levels
     * @param frameworkIndex maps the framework labels from every taxonomic level, or may score as identical.
     * @param errorHandler The handler called when an input cannot be processed
     * @param po The observer for progress feedback
     * @return The hierarchy built from the frameworks of the processed inputs
     */
    public static <S, F> IDBasedHierarchicClustering frameworkClustering(
            final Iterator<OrderedElement<S>> structures,
            final Function<S, Iterator<F>> frameworkAssociation,
            final FrameworkIndex<F> frameworkIndex,
            final Consumer<Exception> errorHandler,
            final ProgressObserver po) {

        if(LOG.isDebugEnabled()){
            LOG.debug("Launch framework clustering.");
        }

        // The license is checked before any input is read.
        LicenseHandler.getInstance().checkLicense("JKlustor");

        // An input with no elements is rejected up front instead of building an empty hierarchy.
        if(!structures.hasNext()){
            throw new IllegalArgumentException("Empty input is invalid");
        }
        
        /*  the same framework can be defined on multiple levels, hence 
         * we need to build up a pool of known sets and index them separately */
        final IDBasedHierarchicClusterBuilder b = new IDBasedHierarchicClusterBuilder(HierarchicClustering.Alignment.LEAF_ALIGNED);

       while (structures.hasNext()) {
            final OrderedElement<S> nextElement = structures.next();
            final S nextStructure = nextElement.value();
            final int nextStructureIndex = nextElement.index();

            if(LOG.isTraceEnabled()){
                LOG.trace("Next input " + nextElement);
            }

            try {

                // Each framework comes from one more generalization step. Level 0 is the most
                // specific one and holds the leaf.
                final Iterator<F> frameworks = frameworkAssociation.apply(nextStructure);

                if(!frameworks.hasNext()){
                    throw new IllegalStateException("No framework associated to input " + nextElement);
                }

                int level = 0;

                // Stays -1 only while level is 0, where it is never read.
                int previousClusterIndex = -1;

                while (frameworks.hasNext()) {
                    final F framework = frameworks.next();
                    // Cluster ids are the indices handed out by the framework index, in first-seen
                    // order.
                    final int clusterIndex = frameworkIndex.frameworkIndex(level, framework);

                    if(LOG.isTraceEnabled()){
                        LOG.trace("    Next framework: " + framework + " at level: " + level + " in cluster: " + clusterIndex);
                    }

                    if (level == 0) {
                        /* add leaf to first cluster */
                        b.addStructureToCluster(nextStructureIndex, clusterIndex);
                    } else {
                        /* get previous cluster */
                        b.addChildCluster(previousClusterIndex, clusterIndex);
                    }

                    /* set the representant */
                    if(!b.isClusterRepresentantSet(clusterIndex)){
                        // The first input to reach a cluster becomes its representant, and later
                        // inputs never replace it.
                        b.setClusterRepresentant(nextElement.index(), clusterIndex);
                    }

                    /* once we find a cluster already being part of a larger cluster, we do not need to assign a parent to that
                     * larger cluster */
                    if(b.hasParent(clusterIndex)){

                        if(LOG.isTraceEnabled()){
                            LOG.trace("        parent set, skip remaining frameworks");
                        }

                        // Stopping here keeps one parent per cluster: an earlier input sharing
                        // this cluster already built the chain above it.
                        break;
                    }
                    previousClusterIndex = clusterIndex;
                    ++level;
                }


            } catch (final Exception e) {
                // The reported index is the element's own index, not its position in the
                // iteration.
                errorHandler.accept(new IllegalArgumentException("Error processing input " + nextElement.index() + ": " + e.getMessage(), e));
                // A failure may come after the leaf was added, so it is removed and a failed input
                // does not stay as a leaf.
                if(b.isStructurePresent(nextStructureIndex)){
                    b.removeStructure(nextStructureIndex);
                }
            }

            // Progress counts one unit per input, failed ones included. Cancellation is checked
            // only between inputs.
            po.worked(1);
            if (po.isCancelled()) {
                throw new CancellationException();
            }
        }
        po.close();

        return b.build();
    }


}
