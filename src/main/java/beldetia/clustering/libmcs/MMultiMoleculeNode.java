/*
 * Lets several nodes share one Molecule and keeps that sharing through serialization. Save and
 * load pass around a caller's list of molecules already written: each shared molecule is stored
 * once, and later nodes store only its index. Both lists must start empty and nodes must load in
 * the order they were saved.
 */
package beldetia.clustering.libmcs;

import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A node whose molecule may be shared with other nodes; a saved graph holds each shared molecule
 * once.
 */
public class MMultiMoleculeNode extends MMoleculeNode {

    public MMultiMoleculeNode(Molecule m) {
        super(m);
    }

    /**
     * Creates a node sharing the molecule of the other.
     */
    public MMultiMoleculeNode(MMultiMoleculeNode other) {
        super(other.molecule);
    }

    @Override
    void saveContent(ObjectOutputStream out, Vector multiNodes) throws IOException {
        // Example: nodes A and B share m, and C holds m2. A writes -1 and m, and the list becomes
        // [m]. B writes 0. C writes -1 and m2. indexOf compares with equals.
        int index = multiNodes.indexOf(molecule);
        out.writeInt(index);
        if (index < 0) {
            multiNodes.add(molecule);
            out.writeObject(new StaticMolecule(molecule));
        }
    }

    @Override
    void loadContent(ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
        int index = in.readInt();
        if (index < 0) {
            molecule = ((StaticMolecule) in.readObject()).toMolecule();
            multiNodes.add(molecule);
        } else {
            // Loading A appended its read copy at index 0, so B's 0 yields that same object.
            molecule = (Molecule) multiNodes.get(index);
        }
    }
}
