// Stand-in for the maker's elemental analysis, with the isotope data of the Chemistry Development
// Kit.
package beldetia.calculations;

import beldetia.struc.MolAtom;
import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.UncheckedIOException;

import org.openscience.cdk.config.Isotopes;
import org.openscience.cdk.interfaces.IIsotope;

/**
 * Masses of a molecule.
 */
public class ElementalAnalyser {

    private Molecule molecule;

    public void setMolecule(Molecule m) {
        molecule = m;
    }

    /**
     * @return the monoisotopic mass, implicit hydrogens included
     */
    public double exactMass() {
        try {
            Isotopes isotopes = Isotopes.getInstance();
            double mass = 0;
            for (int i = 0; i < molecule.getAtomCount(); i++) {
                MolAtom a = molecule.getAtom(i);
                IIsotope iso = a.getMassno() > 0
                        ? isotopes.getIsotope(isotopes.getElement(a.getAtno()).getSymbol(), a.getMassno())
                        : isotopes.getMajorIsotope(a.getAtno());
                mass += (iso == null ? 0 : iso.getExactMass())
                        + a.getImplicitHcount() * isotopes.getMajorIsotope(1).getExactMass();
            }
            return mass;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
