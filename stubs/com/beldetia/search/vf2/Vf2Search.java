// Stand-in for the maker's substructure search, with the VF2 matcher of the Chemistry
// Development Kit.
package com.beldetia.search.vf2;

import beldetia.struc.MolAtom;
import beldetia.struc.MolBond;
import beldetia.struc.Molecule;
import com.beldetia.search.mcs.McsSearchOptions;

import org.openscience.cdk.graph.Cycles;
import org.openscience.cdk.interfaces.IAtom;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.interfaces.IBond;
import org.openscience.cdk.isomorphism.AtomMatcher;
import org.openscience.cdk.isomorphism.BondMatcher;
import org.openscience.cdk.isomorphism.VentoFoggia;

/**
 * Substructure search under the matching rules of the MCS options.
 */
public class Vf2Search {

    private final McsSearchOptions options;
    private Molecule query;
    private Molecule target;

    public Vf2Search() {
        this(new McsSearchOptions.Builder().build());
    }

    public Vf2Search(McsSearchOptions options) {
        this.options = options;
    }

    public void setQuery(Molecule query) {
        this.query = query;
    }

    public void setTarget(Molecule target) {
        this.target = target;
    }

    /**
     * @return whether the query is a substructure of the target
     */
    public boolean hasNextHit() {
        IAtomContainer q = query.toContainer();
        IAtomContainer t = target.toContainer();
        Cycles.markRingAtomsAndBonds(q);
        Cycles.markRingAtomsAndBonds(t);
        AtomMatcher atoms = new AtomMatcher() {
            @Override
            public boolean matches(IAtom a, IAtom b) {
                return options.matches((MolAtom) a.getProperty(MolAtom.class), (MolAtom) b.getProperty(MolAtom.class));
            }
        };
        BondMatcher bonds = new BondMatcher() {
            @Override
            public boolean matches(IBond a, IBond b) {
                return options.matches((MolBond) a.getProperty(MolBond.class), a.isInRing(),
                        (MolBond) b.getProperty(MolBond.class), b.isInRing());
            }
        };
        return VentoFoggia.findSubstructure(q, atoms, bonds).matches(t);
    }
}
