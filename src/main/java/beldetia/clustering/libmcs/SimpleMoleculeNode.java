/*
 * Stores a StaticMolecule instead of a Molecule. getContent and setContent deal in the
 * StaticMolecule itself, and saving and loading write and read it directly. getMolecule builds a
 * Molecule from it on each call.
 */
package beldetia.clustering.libmcs;

import beldetia.struc.Molecule;
import beldetia.struc.StaticMolecule;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Vector;

/**
 * A node holding a read-only copy of a molecule.
 */
public class SimpleMoleculeNode extends MBaseNode {

    private StaticMolecule content;

    public SimpleMoleculeNode(Molecule m) {
        this(new StaticMolecule(m));
    }

    public SimpleMoleculeNode(StaticMolecule m) {
        super(null);
        content = m;
    }

    /**
     * @return a copy of the molecule
     */
    @Override
    public Molecule getMolecule() {
        // A node holding null yields null instead of converting.
        return content == null ? null : content.toMolecule();
    }

    /**
     * @return the StaticMolecule held
     */
    @Override
    public Object getContent() {
        return content;
    }

    @Override
    void setContent(Object content) {
        // Unlike MMoleculeNode, a Molecule passed here fails the cast.
        this.content = (StaticMolecule) content;
    }

    @Override
    void saveContent(ObjectOutputStream out, Vector multiNodes) throws IOException {
        out.writeObject(content);
    }

    @Override
    void loadContent(ObjectInputStream in, Vector multiNodes) throws IOException, ClassNotFoundException {
        content = (StaticMolecule) in.readObject();
    }
}
