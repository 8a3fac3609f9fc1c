/*
 * Reads molecules for a LibraryMcs. getInputStream resolves a name, in order, as a URL, a file
 * path, a path under the code base directory, a classpath resource, or finally as the data itself.
 * It then adds buffering, an optional Swing progress monitor, and gzip or zip decoding chosen by
 * the name's suffix. readStructures reads molecules one at a time from such a stream or from
 * standard input, prepares each one, records a type per property key and adds it to the LibraryMcs
 * given to the constructor. The recorded key types stay available through getPropertyKeys and
 * getPropertyTypes until the next readStructures call clears them, while createTestGraph builds a
 * separate synthetic MGraph without touching that state.
 */
package beldetia.clustering.libmcs;

import beldetia.calculations.ElementalAnalyser;
import beldetia.calculations.clean.Cleaner;
import beldetia.common.util.FindCodeBase;
import beldetia.formats.MolImporter;
import beldetia.formats.MolInputStream;
import beldetia.marvin.io.MPropHandler;
import beldetia.marvin.io.MonitorableInputStream;
import beldetia.struc.Molecule;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipInputStream;

import javax.swing.ProgressMonitorInputStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

class LibraryMcsImport {

    private static final Log log = LogFactory.getLog(LibraryMcsImport.class);

    /**
     * The instance every prepared molecule is added to; it is passed in by the caller and shared
     * with it.
     */
    private final LibraryMcs libmcs;
    /**
     * Maps each property key seen in the current input to an MGraph type code. Iteration follows
     * the Hashtable's own order, not the order in which keys were first seen.
     */
    private final Hashtable<String, Integer> properties = new Hashtable<String, Integer>();

    /**
     * A parsed value within this distance of the nearest integer counts as an integer. For
     * example, 7.000000001 differs by 1e-9 and is typed as integer with a warning, while 7.0001 is
     * typed as double.
     */
    static final double INTPROPTOLERANCE = 1.0e-8;

    LibraryMcsImport(LibraryMcs libmcs) {
        this.libmcs = libmcs;
    }

    static boolean isURL(String path) {
        return (
                path.startsWith("http:/")
                        || path.startsWith("https:/")
                        || path.startsWith("ftp:/")
                        || path.startsWith("file:/")
        );
    }

    /**
     * Tries each source in turn and takes the first that exists. A name that matches nothing
     * becomes a stream of its own bytes in the platform default charset, so it is parsed as the
     * input text itself. The returned stream is the caller's to close.
     */
    static InputStream getInputStream(final String s, boolean monitorProgress) throws IOException {
        InputStream o;

        if (isURL(s)) {
            final URLConnection conn = (new URL(s)).openConnection();
            final InputStream is = conn.getInputStream();
            // The content length, which URLConnection reports as -1 when unknown, is passed to the
            // wrapper together with the connection stream.
            o = new MonitorableInputStream(is, conn.getContentLength());
        } else {
            final File f = new File(s);
            if (f.exists()) {
                o = new FileInputStream(f);
            } else {
                final File f2 = new File(FindCodeBase.getCodeBaseDir() + File.separator + s);
                if (f2.exists()) {
                    o = new FileInputStream(f2);
                } else {
                    // The leading slash makes the resource lookup start at the classpath root
                    // rather than in this class's package.
                    o = LibraryMcsImport.class.getResourceAsStream('/' + s);
                    if (o == null) o = new ByteArrayInputStream(s.getBytes());
                }
            }
        }

        // With monitorProgress, a Swing progress monitor with no parent component sits under the
        // buffer. Decompression is added on top, so it reads already buffered bytes.
        final InputStream is = new BufferedInputStream(monitorProgress ? new ProgressMonitorInputStream(null, "Reading " + s, o) : o);

        // The format is chosen from the name's suffix only, not from the content. For .zip, the
        // stream is positioned at the first entry, and only that entry's data is returned.
        if (s.endsWith(".gz")) {
            return new GZIPInputStream(is);
        } else if (s.endsWith(".zip")) {
            System.out.println("zipped");
            final ZipInputStream zis = new ZipInputStream(is);
            zis.getNextEntry();
            return zis;
        } else {
            return is;
        }
    }

    /**
     * Reads until the importer returns null, preparing each molecule, recording its property types
     * and adding it to libmcs in input order. A null stream means standard input. An exception
     * while reading propagates and leaves the molecules already added in libmcs.
     */
    void readStructures(InputStream is) throws Exception {
        if (log.isTraceEnabled()) log.trace("readStructures()");

        // Clearing first makes the recorded types describe only this input.
        properties.clear();

        MolImporter molimp = getMolImporter(is);

        Molecule mol = readNext(molimp);

        // Each pass also sleeps at least one millisecond, so 10000 molecules take at least about
        // 10 seconds beyond parsing.
        while (mol != null) {
            updateProperties(mol);
            libmcs.addMolecule(mol);
            mol = readNext(molimp);

            // short pause between molecules
            Thread.sleep(1);
        }

        if (log.isTraceEnabled()) log.trace("done, close is");
        try {
            // A failure on close is only logged, so structures already added stay in LibraryMcs.
            // Standard input, read for a null stream, is left open.
            if (is != null) is.close();
        } catch (Exception e) {
            if (log.isErrorEnabled()) log.error("Exception on closing input", e);
        }
    }

