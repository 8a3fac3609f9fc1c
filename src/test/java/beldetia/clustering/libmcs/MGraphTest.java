/*
 * Builds MGraph hierarchies in two ways, by sphere exclusion over five SMILES and by hand. The
 * tests check grouping, property statistics and interval bands, marking, colouring and hiding, the
 * save/load round trip with SMILES and DOT output, and flattening. spheres() always sets a
 * Tanimoto threshold of 0.5 before run and then buildGraph. withMasses() gives each leaf a mass of
 * 100 plus ten times its ID, so many expected numbers follow from IDs 0-4. cluster() builds small
 * top-level clusters holding chosen property values for the band tests.
 */
package beldetia.clustering.libmcs;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import beldetia.clustering.SphereExclusion;
import beldetia.formats.MolExporter;
import beldetia.formats.MolImporter;
import beldetia.struc.Molecule;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Sphere exclusion of two acetanilides, two quinolines and octane, and the MGraph it builds.
 */
class MGraphTest {

    /**
     * The members strings below read these lines as IDs 0-4 in line order: 0 and 1 are the
     * acetanilides, 2 and 3 the quinolines, and 4 octane.
     */
    static final String SMILES = "CC(=O)Nc1ccc(O)cc1 paracetamol\nCC(=O)Nc1ccc(OC)cc1\nClc1ccc2ncccc2c1\n"
            + "Cc1ccc2ncccc2c1\nCCCCCCCC\n";

    @TempDir
    File dir;

    static MGraph spheres(SphereExclusion se) {
        // The threshold has to be set before run, and buildGraph turns the finished run into an
        // MGraph.
        se.setTanimotoThreshold(0.5f);
        se.run();
        return se.buildGraph();
    }

    /** The leaves of a top-level cluster, by their ID property. */
    static String members(MGraph g, int cluster) {
        StringBuilder sb = new StringBuilder();
        // One level below a top-level cluster are its leaves, each appended by its ID, so "32"
        // means IDs 3 then 2 in enumeration order.
        for (MLevelEnumeration e = new MLevelEnumeration(g, g.getTopLevelCluster(cluster), 1); e.hasMoreElements(); ) {
            sb.append(e.nextNode().getProperty(MGraph.ID));
        }
        return sb.toString();
    }

    @Test
    void sphereExclusionGroupsAnalogues() throws Exception {
        File smi = new File(dir, "in.smi");
        Files.writeString(smi.toPath(), SMILES);
        SphereExclusion se = new SphereExclusion();
        se.importStructures(smi.getPath());
        MGraph g = spheres(se);
        // The top-level clusters are octane alone, then the quinolines 3 and 2, then the
        // acetanilides 0 and 1.
        assertEquals(3, g.getTopLevelClusterCount());
        assertEquals("4 32 01", members(g, 0) + " " + members(g, 1) + " " + members(g, 2));
        // the same from an SDfile, centres chosen by largest distance and at random
        StringBuilder sdf = new StringBuilder();
        for (String line : SMILES.split("\n")) {
            // Only the SMILES before the space is exported, so the name on the first line is not
            // carried into the SDF.
            sdf.append(MolExporter.exportToFormat(MolImporter.importMol(line.split(" ")[0]), "sdf"));
        }
        for (int mode : new int[] {SphereExclusion.SELECT_LARGEST_DISTANCE, SphereExclusion.SELECT_RANDOMLY}) {
            se = new SphereExclusion();
            se.importStructures(new ByteArrayInputStream(sdf.toString().getBytes()));
            se.setSelectionMode(mode);
            g = spheres(se);
            assertEquals(3, g.getTopLevelClusterCount());
            // Under both selection modes, the non-singleton level-1 nodes number two, the two
            // analogue pairs.
            assertEquals(2, g.getNodeCount(1) - g.getSingletonCount());
        }
    }

    @Test
    void sphereExclusionRerunEmptyAndUnreadableInput() throws Exception {
        SphereExclusion fresh = new SphereExclusion();
        fresh.importStructures(new ByteArrayInputStream(SMILES.getBytes()));
        // A low threshold on a fresh instance gives the reference top-level count.
        fresh.setTanimotoThreshold(0.1f);
        fresh.run();
        SphereExclusion se = new SphereExclusion();
        se.importStructures(new ByteArrayInputStream(SMILES.getBytes()));
        // This instance runs at 0.5 first and then again at 0.1, and its top-level count must
        // match the fresh run.
        spheres(se);
        se.setTanimotoThreshold(0.1f);
        se.run();
        assertEquals(fresh.buildGraph().getTopLevelClusterCount(), se.buildGraph().getTopLevelClusterCount());
        SphereExclusion empty = new SphereExclusion();
        empty.importStructures(new ByteArrayInputStream(new byte[0]));
        // An empty stream gives a graph with no top-level clusters.
        assertEquals(0, spheres(empty).getTopLevelClusterCount());
        // The second line, C1CC(, leaves a ring and a branch open, and importing it throws
        // IOException.
        assertThrows(IOException.class, () -> new SphereExclusion().importStructures(new ByteArrayInputStream("CC\nC1CC(\n".getBytes())));
    }

