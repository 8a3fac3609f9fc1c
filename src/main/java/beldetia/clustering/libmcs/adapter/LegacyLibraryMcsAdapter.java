/*
 * Runs the legacy LibraryMcs clustering over an iterator of molecules and turns the resulting
 * graph into a hierarchic framework clustering result. cluster copies every parameter onto a new
 * LibraryMcs, aromatizes each molecule, stamps it with its input position as a property and adds
 * it, then runs the search. MGraphTraversal walks the retrieved graph with an anonymous visitor.
 * The visitor fills a framework list indexed by cluster number, and an
 * IDBasedHierarchicClusterBuilder with parent links, memberships and representants. Both go into
 * the returned FrameworkClusteringResults, and the input molecules stay modified afterwards.
 */
package beldetia.clustering.libmcs.adapter;

import beldetia.clustering.libmcs.LibraryMcs;
import beldetia.clustering.libmcs.LibraryMcsRetrieveGraph;
import beldetia.marvin.io.MPropHandler;
import beldetia.struc.Molecule;

import com.beldetia.clustering.common.HierarchicClustering;
import com.beldetia.clustering.common.IDBasedHierarchicClusterBuilder;
import com.beldetia.clustering.framework.FrameworkClusteringResults;
import com.beldetia.clustering.framework.FrameworkClusteringResultsMolImpl;
import com.beldetia.common.annotations.Beta;
import com.beldetia.common.annotations.PublicApi;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;

/**
 * An adapter to provide the new cluster result data structure results of the old
 * {@link LibraryMcs} algorithm.
 * <p>
 * The current legacy API does not provide any extension point to customise the algorithm execution,
 * the only user defined data provided is an Iterator of Molecule objects. Due to this the
 * progress monitoring is also not supported.
 */
@PublicApi
@Beta
public final class LegacyLibraryMcsAdapter {
    private LegacyLibraryMcsAdapter() {
    }

    public static LegacyLibraryMcsParameters defaultParameters() {
        return new LegacyLibraryMcsParametersImpl();
    }

    /**
     * Property that carries each input's position through LibraryMcs; visitStructure reads it back
     * to learn which input index a clustered structure has.
     */
    private static final String INDEXPROPNAME = "libmcs-adapter-structure-index";

    public static FrameworkClusteringResults cluster(final LegacyLibraryMcsParameters parameters,
            final Iterator<Molecule> molecules) {
        final LibraryMcs clustor = new LibraryMcs();
        clustor.setAllowedLevelCount(parameters.getAllowedLevelCount());
        clustor.setAtomCountUpperBound(parameters.getAtomCountUpperBound());
        clustor.setAtomTypeMatch(parameters.getAtomTypeMatch());
        clustor.setBondTypeMatch(parameters.getBondTypeMatch());
        clustor.setChargeMatch(parameters.getChargeMatch());
        clustor.setIsotopeMatch(parameters.getIsotopeMatch());
        clustor.setKeepRings(parameters.getKeepRings());
        clustor.setMCSMode(parameters.getMCSMode());
        clustor.setMinimumMCSSize(parameters.getMinimumMCSSize());
        clustor.setRadicalMatch(parameters.getRadicalMatch());
        clustor.setRequiredClusterCount(parameters.getRequiredClusterCount());
        // add molecules to the library mcs
        int nextIndex = 0;
        while (molecules.hasNext()) {
            Molecule nextMolecule = molecules.next();
            // A molecule already holding the property is rejected, since its old value would map
            // it to a wrong index; passing the same Molecule object twice also fails here, because
            // its first pass set the property.
            if (nextMolecule.getPropertyObject(INDEXPROPNAME) != null) {
                throw new IllegalArgumentException("Property " + INDEXPROPNAME
                        + " is already present: " + nextMolecule.getPropertyObject(INDEXPROPNAME));
            }
            nextMolecule.aromatize();
            // Positions are stored as decimal strings counted from zero, so the third molecule
            // gets "2".
            nextMolecule.setProperty(INDEXPROPNAME, Integer.toString(nextIndex));
            nextIndex++;
            clustor.addMolecule(nextMolecule);
        }
        // run the search
        try {
            clustor.search();
        } catch (InterruptedException e) {
            // An interrupted search surfaces as an unchecked IllegalStateException with the
            // interruption as its cause.
            throw new IllegalStateException(e);
        }
        // build the result
        final List<Molecule> frameworks = new ArrayList<Molecule>();
        final IDBasedHierarchicClusterBuilder hierarchy = new IDBasedHierarchicClusterBuilder(
                HierarchicClustering.Alignment.LEAF_ALIGNED);
        MGraphTraversal.traverse(LibraryMcsRetrieveGraph.retrieveMGraph(clustor), new MGraphVisitor() {
            @Override
            public void visitEmptyGraph() {
                // A graph whose root has no children makes the whole call fail instead of
                // returning an empty result.
                throw new IllegalArgumentException("No structure clustered");
            }

            @Override
            public void visitCluster(int clusterIndex, Molecule framework,
                    Optional<Integer> parentClusterIndex) {
                // Cluster indices must arrive as 0, 1, 2 and so on, so that frameworks.get(i) is
                // the framework of cluster i in the built result.
                if (clusterIndex != frameworks.size()) {
                    throw new IllegalStateException();
                }
                frameworks.add(framework);
                if (parentClusterIndex.isPresent()) {
                    hierarchy.addChildCluster(clusterIndex, parentClusterIndex.get());
                }
            }

            @Override
            public void visitStructure(int parentClusterIndex, Molecule structure) {
                final String indexProp = MPropHandler.getPropertyString(structure, INDEXPROPNAME);
                // The index property is required; a structure without it could not be traced back
                // to an input position.
                if (indexProp == null || indexProp.isEmpty()) {
                    throw new IllegalStateException();
                }
                final int index = Integer.parseInt(indexProp);
                hierarchy.addStructureToCluster(index, parentClusterIndex);
                // the structure becomes the representant of its cluster and of each ancestor
                // cluster up to the first one which already has a representant
                int ci = parentClusterIndex;
                // Example: structure 5 in cluster 3, whose parent is 1 under root 0, with no
                // representants set yet, becomes representant of 3, 1 and 0; if cluster 1 already
                // had one, only 3 is set. Because the traversal is depth first, the first
                // structure reached under a cluster represents it.
                while (true) {
                    if (!hierarchy.isClusterRepresentantSet(ci)) {
                        hierarchy.setClusterRepresentant(index, ci);
                        if (hierarchy.hasParent(ci)) {
                            ci = hierarchy.getParentClusterID(ci);
                        } else {
                            break;
                        }
                    } else {
                        break;
                    }
                }
            }
        });
        return new FrameworkClusteringResultsMolImpl(hierarchy.build(), frameworks);
    }
}
