package com.beldetia.clustering.framework;

import beldetia.calculations.hydrogenize.Hydrogenize;
import beldetia.common.util.AbstractIterator;
import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;

import com.beldetia.clustering.util.StandardizerWrapper;
import com.beldetia.clustering.util.StandardizerWrappers;
import com.beldetia.common.annotations.Beta;

import java.io.IOException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.function.Function;

/**
 * Provides instances and the functions needed to compute some well-established frameworks based on the
 * input molecules. This routine is also used internally by {@link BemisMurckoClustering} which uses the
 * functionality of this class to form the Bemis-Murcko description of a molecule.
 *
 */
@Beta
public final class MoleculeFrameworks {

    public MoleculeFrameworks(){
        // The license is checked at construction, before any framework function is handed out.
        LicenseHandler.getInstance().checkLicense("JKlustor");
    }

    /** Clears all the molecule properties, which could otherwise prevent frameworks from matching.
     *
     * @return A standardizer clearing the molecule properties.
     */
    public StandardizerWrapper clearMoleculeProperties() {
        return new ClearMoleculeProperties();
    }


    /**
     *
     * @return A function wrapping Molecule exporter to unique atom-ID rendering. Corresponds to "smiles:u".
     */
    public Function<Molecule, String> canonicalSmiles() {
        return new Function<Molecule, String>() {
            @Override
            public String apply(final Molecule t) {
                try {
                    // Frameworks match by string equality, so equal structures must export to the
                    // same string.
                    return MolExporter.exportToFormat(t, "smiles:u");
                } catch (IOException ex) {
                    // Wrapped unchecked because Function.apply cannot throw IOException.
                    throw new IllegalArgumentException(ex);
                }
            }

            @Override
            public String toString() {
                return "MolExporter \"smiles:u\" canonical SMILES export";
            }
        };
    }

    /**
     *
     * @param canonicalSmilesExporter The exporter that assigns a canonical string to the molecule.
     * @param wrappers The wrappers in the order in which they should be applied
     * @return A function that assigns several frameworks/labels to a molecule. It transforms the molecule as a Molecule object, iteratively applying the
     * transformations one after the other. It is given the order of the transformations.
     */
    public <T> Function<Molecule, Iterator<T>> canonicalSmilesBasedFrameworks(final Function<Molecule, T> canonicalSmilesExporter, final StandardizerWrapper... wrappers) {
        // At least one wrapper is required: with none, every molecule would get an empty iterator,
        // which the clustering rejects.
        if(wrappers.length == 0){
            throw new IllegalArgumentException();
        }
        return new Function<Molecule, Iterator<T>>() {
            @Override
            public Iterator<T> apply(final Molecule input) {
                return new AbstractIterator<T>() {
                    // The wrappers modify the input molecule in place and cumulatively, so level k
                    // is the result of wrappers 0..k applied in order.
                    int nextPos = 0;

                    @Override
                    protected T computeNext() {
                        if(nextPos >= wrappers.length){
                            return endOfData();
                        } else {
                            wrappers[nextPos++].standardize(input);
                            // A label is exported after each step. A consumer that stops early
                            // leaves the later wrappers unapplied and the molecule only partly
                            // transformed.
                            return canonicalSmilesExporter.apply(input);
                        }
                    }
                };
            }

            @Override
            public String toString(){
                return "Canonical exporter: " + canonicalSmilesExporter + ", Levels: " + Arrays.toString(wrappers);
            }
        };
    }

    public Function<Molecule, Iterator<String>> bemisMurckoFrameworkAssociation() {
        // Three levels: 0 is the scaffold with its atom and bond types kept, 1 turns it into an
        // all-carbon single-bond graph, and 2 contracts its chains.
        return canonicalSmilesBasedFrameworks(canonicalSmiles(),
                StandardizerWrappers.chainOf(clearMoleculeProperties(),
                        StandardizerWrappers.aromatizeBasic(),
                        StandardizerWrappers.removeSmallFragments(),
                        /* the Bemis-Murcko calculations are based on frameworks generalized on two aspects: atom types and bond types,
                        plus the representation is a valid molecule */
                        new Generalize(true, true),
                        new RemoveSidechainsMolwalk()),
                new Generalize(false, false),
                new ReduceGraph());
    }

    /** Generalizes atom and bond types. Atom types and/or bond types can be set to be kept. In detail:
     * <ul>
     * <li>Converts explicit hydrogen atoms to implicit ones</li>
     * <li>Clears charges, flags, query properties and extra labels of the atoms</li>
     * <li>Replaces all element symbols by that of carbon, unless atom types are kept</li>
     * <li>Replaces all bond types with that of the single bond, unless bond types are kept</li>
     * </ul>
     *
     */
    private static class Generalize implements StandardizerWrapper {

        private final boolean keepAtomTypes;
        private final boolean keepBondTypes;

        Generalize(final boolean keepAtomTypes, final boolean keepBondTypes) {
            this.keepAtomTypes = keepAtomTypes;
            this.keepBondTypes = keepBondTypes;
        }

        @Override
        public void standardize(final Molecule m) {
            Hydrogenize.convertExplicitHToImplicit(m, 49151);
            for(int i = 0; i < m.getAtomCount(); ++i){
                final MolAtom ma = m.getAtom(i);
                ma.setCharge(0);
                ma.setFlags(0);
                ma.clearQProps();
                ma.clearExtraLabel();
                ma.clear();
                if(!keepAtomTypes){
                    ma.setAtno(6); //keep only the "carbon" structure
                }
            }
            for(int i = 0; i < m.getBondCount(); ++i){
                final MolBond mb = m.getBond(i);
                mb.setFlags(0, -16);
                if(!keepBondTypes){
                    mb.setType(1);
                }
            }
        }

        @Override
        public String toString(){
            return "Generalize. Keep atom types: " + keepAtomTypes + ", keep bond types: " + keepBondTypes;
        }
    }

    /** Reduces to graph: atoms with exactly two bonds are replaced by a direct bond between their neighbours.
     *
     */
    private static class ReduceGraph implements StandardizerWrapper {

        @Override
        public void standardize(final Molecule m) {

            boolean found = true;

            while(found){
                found = false;

                // The scan restarts from atom 0 after each contraction, because removing an atom
                // shifts the atom indices.
                for(int i = 0; !found && i < m.getAtomCount(); ++i){
                    final MolAtom ai = m.getAtom(i);

                    if(ai.getBondCount() == 2){

                        final MolAtom a1 = ai.getLigand(0);
                        final MolAtom a2 = ai.getLigand(1);

                        // Skipped when the neighbours are already bonded, as in a three-membered
                        // ring, since contracting would give a double edge. Such atoms remain, so
                        // the loop ends.
                        if(a1.getBondTo(a2) == null){
                            m.add(new MolBond(a1, a2));
                            m.removeBond(ai.getBond(1));
                            m.removeBond(ai.getBond(0));
                            m.removeAtom(ai);
                            found = true;
                        }
                    }
                }
            }
        }

        @Override
        public String toString(){
            return "Reduce graph";
        }
    }

    private static class ClearMoleculeProperties implements StandardizerWrapper {

        @Override
        public void standardize(final Molecule m) {
            m.clearProperties();
        }

        @Override
        public String toString(){
            return "Clear Molecule properties.";
        }
    }

}
