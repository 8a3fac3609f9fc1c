/*
 * Clusters two compound families by library MCS through several routes: the command line program,
 * the LibraryMcs API with its importer, the MGraph converter and the legacy adapter with its
 * visitor traversal. The tests then check counts of clusters and levels, top-level frameworks and
 * the CSV and SDF output. Helper methods write FAMILIES to a temporary directory, replace the OUT
 * placeholder with the output path and swap the standard streams. searched() returns a library
 * that has already been imported and searched, and several tests start from it. Each entry point
 * is also passed to licensed.refused.
 */
package beldetia.clustering.libmcs;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;
import beldetia.clustering.libmcs.adapter.LegacyLibraryMcsAdapter;
import beldetia.clustering.libmcs.adapter.LegacyLibraryMcsParameters;
import beldetia.clustering.libmcs.adapter.MGraphTraversal;
import beldetia.clustering.libmcs.adapter.MGraphVisitor;
import com.beldetia.clustering.Licensed;
import com.beldetia.clustering.common.IDBasedHierarchicClustering;
import com.beldetia.clustering.framework.FrameworkClusteringResults;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.extension.RegisterExtension;
import org.junit.jupiter.api.io.TempDir;

/**
 * Library MCS clustering of four acetanilides and three quinolines.
 */
class LibraryMcsTest {

    /**
     * The first four SMILES share the acetanilide core and the last three share the quinoline
     * ring, and this order fixes members 0-3 of the first root in legacyAdapter.
     */
    static final String FAMILIES = "CC(=O)Nc1ccc(O)cc1\nCC(=O)Nc1ccc(OC)cc1\nCC(=O)Nc1ccc(Cl)cc1\nCC(=O)Nc1ccccc1C\n"
            + "Cc1ccc2ncccc2c1\nOc1ccc2ncccc2c1\nClc1ccc2ncccc2c1\n";

    @RegisterExtension
    final Licensed licensed = new Licensed();

    @TempDir
    File dir;

    /** Runs the program on the two families; OUT in the options stands for the output file. */
    private String cli(String... options) throws Exception {
        // The input is rewritten on every call, so several cli calls in one test all cluster the
        // same seven structures.
        File in = new File(dir, "in.smi");
        Files.writeString(in.toPath(), FAMILIES);
        File out = new File(dir, "out");
        // The input path always comes first, ahead of the options.
        List<String> args = new ArrayList<>(List.of(in.getPath()));
        for (String o : options) {
            // Only the literal option "OUT" is replaced, and every other option is passed through
            // unchanged.
            args.add(o.equals("OUT") ? out.getPath() : o);
        }
        LibraryMcsCli.main(args.toArray(new String[0]));
        return Files.readString(out.toPath());
    }

    /** The top-level lines of a CSV output. */
    private static List<String> tops(String csv) {
        List<String> tops = new ArrayList<>();
        for (String line : csv.split("\n")) {
            // A row counts as top level when it contains ",1,", which in the expected rows is the
            // middle column, as in c1ccc2ncccc2c1,1,2.
            if (line.contains(",1,")) {
                tops.add(line);
            }
        }
        return tops;
    }

    @Test
    void libmcsProgram() throws Exception {
        // With -r and CSV output there is one top-level framework per family: the acetanilide core
        // and bare quinoline.
        assertEquals(List.of("CC(=O)Nc1ccccc1,1,1", "c1ccc2ncccc2c1,1,2"), tops(cli("-o", "CSV", "OUT", "-r")));
        // With -s 5 and -n, both families end under a single top-level framework, benzene.
        assertEquals(List.of("c1ccccc1,1,1"), tops(cli("-s", "5", "-n", "-o", "CSV", "OUT")));
        // No format name comes before the file here, and the output is SDF: seven $$$$ delimiters,
        // one per input structure, so the split yields eight pieces.
        String sdf = cli("-m", "a-", "-m", "c-", "-f", "-o", "OUT");
        assertEquals(7, sdf.split("\\$\\$\\$\\$").length - 1);
        // One of the records carries the dotted hierarchy path 1.1.1 as a data field.
        assertTrue(sdf.contains("> <HierarchyID>\n1.1.1\n"), sdf);
        // licensed.refused receives a bare run of the program on x.smi, which is not created in
        // the temporary directory.
        licensed.refused(() -> LibraryMcsCli.main(new String[] {"x.smi"}));
    }

    @Test
    void libmcsReadsZip() throws Exception {
        File out = new File(dir, "out");
        // A zipped copy of the same SMILES gives the same two top-level rows as the plain file.
        LibraryMcsCli.main(new String[] {MGraphTest.zip(dir, FAMILIES).getPath(), "-o", "CSV", out.getPath()});
        assertEquals(List.of("CC(=O)Nc1ccccc1,1,1", "c1ccc2ncccc2c1,1,2"), tops(Files.readString(out.toPath())));
    }