    /** Writes the text as the one entry of a zip file. */
    static File zip(File dir, String text) throws Exception {
        File f = new File(dir, "in.smi.zip");
        // Closing the stream through try-with-resources finishes the zip archive before the file
        // is read.
        try (ZipOutputStream z = new ZipOutputStream(new FileOutputStream(f))) {
            z.putNextEntry(new ZipEntry("in.smi"));
            z.write(text.getBytes());
        }
        return f;
    }

    @Test
    void zippedInput() throws Exception {
        SphereExclusion se = new SphereExclusion();
        // importStructures receives the zip path and reads its single entry, giving the same three
        // clusters.
        se.importStructures(zip(dir, SMILES).getPath());
        assertEquals(3, spheres(se).getTopLevelClusterCount());
    }

    static MGraph withMasses() throws Exception {
        SphereExclusion se = new SphereExclusion();
        se.importStructures(new ByteArrayInputStream(SMILES.getBytes()));
        MGraph g = spheres(se);
        // The property names and types are declared before any value is set.
        g.setProperties(new String[] {"mass", "name"}, new int[] {MGraph.DOUBLE_TYPE, MGraph.OTHER_TYPE});
        // Level 2 holds the five leaves, so IDs 0-4 get masses 100, 110, 120, 130 and 140.
        for (MLevelEnumeration e = new MLevelEnumeration(g, 2); e.hasMoreElements(); ) {
            MBaseNode n = e.nextNode();
            n.setProperty("mass", String.valueOf(100 + 10 * Integer.parseInt(n.getProperty(MGraph.ID))));
        }
        return g;
    }

    @Test
    void propertyStatistics() throws Exception {
        MGraph g = withMasses();
        // Top-level cluster 1 holds IDs 3 and 2, with masses 130 and 120.
        MBaseNode quinolines = g.getTopLevelCluster(1);
        assertEquals(100.0, g.getPropertyMin("mass"));
        assertEquals(140.0, g.getPropertyMax("mass"));
        // The average over all leaves is (100+110+120+130+140)/5 = 120.
        assertEquals(120.0, g.getPropertyAverage("mass", g.getRootNode()));
        assertEquals(120.0, g.getPropertyMin("mass", quinolines));
        // The first child of the quinoline cluster is ID 3, with mass 130.
        assertEquals(130.0, g.getProperty("mass", quinolines.getFirstChild()));
        // Four bands of width 10 over 100-140 count 1,1,1,2, so the upper bound 140 falls into the
        // last band together with 130.
        assertArrayEquals(new int[] {1, 1, 1, 2}, g.getPropertyInIntervalCountsNodeLevel("mass", g.getRootNode(), 100, 140, 4));
        // Five bands of width 8 over 100-140 for masses 120 and 130: the peak is 1, and the first
        // band, which holds neither value, stays near zero.
        double[] d = g.getPropertyInIntervalDistributionNodeLevel("mass", quinolines, 100, 140, 5);
        assertEquals(1.0, java.util.Arrays.stream(d).max().getAsDouble());
        assertTrue(d[0] < 0.01);
        // Both an undeclared property name and a node from another graph are rejected.
        assertThrows(IllegalArgumentException.class, () -> g.getPropertyMin("unknown"));
        MBaseNode foreign = new MGraph().getRootNode();
        assertThrows(IllegalArgumentException.class, () -> g.getProperty("mass", foreign));
    }

    /** A top-level cluster of g whose children hold the given values of the property. */
    private static MBaseNode cluster(MGraph g, String key, Object... values) {
        // The cluster is added at top level first, and then each child with one value is placed
        // beneath it.
        MBaseNode c = new MBaseNode(g);
        g.addCluster(c);
        for (Object v : values) {
            MBaseNode n = new MBaseNode(g);
            n.setPropertyObject(key, v);
            g.addNode(c, n);
        }
        return c;
    }

