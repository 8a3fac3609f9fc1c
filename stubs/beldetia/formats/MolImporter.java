// Stand-in for the maker's molecule reader: SMILES files, SDfiles and molfiles, read through the
// Chemistry Development Kit.
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.interfaces.IAtomContainer;
import org.openscience.cdk.io.MDLV2000Reader;
import org.openscience.cdk.io.iterator.IteratingSDFReader;
import org.openscience.cdk.silent.SilentChemObjectBuilder;
import org.openscience.cdk.smiles.SmilesParser;

/**
 * Reads molecules one by one from a SMILES file (one a line, an optional name after it) or an
 * SDfile, told apart by the content.
 */
public class MolImporter {

    private final BufferedReader in;
    private IteratingSDFReader sdf;
    private boolean started;

    public MolImporter(InputStream is) {
        in = new BufferedReader(new InputStreamReader(is));
    }

    public MolImporter(String fileName) throws IOException {
        this(new FileInputStream(fileName));
    }

    /**
     * @return the next molecule, null at the end
     * @throws MolFormatException if a molecule can't be read
     */
    public Molecule read() throws IOException {
        if (!started) {
            started = true;
            in.mark(1 << 16);
            String line = null;
            for (int i = 0; i < 4; i++) {
                line = in.readLine();
            }
            in.reset();
            if (line != null && (line.contains("V2000") || line.contains("V3000"))) {
                sdf = new IteratingSDFReader(in, SilentChemObjectBuilder.getInstance());
            }
        }
        if (sdf != null) {
            return sdf.hasNext() ? Molecule.fromContainer(sdf.next()) : null;
        }
        String line;
        while ((line = in.readLine()) != null) {
            if (!line.isBlank()) {
                return importMol(line.trim().split("\\s+")[0]);
            }
        }
        return null;
    }

    public void close() throws IOException {
        in.close();
    }

    /**
     * @param text a SMILES string or a molfile
     * @return the molecule
     * @throws MolFormatException if the text can't be read
     */
    public static Molecule importMol(String text) throws MolFormatException {
        try {
            if (text.contains("M  END")) {
                try (MDLV2000Reader r = new MDLV2000Reader(new StringReader(text))) {
                    return Molecule.fromContainer(r.read(SilentChemObjectBuilder.getInstance().newAtomContainer()));
                }
            }
            IAtomContainer c = new SmilesParser(SilentChemObjectBuilder.getInstance()).parseSmiles(text.trim());
            return Molecule.fromContainer(c);
        } catch (CDKException | IOException e) {
            throw new MolFormatException("Can't read the molecule " + text + ": " + e.getMessage());
        }
    }
}
