/*
 * Holds a mutable Molecule in a tree node. getMolecule and getContent return the same reference.
 * Saving writes a StaticMolecule built from it, so loading gives the node a new Molecule rather
 * than the saved instance.
 */
package beldetia.clustering.libmcs;

import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A node holding a molecule.
 */
public class MMoleculeNode extends MBaseNode {

    Molecule molecule;

    public MMoleculeNode(Molecule m) {
        super(null);
        molecule = m;
    }

    @Override
    public Molecule getMolecule() {
        return molecule;
    }

    /**
     * @return the Molecule held
     */
    @Override
    public Object getContent() {
        return molecule;
    }

    @Override
    void setContent(Object content) {
        molecule = (Molecule) content;
    }

    @Override
    void saveContent(ObjectOutputStream out, Vector multiNodes) throws IOException {
        // Every node writes its own copy and leaves the shared list alone, so two nodes holding
        // one molecule load back as two separate molecules.
        out.writeObject(new StaticMolecule(molecule));
    }

    @Override
    void loadContent(ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
        molecule = ((StaticMolecule) in.readObject()).toMolecule();
    }
}