    @Test
    void intervalBandsAreHalfOpen() {
        MGraph g = new MGraph();
        g.setProperties(new String[] {"w", "mass"}, new int[] {MGraph.FLOAT_TYPE, MGraph.DOUBLE_TYPE});
        MBaseNode w = cluster(g, "w", 1.0f, 4.0f);
        MBaseNode mass = cluster(g, "mass", 95.0, 101.0);
        // With bands of width 2 over 0-10, 1.0 lands in band 0 and 4.0 in band 2, so a value on a
        // lower edge counts in the band above it.
        assertArrayEquals(new int[] {1, 0, 1, 0, 0}, g.getPropertyInIntervalCountsNextLevel("w", w, 0f, 10f, 5));
        // With bands of width 5 over 90-110, 95 lands in band 1 and 101 in band 2.
        assertArrayEquals(new int[] {0, 1, 1, 0}, g.getPropertyInIntervalCountsNextLevel("mass", mass, 90.0, 110.0, 4));
        // Values stored as strings are counted as numbers, and 99.5 joins 95 in band 1.
        MBaseNode text = cluster(g, "mass", "95.0", "101.0", "99.5");
        assertArrayEquals(new int[] {0, 2, 1, 0}, g.getPropertyInIntervalCountsNextLevel("mass", text, 90.0, 110.0, 4));
    }

    @Test
    void distributionDoesNotHangOnTheOrder() {
        MGraph g = new MGraph();
        g.setProperties(new String[] {"w"}, new int[] {MGraph.FLOAT_TYPE});
        // Both clusters hold 2, 2 and 8 in different orders; with ten unit bands, band 2 gives 1
        // and band 8 gives 0.5, which matches each band's count divided by the largest.
        for (MBaseNode c : new MBaseNode[] {cluster(g, "w", 2, 2, 8), cluster(g, "w", 2, 8, 2)}) {
            double[] d = g.getPropertyInIntervalDistributionNodeLevel("w", c, 0, 10, 10);
            assertEquals(1.0, d[2], 1e-9);
            assertEquals(0.5, d[8], 1e-9);
        }
    }

    @Test
    void markColourHide() throws Exception {
        MGraph g = withMasses();
        // The range 105-125 catches masses 110 and 120, that is IDs 1 and 2.
        g.searchAndMarkNodes(new String[] {"mass"}, new Object[] {new double[] {105, 125}});
        assertEquals(2, g.getMarkedNodeCount());
        // 120 comes back before 110 because ID 2's cluster precedes ID 1's in the graph.
        assertEquals("120110", g.firstMarked().getProperty("mass") + g.nextMarked().getProperty("mass"));
        // Only the two marked leaves and their two parent clusters remain visible.
        g.hideUnmarkedNodes();
        assertEquals(2, g.numberOfNotHiddenNodes(1));
        assertEquals(2, g.numberOfNotHiddenNodes(2));
        g.showAll();
        g.unmarkAllNodes();
        // No node has the name x, so the first search colours nothing; the second catches mass
        // 140, ID 4, the first child of the octane cluster.
        g.searchAndColorNodes(new String[] {"name"}, new Object[] {new String[] {"x"}}, 3);
        g.searchAndColorNodes(new String[] {"mass"}, new Object[] {new double[] {135, 145}}, 3);
        assertEquals(3, g.getTopLevelCluster(0).getFirstChild().getColor());
        assertEquals(0, g.getTopLevelCluster(1).getFirstChild().getColor());
        // A null search value is rejected.
        assertThrows(IllegalArgumentException.class, () -> g.searchAndColorNodes(new String[] {"mass"}, new Object[] {null}, 16));
        // Octane forms the only singleton: hiding it leaves two level-1 nodes visible, and showing
        // singletons only leaves one.
        assertEquals(1, g.getSingletonCount());
        g.hideSingletons();
        assertEquals(2, g.numberOfNotHiddenNodes(1));
        g.showSingletonsOnly();
        assertEquals(1, g.numberOfNotHiddenNodes(1));
        // When all of level 1 is marked and then hidden, nothing on that level stays visible.
        g.markLevel(1);
        g.hideMarkedNodes();
        assertEquals(0, g.numberOfNotHiddenNodes(1));
        // The quinoline cluster sits at top-level position 1 but answers to getCluster(3), which
        // matches c3 in the DOT output below.
        assertSame(g.getTopLevelCluster(1), g.getCluster(3));
    }