    /**
     * The first value seen for a key fixes its type, and later values can only widen an integer
     * key to double. For a key with values "3", "4.5" and "abc" in that order, the type goes from
     * integer to double and then stays double; a key first seen as text stays text.
     */
    private void updateProperties(Molecule mol) {
        final String[] pKeys = mol.properties().getKeys();
        for (int i = 0; i < pKeys.length; i++) {
            String key = pKeys[i];
            int type = guessType(MPropHandler.getPropertyString(mol, key));
            if (!properties.containsKey(key)) {
                properties.put(key, type);
                if (log.isTraceEnabled()) log.trace("updateProperties() size: " + properties.size() + " properties.put( " + key + " , " + type + " )");
            } else {
                int to = properties.get(key);
                int tn = getType(type, to);

                if (tn != to) {
                    properties.remove(key);
                    properties.put(key, tn);
                    if (log.isTraceEnabled()) log.trace("updateProperties() size: " + properties.size() + " properties change type from " + to + " to " + tn);
                }
            }
        }
    }

    /*
      * Return number type:
      * MGraph.DOUBLE_TYPE (1) for doubles
      * MGraph.INT_TYPE (2) for integers and empty values
      * MGraph.OTHER_TYPE (3) for strings
      */
    private int guessType(String propertyValue) {
        // Whitespace-only values are typed as integer before parsing is tried. NaN and Infinity
        // parse as doubles but fail the integer test, because their difference from rint is NaN,
        // so they are typed as double.
        try {
            if (propertyValue.trim().isEmpty()) {
                System.err.println("Warning! Empty property value.");
                return MGraph.INT_TYPE;
            }

            final double dvalue = Double.parseDouble(propertyValue);
            if (Math.abs(dvalue - Math.rint(dvalue)) < INTPROPTOLERANCE) {
                // A value that is near an integer but not equal to it is still typed as integer;
                // the mismatch is only reported on standard error.
                if (dvalue != Math.rint(dvalue)) {
                    System.err.println("Warning! Non exact integer match for property value: " + propertyValue);
                }
                return MGraph.INT_TYPE;
            } else {
                return MGraph.DOUBLE_TYPE;
            }
        } catch (NumberFormatException e1) {
            return MGraph.OTHER_TYPE;
        }
    }

    // an integer type is widened to double, otherwise the current type is kept
    private int getType(int type, int currentType) {
        // Only the integer-to-double change is made: getType(DOUBLE, INT) gives DOUBLE, while
        // getType(OTHER, DOUBLE) and getType(INT, OTHER) keep the current type.
        if (currentType == MGraph.INT_TYPE && type == MGraph.DOUBLE_TYPE)
            return type;
        else
            return currentType;
    }

    /**
     * A null stream is replaced with System.in, which readStructures does not close.
     */
    private MolImporter getMolImporter(InputStream is) throws Exception {
        if (is == null) is = System.in;
        return new MolImporter(new MolInputStream(is));
    }

    /**
     * A null from the importer marks the end of input and is passed on without preparation.
     */
    private Molecule readNext(final MolImporter molimp) throws IOException {
        final Molecule mol = molimp.read();
        return (mol != null ? prepare(mol) : null);
    }

    /**
     * Changes the molecule in place. It aromatizes it, computes 2D coordinates only when it has
     * fewer than two dimensions, so existing 2D or 3D coordinates are kept, and then calculates
     * hybridization.
     */
    private Molecule prepare(Molecule mol) {
        mol.aromatize();
        if (mol.getDim() < 2) {
            Cleaner.clean(mol, 2);
        }
        mol.calcHybridization();
        return mol;
    }

    /**
     * Copies the current keys into a new array, in Hashtable iteration order.
     */
    String[] getPropertyKeys() {
        String[] keys = new String[properties.size()];
        int i = 0;
        for (final Iterator<String> iterator = properties.keySet().iterator(); iterator.hasNext(); ) {
            keys[i++] = iterator.next();
        }
        return keys;
    }

    /**
     * Copies the current type codes into a new array, in the Hashtable's iteration order of its
     * values.
     */
    int[] getPropertyTypes() {
        int[] types = new int[properties.size()];
        int i = 0;
        for (final Iterator<Integer> iterator = properties.values().iterator(); iterator.hasNext(); ) {
            types[i++] = iterator.next().intValue();
        }
        return types;
    }

