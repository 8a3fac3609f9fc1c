/*
 * Tests of Bemis-Murcko framework clustering and of the MoleculeFrameworks helpers. Input is built
 * from SMILES by molecules, and frameworks are compared as canonical SMILES through smiles. The
 * Licensed extension makes the licence check pass, and some tests call licensed.refused to show
 * which entry points check the licence themselves.
 */
package com.beldetia.clustering.framework;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.util.progress.ProgressObserver;
import com.beldetia.clustering.Licensed;
import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.clustering.util.StandardizerWrappers;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.Function;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.mockito.InOrder;
import org.mockito.Mockito;

class FrameworkClusteringTest {

    /**
     * JUnit makes a new test instance for each test method, so each test gets its own Licensed,
     * and the tests reach it through this field.
     */
    @RegisterExtension
    final Licensed licensed = new Licensed();

    /**
     * A null SMILES gives a null entry, never parsed, which is how the tests feed in a molecule
     * that fails.
     */
    static List<Molecule> molecules(String... smiles) throws Exception {
        List<Molecule> ms = new ArrayList<>();
        for (String s : smiles) {
            ms.add(s == null ? null : MolImporter.importMol(s));
        }
        return ms;
    }

    static String smiles(Molecule m) {
        return new MoleculeFrameworks().canonicalSmiles().apply(m);
    }

    @Test
    void bemisMurckoLevels() throws Exception {
        // two benzenes, a pyridine that joins them from level 1 on, a naphthalene, and a salt
        FrameworkClusteringResults r = BemisMurckoClustering.ofMolecules(molecules("CCc1ccccc1",
                "OC(=O)c1ccccc1", "CCc1ccncc1", "Cc1ccc2ccccc2c1", "CC(=O)[O-].[Na+]")).launch();
        IDBasedHierarchicClustering h = r.getHierarchy();
        // Framework indices double as cluster IDs. Benzene is 0 and its generic rings 1 and 2;
        // pyridine adds only 3 because its generic ring is already 1; naphthalene adds 4 to 6.
        assertEquals(List.of("c1ccccc1", "C1CCCCC1", "C1CC1", "n1ccccc1", "c1ccc2ccccc2c1", "C1CCC2CCCCC2C1",
                "C1C2CC12", "C", "C", "C"), Arrays.asList(frameworks(r)));
        // Molecules 0 and 1 share the benzene framework 0.
        assertEquals(List.of(0, 1), h.clusterOf(0).get().leaves());
        assertEquals(1, h.clusterOf(2).get().parent().get().getClusterID());
        // Pyridine joins the benzenes at cluster 1, whose members are molecules 0 to 2.
        assertEquals(List.of(0, 1, 2), h.clusterOf(2).get().parent().get().members());
        // Molecule 3, naphthalene, sits in cluster 4.
        assertEquals(4, h.getClusterIndexOf(3));
        assertEquals("n1ccccc1", smiles(r.getFrameworkAsMolecule(3)));
        licensed.refused(() -> BemisMurckoClustering.ofMolecules(new ArrayList<>()).launch());
    }

    /**
     * Reads every framework by index, from 0 to the count, in the order the assertion above
     * expects.
     */
    private static String[] frameworks(FrameworkClusteringResults r) {
        String[] f = new String[r.getFrameworksCount()];
        for (int i = 0; i < f.length; i++) {
            f[i] = r.getFrameworkAsSmiles(i);
        }
        return f;
    }

    @Test
    void moleculesUnderTheCallersIndices() throws Exception {
        // a caller outside the package makes the input
        assertTrue(java.lang.reflect.Modifier.isPublic(OrderedElement.class.getModifiers()));
        List<Molecule> ms = molecules("CCc1ccccc1", "OC(=O)c1ccccc1");
        // The hierarchy keeps the caller's indices 10 and 20 as molecule IDs instead of numbering
        // the molecules from 0.
        IDBasedHierarchicClustering h = BemisMurckoClustering.ofOrderedMoleculesIterator(List.of(
                new OrderedElement<>(10, ms.get(0)), new OrderedElement<>(20, ms.get(1))).iterator()).launch().getHierarchy();
        assertEquals(List.of(10, 20), h.clusterOf(20).get().leaves());
    }