    /** Runs the program with standard input and output replaced; returns what it printed. */
    private static String terminal(String stdin, String... args) {
        // Both streams are saved first and restored in finally, so a failing run still leaves
        // System.out and System.in as they were for later tests.
        PrintStream stdout = System.out;
        InputStream in = System.in;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            // Autoflush is on so that printed text reaches out before it is read.
            System.setOut(new PrintStream(out, true));
            System.setIn(new ByteArrayInputStream(stdin.getBytes()));
            LibraryMcsCli.main(args);
        } finally {
            System.setOut(stdout);
            System.setIn(in);
        }
        return out.toString();
    }

    @Test
    void libmcsWritesToTheTerminalAndGoesOn() throws Exception {
        Files.writeString(new File(dir, "in.smi").toPath(), FAMILIES);
        // Without -o the SDF records go to standard output; the expected tail puts done. after the
        // last record, then 7 clusters, 2 of them top level.
        String out = terminal("", new File(dir, "in.smi").getPath(), "-r", "-v");
        assertTrue(out.contains("$$$$\ndone.\nCluster count: 7\nTop level cluster count: 2\n"), out);
    }

    @Test
    void libmcsReadsStandardInput() {
        // No input file is named, so FAMILIES is read from the replaced standard input; the tail
        // has the counts but no done. line.
        String out = terminal(FAMILIES, "-r");
        assertTrue(out.contains("$$$$\nCluster count: 7\nTop level cluster count: 2\n"), out);
    }

    @Test
    void libmcsKeepsChargesIsotopesAndRadicals() throws Exception {
        // A salt with two ions, a 13C-labelled acid and a radical carbon share no framework, so
        // each becomes its own top-level row.
        Files.writeString(new File(dir, "in.smi").toPath(), "[Na+].[Cl-]\n[13CH3]C(=O)O\n[CH2]C(=O)O\n");
        // The CSV rows must reproduce the charges, the isotope label and the radical unchanged.
        LibraryMcsCli.main(new String[] {new File(dir, "in.smi").getPath(), "-m", "i+", "-o", "CSV", new File(dir, "out").getPath()});
        assertEquals("[Na+].[Cl-],1,1\n[13CH3]C(=O)O,1,2\n[CH2]C(=O)O,1,3\n", Files.readString(new File(dir, "out").toPath()));
    }

    static LibraryMcs searched() throws Exception {
        // search must return true here, so every caller receives a library that finished its
        // search.
        LibraryMcs lib = new LibraryMcs();
        new LibraryMcsImport(lib).readStructures(new ByteArrayInputStream(FAMILIES.getBytes()));
        assertTrue(lib.search());
        return lib;
    }

    @Test
    void libraryCalls() throws Exception {
        LibraryMcs lib = searched();
        // Two families, three levels and seven clusters in total, and the run stops for the MCS
        // size limit.
        assertEquals(2, lib.getTopLevelClusterCount());
        assertEquals(3, lib.getLevelCount());
        assertEquals(7, lib.getTotalClusterCount());
        assertEquals(LibraryMcs.TERMINATION_MCS_SIZE_LIMIT, lib.getStopCause());
        int leaves = 0;
        // With true the enumerator yields only the seven leaves; with false it yields 12 entries
        // in all, as asserted below.
        for (LibraryMcs.ClusterEnumerator e = lib.getClusterEnumerator(true); e.hasNext(); e.next()) {
            leaves++;
        }
        int all = 0;
        for (LibraryMcs.ClusterEnumerator e = lib.getClusterEnumerator(false); e.hasNext(); e.next()) {
            all++;
        }
        assertEquals(7, leaves);
        assertEquals(12, all);
        // The MGraph built from the result keeps the same two top-level clusters.
        assertEquals(2, LibraryMcsRetrieveGraph.retrieveMGraph(lib).getTopLevelClusterCount());
        // a smaller minimum MCS size joins the two families one level up
        lib.reset();
        assertTrue(lib.search());
        // The new minimum is set between search and step, so it takes effect in the step that
        // follows.
        lib.setMinimumMCSSize(5);
        lib.step();
        assertEquals(1, lib.getTopLevelClusterCount());

        LibraryMcs fresh = new LibraryMcs();
        // step on a library that was never searched returns false and stores the explanation
        // checked below.
        assertFalse(fresh.step());
        assertEquals("step() is not allowed prior to search().", fresh.getStopCauseExplanation());
        // licensed.refused receives the constructor itself.
        licensed.refused(LibraryMcs::new);
    }

    @Test
    void keptRingsMatchNoChainInTheSubstructureCheck() throws Exception {
        LibraryMcs lib = new LibraryMcs();
        // A ten-carbon chain and an eleven-membered ring: with no setKeepRings call they form no
        // cluster, and with keep-rings off the chain matches the ring and they share one.
        new LibraryMcsImport(lib).readStructures(new ByteArrayInputStream("CCCCCCCCCC\nC1CCCCCCCCCC1\n".getBytes()));
        lib.search();
        assertEquals(0, lib.getTopLevelClusterCount());
        lib.reset();
        lib.setKeepRings(false);
        lib.search();
        assertEquals(1, lib.getTopLevelClusterCount());
    }

    @Test
    void everyNodeOfTheResultGraphKnowsIt() throws Exception {
        MGraph g = LibraryMcsRetrieveGraph.retrieveMGraph(searched());
        // Marking the deepest level has to reach all seven input structures through the graph.
        g.markLevel(g.getDepth());
        assertEquals(7, g.getMarkedNodeCount());
    }

    @Test
    void stepAfterReset() throws Exception {
        LibraryMcs lib = searched();
        // Unlike on a fresh library, step is allowed after reset, and with minimum size 5 it
        // builds two levels.
        lib.reset();
        lib.setMinimumMCSSize(5);
        assertTrue(lib.step());
        assertEquals(2, lib.getLevelCount());
        MGraph g = LibraryMcsRetrieveGraph.retrieveMGraph(lib);
        List<String> tops = new ArrayList<>();
        for (int i = 0; i < g.getTopLevelClusterCount(); i++) {
            MBaseNode c = g.getTopLevelCluster(i);
            // Each top-level cluster is listed as its framework SMILES followed by its child
            // count.
            tops.add(MolExporter.exportToFormat(c.getMolecule(), "smiles") + " " + c.getChildCount());
        }
        // After one step there are three top-level clusters: paracetamol's own structure over 2
        // children, the acetanilide core over 2 and quinoline over 3.
        assertEquals(List.of("CC(=O)Nc1ccc(O)cc1 2", "CC(=O)Nc1ccccc1 2", "c1ccc2ncccc2c1 3"), tops);
    }

    @Test
    void importReadsSdfProperties() throws Exception {
        StringBuilder sdf = new StringBuilder();
        for (String s : new String[] {"CC(=O)Nc1ccc(O)cc1", "CC(=O)Nc1ccc(OC)cc1"}) {
            // Each molecule gets an activity property before export, so the SDF carries it as a
            // data field for the importer to read.
            Molecule m = MolImporter.importMol(s);
            m.setProperty("activity", "1.5");
            sdf.append(MolExporter.exportToFormat(m, "sdf"));
        }
        LibraryMcs lib = new LibraryMcs();
        new LibraryMcsImport(lib).readStructures(new ByteArrayInputStream(sdf.toString().getBytes()));
        lib.search();
        // The first leaf keeps the imported property, and the two analogues share one top-level
        // cluster.
        Molecule leaf = lib.getClusterEnumerator(true).next();
        assertEquals("1.5", leaf.getPropertyObject("activity"));
        assertEquals(1, lib.getTopLevelClusterCount());
    }

    @Test
    void legacyAdapter() throws Exception {
        List<Molecule> ms = new ArrayList<>();
        for (String s : FAMILIES.split("\n")) {
            ms.add(MolImporter.importMol(s));
        }
        // The adapter takes default parameters and an iterator over the seven molecules; the first
        // root holds members 0-3 with the acetanilide framework.
        FrameworkClusteringResults r = LegacyLibraryMcsAdapter.cluster(LegacyLibraryMcsAdapter.defaultParameters(), ms.iterator());
        IDBasedHierarchicClustering h = r.getHierarchy();
        assertEquals(2, h.roots().size());
        assertEquals(List.of(0, 1, 2, 3), h.roots().get(0).members());
        assertEquals("CC(=O)Nc1ccccc1", r.getFrameworkAsSmiles(h.roots().get(0).getClusterID()));
        // the molecules now carry the adapter's index
        assertThrows(IllegalArgumentException.class,
                () -> LegacyLibraryMcsAdapter.cluster(LegacyLibraryMcsAdapter.defaultParameters(), ms.iterator()));
        // An empty iterator is rejected as well.
        assertThrows(IllegalArgumentException.class,
                () -> LegacyLibraryMcsAdapter.cluster(LegacyLibraryMcsAdapter.defaultParameters(), new ArrayList<Molecule>().iterator()));
        licensed.refused(() -> LegacyLibraryMcsAdapter.cluster(LegacyLibraryMcsAdapter.defaultParameters(),
                new ArrayList<Molecule>().iterator()));

        List<String> visits = new ArrayList<>();
        // The visitor records each cluster with its parent index after <, and each structure with
        // the index of its cluster, in traversal order.
        MGraphTraversal.traverse(LibraryMcsRetrieveGraph.retrieveMGraph(searched()), new MGraphVisitor() {
            public void visitEmptyGraph() {
                visits.add("empty");
            }

            public void visitCluster(int clusterIndex, Molecule framework, Optional<Integer> parent) {
                visits.add("c" + clusterIndex + parent.map(p -> "<" + p).orElse(""));
            }

            public void visitStructure(int parent, Molecule structure) {
                visits.add("s<" + parent);
            }
        });
        // the quinoline node carried up unchanged has a single child and forms no cluster
        assertEquals(List.of("c0", "c1<0", "s<1", "s<1", "c2<0", "s<2", "s<2", "c3", "s<3", "s<3", "s<3"), visits);
    }
}