    @Test
    void saveLoadSmilesAndDot() throws Exception {
        MGraph g = withMasses();
        // A mark, a hidden cluster and a cluster sharing its molecule with its child make up the
        // state that the round trip must keep.
        g.getTopLevelCluster(1).getFirstChild().mark();
        g.getTopLevelCluster(0).hide();
        MMultiMoleculeNode shared = new MMultiMoleculeNode(MolImporter.importMol("CCO"));
        g.addCluster(shared);
        // The child is built from the shared node, and after loading both still hold the same
        // Molecule instance.
        g.addNode(shared, new MMultiMoleculeNode(shared));
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            g.saveGraph(out);
        }
        MGraph h = new MGraph();
        h.loadGraph(new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())));
        // Loading into an empty graph must give the same SMILES output, keep the hidden flag and
        // keep the mark on ID 3, mass 130.
        assertEquals(smiles(g), smiles(h));
        assertTrue(h.getTopLevelCluster(0).isHidden());
        assertEquals("130", h.firstMarked().getProperty("mass"));
        assertSame(h.getTopLevelCluster(3).getMolecule(), h.getTopLevelCluster(3).getFirstChild().getMolecule());
        // The output begins with the quinoline, acetanilide and added CCO clusters, not with the
        // hidden octane one.
        assertTrue(smiles(h).startsWith("Cc1ccc2ncccc2c1 3 2\nCC(=O)Nc1ccc(O)cc1 0 2\nCCO 1 1\n"), smiles(h));

        ByteArrayOutputStream dot = new ByteArrayOutputStream();
        // In the DOT output of an untouched graph, the root points to c4, c3 and c0, and each
        // cluster lists its leaves by ID.
        withMasses().saveDotFormat(dot);
        assertEquals("strict digraph G{\n root -> c4\n root -> c3\n root -> c0\n c4 -> { m4 }\n c3 -> { m3 m2 }\n"
                + " c0 -> { m0 m1 }\n}\n", dot.toString());

        byte[] future = bytes.toByteArray();
        // With this byte raised, loadGraph must fail with IOException.
        future[6] = 2; // the version, after the stream header and the block data header
        assertThrows(java.io.IOException.class, () -> new MGraph().loadGraph(new ObjectInputStream(new ByteArrayInputStream(future))));
    }

    private static String smiles(MGraph g) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The same five switches are used for both graphs, so their texts compare directly.
        g.saveSmiles(out, false, false, true, true, true);
        return out.toString();
    }

    @Test
    void buildWalkAndFlatten() throws Exception {
        MGraph g = new MGraph();
        Molecule benzene = MolImporter.importMol("c1ccccc1");
        g.addCluster(new SimpleMoleculeNode(benzene));
        // The second cluster is given ID 7 explicitly, while the first gets one automatically.
        g.addCluster(new MMoleculeNode(benzene), 7);
        g.addNode(g.getTopLevelCluster(0), new SimpleMoleculeNode(MolImporter.importMol("Cc1ccccc1")));
        g.addNode(g.getTopLevelCluster(0), new SimpleMoleculeNode(MolImporter.importMol("Oc1ccccc1")));
        g.addNode(g.getTopLevelCluster(1), new MMoleculeNode(MolImporter.importMol("Nc1ccccc1")));
        assertEquals(2, g.getDepth());
        assertEquals(3, g.getNodeCount(2));
        assertEquals(2, g.getTopLevelCluster(0).getChildCount());
        // getTopLevelCluster also accepts a node and returns the top-level cluster above it.
        assertSame(g.getTopLevelCluster(0), g.getTopLevelCluster(g.getTopLevelCluster(0).getChild(1)));
        assertEquals(7, g.getTopLevelCluster(1).getID());
        // The counter reads 2 even though ID 7 was used.
        assertEquals(2, g.getNextClusterID());
        g.setNodeProperties();
        // setNodeProperties writes 1-based dotted positions: the second child of the first
        // top-level cluster gets 1.2.
        assertEquals("1.2", g.getTopLevelCluster(0).getChild(1).getProperty(MGraph.CLUSTER_MEMBER));
        assertEquals("c1ccccc1", MolExporter.exportToFormat(g.getTopLevelCluster(1).getMolecule(), "smiles"));
        // Flattening leaves depth 1 with the three leaves as top-level clusters, and the next
        // added cluster takes ID 3.
        g.keepLeavesOnly();
        assertEquals(1, g.getDepth());
        assertEquals(3, g.getTopLevelClusterCount());
        assertEquals(3, g.getLeafNodes().size());
        MBaseNode added = new MBaseNode(g);
        g.addCluster(added);
        assertEquals(3, added.getID());
    }
}