    @Test
    void progressObserverIsClosedOnceAtTheEnd() throws Exception {
        ProgressObserver po = Mockito.mock(ProgressObserver.class);
        BemisMurckoClustering.ofMolecules(molecules("CCc1ccccc1", "OC(=O)c1ccccc1")).launch(po);
        InOrder order = Mockito.inOrder(po);
        // worked(1) is called once per molecule, and both calls come before close.
        order.verify(po, Mockito.times(2)).worked(1);
        order.verify(po).close();
        // Checks, across all calls, that close happens exactly once.
        Mockito.verify(po).close();
    }

    @Test
    void failingInputGoesToTheHandler() throws Exception {
        List<Exception> errors = new ArrayList<>();
        // The null at index 0 goes to the handler.
        FrameworkClusteringResults r = BemisMurckoClustering.ofMoleculesIterator(molecules(null, "c1ccccc1").iterator())
                .withErrorHandler(errors::add).launch();
        assertEquals(1, errors.size());
        // The molecule that remains keeps its index 1 rather than being renumbered.
        assertEquals(List.of(1), r.getHierarchy().roots().get(0).members());
        // Without a handler the same kind of failing input makes launch throw.
        assertThrows(IllegalStateException.class, () -> BemisMurckoClustering.ofMolecules(molecules(null, "C")).launch());
        assertThrows(IllegalArgumentException.class, () -> BemisMurckoClustering.ofMolecules(new ArrayList<>()).launch());
    }

    @Test
    void frameworksAndStandardizers() throws Exception {
        MoleculeFrameworks f = new MoleculeFrameworks();
        Molecule m = MolImporter.importMol("CC1=CC=CC=C1");
        m.setProperty("name", "toluene");
        // The steps run in order: the properties are cleared, identity changes nothing, and
        // aromatizeBasic turns the Kekulé ring aromatic.
        StandardizerWrappers.chainOf(f.clearMoleculeProperties(), StandardizerWrappers.identity(),
                StandardizerWrappers.aromatizeBasic()).standardize(m);
        assertEquals(0, m.getPropertyCount());
        assertEquals(smiles(MolImporter.importMol("c1ccccc1C")), smiles(m));
        // Removing the side chain strips the methyl and leaves benzene.
        new RemoveSidechainsMolwalk().standardize(m);
        assertEquals("c1ccccc1", smiles(m));
        Molecule salt = MolImporter.importMol("[Na+].OC(=O)CCC(=O)[O-]");
        // The sodium ion is dropped as the small fragment, and the anion stays.
        StandardizerWrappers.removeSmallFragments().standardize(salt);
        assertEquals("O=C([O-])CCC(=O)O", smiles(salt));
        Function<Molecule, java.util.Iterator<String>> levels = f.canonicalSmilesBasedFrameworks(f.canonicalSmiles(),
                new RemoveSidechainsMolwalk(), StandardizerWrappers.identity());
        java.util.Iterator<String> it = levels.apply(MolImporter.importMol("OCC1CC1"));
        // The identity level repeats C1CC1 rather than giving OCC1CC1, so each level works on the
        // previous level's result.
        assertEquals(List.of("C1CC1", "C1CC1"), List.of(it.next(), it.next()));
        // Giving no standardizer after the canonicaliser is rejected.
        assertThrows(IllegalArgumentException.class, () -> f.canonicalSmilesBasedFrameworks(f.canonicalSmiles()));
        // Both constructors check the licence themselves.
        licensed.refused(MoleculeFrameworks::new);
        licensed.refused(RemoveSidechainsMolwalk::new);
    }
}
