package com.beldetia.clustering.framework;

import beldetia.struc.Molecule;
import beldetia.util.progress.ProgressObserver;

import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.Iterator;
import java.util.function.Consumer;
import java.util.function.Function;

@PublicApi
@Beta
/**
 * Clusters molecules based on the Bemis-Murcko description.
 */
public final class BemisMurckoClustering {

    /**
     * Read once by launch: a second launch finds the iterator drained and fails with the
     * empty-input error.
     */
    private final Iterator<OrderedElement<Molecule>> inputs;
    private Consumer<Exception> errorHandler = null;

    private BemisMurckoClustering(
            final Iterator<OrderedElement<Molecule>> structures) {
        this.inputs = structures;
    }

    /**
     *
     * @param molecules
     * @return An instance representing a clustering of input molecules: it is called "lazy" since only the inputs are provided
     * to the object but it is the obtainer methods what actually compute the clustering.
     */
    public static BemisMurckoClustering ofMoleculesIterator(final Iterator<Molecule> molecules){
        // Indices are assigned in iteration order, starting at 0.
        return new BemisMurckoClustering(OrderedElement.ofIterator(molecules));
    }

    public static BemisMurckoClustering ofMolecules(final Iterable<Molecule> molecules){
        return ofMoleculesIterator(molecules.iterator());
    }

    /**
     * Unlike in {@link #ofMoleculesIterator(Iterator)}, no attempt is made to order the molecules internally. The orders are
     * indexed based on the indices provided in the objects.
     * @param molecules
     * @return
     */
    public static BemisMurckoClustering ofOrderedMoleculesIterator(final Iterator<OrderedElement<Molecule>> molecules) {
        return new BemisMurckoClustering(molecules);
    }

    public BemisMurckoClustering withErrorHandler(final Consumer<Exception> errorHandler){
        // The handler can be set only once per instance; passing null leaves it unset, so a later
        // call still succeeds.
        if(this.errorHandler != null){
            throw new IllegalStateException("Error handler already specified");
        }
        this.errorHandler = errorHandler;
        return this;
    }

    public FrameworkClusteringResults launch(){
        return launch(ProgressObserver.nullObserver());
    }

    public FrameworkClusteringResults launch(final ProgressObserver po){
        final Consumer<Exception> errorHandlerToUse;
        if(errorHandler == null){
            // Without a handler, the first input that fails aborts the whole clustering.
            errorHandlerToUse = (t) -> {throw new IllegalStateException(t); };
        } else {
            errorHandlerToUse = errorHandler;
        }
        /* launch the framework description, generate the bemis-murcko frameworks */
        final Function<Molecule, Iterator<String>> bemisMurckoScaffolds = new MoleculeFrameworks().bemisMurckoFrameworkAssociation();
        /* exact matching */
        final SimpleFrameworkAssociation<String> frameworkIndex = new DistinctLevelFrameworkAssociation<>();



        // The index keeps a separate map per level, so the same SMILES seen at two levels becomes
        // two clusters.
        final IDBasedHierarchicClustering hierarchy = FrameworkClustering.frameworkClustering(inputs, bemisMurckoScaffolds, frameworkIndex, errorHandlerToUse, po);

        // The framework list is taken after clustering; position i holds the SMILES of cluster i.
        return new FrameworkClusteringResultsSmiImpl(hierarchy, frameworkIndex.getFrameworks());
    }

}
