// Stand-in for the maker's molecule writer: SMILES and SDF, written through the Chemistry
// Development Kit.
package beldetia.formats;

import beldetia.struc.Molecule;

import java.io.IOException;
import java.io.OutputStream;
import java.io.StringWriter;
import java.nio.charset.StandardCharsets;

import org.openscience.cdk.exception.CDKException;
import org.openscience.cdk.io.MDLV2000Writer;
import org.openscience.cdk.smiles.SmiFlavor;
import org.openscience.cdk.smiles.SmilesGenerator;

/**
 * Writes molecules as "sdf" (the properties as data fields), "smiles" or "smiles:u" (unique:
 * equal structures give equal strings).
 */
public class MolExporter {

    private final OutputStream out;
    private final String format;

    public MolExporter(OutputStream out, String format) {
        this.out = out;
        this.format = format;
    }

    public void write(Molecule m) throws IOException {
        String s = exportToFormat(m, format);
        out.write((format.startsWith("smiles") ? s + "\n" : s).getBytes(StandardCharsets.UTF_8));
    }

    public void flush() throws IOException {
        out.flush();
    }

    /**
     * @return the molecule in the format
     * @throws IOException if the format is unknown or the molecule can't be written in it
     */
    public static String exportToFormat(Molecule m, String format) throws IOException {
        try {
            switch (format) {
                case "smiles":
                    return new SmilesGenerator(SmiFlavor.Generic | SmiFlavor.AtomicMass | SmiFlavor.UseAromaticSymbols)
                            .create(m.toContainer());
                case "smiles:u":
                    return new SmilesGenerator(SmiFlavor.Unique | SmiFlavor.UseAromaticSymbols)
                            .create(m.toContainer());
                case "sdf":
                    StringWriter sw = new StringWriter();
                    try (MDLV2000Writer w = new MDLV2000Writer(sw)) {
                        w.write(m.toContainer());
                    }
                    for (String key : m.properties().getKeys()) {
                        sw.append("> <").append(key).append(">\n").append(String.valueOf(m.getPropertyObject(key)))
                                .append("\n\n");
                    }
                    return sw.append("$$$$\n").toString();
                default:
                    throw new IOException("Unknown format: " + format);
            }
        } catch (CDKException e) {
            throw new IOException(e.getMessage(), e);
        }
    }

    /**
     * As exportToFormat, with the failure unchecked.
     */
    public static String toFormat(Molecule m, String format) {
        try {
            return exportToFormat(m, format);
        } catch (IOException e) {
            throw new IllegalArgumentException(e.getMessage(), e);
        }
    }
}