    /**
     * Builds a synthetic MGraph with a single double property named mass, independent of
     * readStructures. Three top-level clusters, with ten sub-clusters under each, are made from
     * one chain molecule. Two passes over a SMILES file then spread its molecules over the
     * sub-clusters of the first and second top-level clusters by index modulo 10, and part of the
     * second pass is also linked into the third cluster's sub-clusters. Failures while importing
     * are printed, and the partly built graph is still returned.
     */
    MGraph createTestGraph() {
        System.out.println(" - Creating a test Graph -");
        String[] propKeys = new String [1];
        propKeys[0] = "mass";
        int[] propTypes = new int [1];
        propTypes[0] = MGraph.DOUBLE_TYPE;
        MGraph tempGraph = new MGraph(propKeys, propTypes);
        Molecule molec = new Molecule();
        MolImporter mip = null;
        ElementalAnalyser analyser = new ElementalAnalyser();
        int nextID = 0;
        Molecule clstr = null;
        try {
            clstr = MolImporter.importMol("CCCCCCCCCCCC");
        } catch (Exception e) {
            e.printStackTrace();
        }
        analyser.setMolecule(clstr);
        clstr.setPropertyObject("mass", analyser.exactMass());
        molec.setProperty("ID", String.valueOf(nextID));
        ++nextID;
        tempGraph.addCluster(new MMoleculeNode(clstr));
        molec.setProperty("ID", String.valueOf(nextID));
        ++nextID;
        tempGraph.addCluster(new MMoleculeNode(clstr));
        molec.setProperty("ID", String.valueOf(nextID));
        ++nextID;
        tempGraph.addCluster(new MMoleculeNode(clstr));
        System.out.println("3 main clusters added.");
        // This makes thirty sub-clusters in all, ten per top-level cluster, all built from the
        // same chain molecule.
        for(int i = 0; i < 3; ++i) {
            for(int j = 0; j < 10; ++j) {
                molec.setProperty("ID", String.valueOf(nextID));
                ++nextID;
                tempGraph.addCluster(tempGraph.getTopLevelCluster(i), new MMoleculeNode(clstr));
            }
        }
        System.out.println("10-10-10 sub clusters added.");
        System.out.println("Importing 30000 nodes...");
        try {
            mip = new MolImporter("ncitest10000.smiles");
            MMultiMoleculeNode tmp;
            for (int i = 0; i < 10000; ++i) {
                molec = mip.read();
                analyser.setMolecule(molec);
                molec.setPropertyObject("mass", analyser.exactMass());
                molec.setProperty("ID", String.valueOf(nextID));
                ++nextID;
                // Index modulo 10 picks the sub-cluster, so 10000 molecules give 1000 per
                // sub-cluster of the first top-level cluster.
                tempGraph.addNode(tempGraph.getTopLevelCluster(0).getChild(i%10), new MMoleculeNode(molec));
            }
            mip.close();
            // The importer is reopened so the second pass reads the same file from its start.
            mip = new MolImporter("ncitest10000.smiles");
            for (int i = 0; i < 10000; ++i) {
                // For index 13, 13 % 10 is 3, so the molecule goes to sub-cluster 3 of the second
                // cluster, and multi-node copies of it go to sub-clusters 0, 2, 4, 6 and 8 of the
                // third.
                if(i % 10 == 3) {
                    molec = mip.read();
                    analyser.setMolecule(molec);
                    molec.setPropertyObject("mass", analyser.exactMass());
                    molec.setProperty("ID", String.valueOf(nextID));
                    ++nextID;
                    tmp = new MMultiMoleculeNode(molec);
                    tempGraph.addNode(tempGraph.getTopLevelCluster(1).getChild(i%10), tmp);
                    for(int j = 0; j < 10; j+=2) {
                        tempGraph.addNode(tempGraph.getTopLevelCluster(2).getChild(j), new MMultiMoleculeNode(tmp));
                    }
                } else if(i % 10 == 6) {
                    molec = mip.read();
                    analyser.setMolecule(molec);
                    molec.setPropertyObject("mass", analyser.exactMass());
                    molec.setProperty("ID", String.valueOf(nextID));
                    ++nextID;
                    tmp = new MMultiMoleculeNode(molec);
                    tempGraph.addNode(tempGraph.getTopLevelCluster(1).getChild(i%10), tmp);
                    for(int j = 1; j < 10; j+=2) {
                        tempGraph.addNode(tempGraph.getTopLevelCluster(2).getChild(j), new MMultiMoleculeNode(tmp));
                    }
                } else {
                    molec = mip.read();
                    analyser.setMolecule(molec);
                    molec.setPropertyObject("mass", analyser.exactMass());
                    molec.setProperty("ID", String.valueOf(nextID));
                    ++nextID;
                    tempGraph.addNode(tempGraph.getTopLevelCluster(1).getChild(i%10), new MMoleculeNode(molec));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                // Any exception from close, including when the importer was never opened, is
                // ignored.
                mip.close();
            } catch (Exception e) {
            }
        }
        System.out.println("Graph ready.");
        System.out.println();
        return tempGraph;
    }

}
