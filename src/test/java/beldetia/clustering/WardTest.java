/*
 * Checks Ward clustering through WardCli in child JVMs and through the Ward API. It covers writing
 * the merge list, cutting the tree into a set number of clusters from either the data or a saved
 * merge list, the stored fingerprint size, and the Kelley statistics file.
 */
package beldetia.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Ward clustering of two groups, {1, 2, 3} and {4, 5}, and a loner, 6.
 */
class WardTest {

    /**
     * Each line merges two items at a distance. A negative ID -k names the cluster formed on line
     * k, so 3 joins {1, 2} and the last line joins {1, 2, 3} with {4, 5, 6}.
     */
    static final String MERGES = "1\t2\t0.05\n3\t-1\t0.6666667\n4\t5\t0.049999952\n6\t-3\t3.8019\n-2\t-4\t10.561753\n";

    @TempDir
    File dir;

    @Test
    void modesThroughWardCli() throws Exception {
        Files.writeString(new File(dir, "a.txt").toPath(), DescriptorProgramsTest.SPACE);
        Cli list = Cli.run(dir, WardCli.class, "--input", "a.txt", "--fingerprint-size", "32", "--dimensions", "1",
                "--output", "m.txt");
        assertEquals(MERGES, Files.readString(new File(dir, "m.txt").toPath()), list.err);
        // This run takes m.txt as a merge list, not as descriptor data.
        Cli fromList = Cli.run(dir, WardCli.class, "--input", "m.txt", "--cluster-count", "2", "--only-clustering");
        Cli fromData = Cli.run(dir, WardCli.class, "--input", "a.txt", "--fingerprint-size", "32", "--dimensions", "1",
                "--cluster-count", "2");
        // Cutting at two clusters undoes only the last merge, giving {1, 2, 3} and {4, 5, 6}.
        assertEquals("id\tclid\n1\t1\n2\t1\n3\t1\n4\t2\n5\t2\n6\t2\n", fromList.out, fromList.err);
        assertEquals(fromList.out, fromData.out, fromData.err);
        Cli error = Cli.run(dir, WardCli.class, "--input", "a.txt", "--fingerprint-size", "31");
        assertEquals("Error: Binary fingerprint size must be dividable by 32\n", error.err);
    }

    @Test
    void storedFingerprintSizeIsUsedAndSaved() throws Exception {
        Files.writeString(new File(dir, "a.txt").toPath(), DescriptorProgramsTest.SPACE);
        new File(dir, ".beldetia").mkdir();
        Files.writeString(new File(dir, ".beldetia/.jchem").toPath(), "connection.login=x\n");
        Cli.run(dir, WardCli.class, "--input", "a.txt", "--fingerprint-size", "32", "--dimensions", "1", "--saveconf");
        assertTrue(Files.readString(new File(dir, ".beldetia/.jchem").toPath()).contains("fingerprint.size=32"));
        // No fingerprint size is passed, so the saved one must supply 32 for the same merges to
        // come out.
        Cli r = Cli.run(dir, WardCli.class, "--input", "a.txt", "--dimensions", "1", "--output", "m.txt");
        assertEquals(MERGES, Files.readString(new File(dir, "m.txt").toPath()), r.err);
    }

    @Test
    void cutAndKelleyWhereWardsDistanceDrops() throws Exception {
        // the last merge, of {1, 2} with {3..7}, is lower than the merge of 1 and 2
        Files.writeString(new File(dir, "inv.txt").toPath(),
                "1 0 -1 0\n2 0 1 0\n3 0 0 0.68\n4 0 0 0.68\n5 0 0 0.68\n6 0 0 0.68\n7 0 0 0.68\n");
        Cli r = Cli.run(dir, WardCli.class, "--input", "inv.txt", "--fingerprint-size", "32", "--dimensions", "2",
                "--cluster-count", "2", "--Kelley", "k.txt");
        assertEquals("id\tclid\n1\t1\n2\t1\n3\t2\n4\t2\n5\t2\n6\t2\n7\t2\n", r.out, r.err);
        // Seven objects give six merges, one line each.
        assertEquals(6, Files.readAllLines(new File(dir, "k.txt").toPath()).size());
    }

    private static String run(Ward ward, String input) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ward.setInput(new ByteArrayInputStream(input.getBytes()));
        ward.setOutput(new PrintStream(out, true));
        // Output and statistics share one buffer, so the statistics follow the clustering in the
        // returned text.
        ward.setStatStream(new PrintStream(out, true));
        ward.run();
        return out.toString();
    }

    private static Ward fromData(int clusterCount) {
        Ward ward = new Ward();
        ward.setFpSize(32);
        ward.setDimensions(1);
        ward.setClusterCount(clusterCount);
        return ward;
    }

    @Test
    void cutWithSingletsCentroidsAndStatistics() throws Exception {
        Ward ward = fromData(3);
        ward.setCentralShown(true);
        ward.setSingletonNegative(true);
        ward.setStatNeeded(true);
        // Three clusters come out: {1, 2, 3}, {4, 5} and the singleton 6, which gets -1. The
        // statistics give 1 and 4 as the two clusters' central IDs.
        assertEquals("id\tclid\tcentr\n1\t1\t1\n2\t1\t0\n3\t1\t0\n4\t2\t1\n5\t2\t0\n6\t-1\t1\n\nSTATISTICS\n\n"
                + "Number of objects = 6\nNumber of clusters (without singletons) = 2\nNumber of singletons = 1\n\n"
                + "List of clusters (without singletons):\nclid\tsize\tcentr\n1\t3\t1\n2\t2\t4\n\n",
                run(ward, DescriptorProgramsTest.SPACE));
        // from the merge list, the two merges of smallest distance leave four clusters
        ward = new Ward();
        ward.setMode(2);
        ward.setClusterCount(4);
        assertEquals("id\tclid\n1\t1\n2\t1\n3\t2\n4\t3\n5\t3\n6\t4\n", run(ward, MERGES));
    }

    @Test
    void kelleyFile() throws Exception {
        File kelley = new File(dir, "k.txt");
        Ward ward = fromData(0);
        // Mode 1 with no cluster count prints the merge list itself, matching MERGES.
        ward.setMode(1);
        ward.setKelleyStats(kelley.getPath());
        assertEquals(MERGES, run(ward, DescriptorProgramsTest.SPACE));
        // One line per merge for the six objects, with the first column counting down from 5 to 1.
        assertEquals("5\t6.0\n4\t5.0\n3\t4.1166334\n2\t4.52264\n1\t6.0\n", Files.readString(kelley.toPath()));
        Ward fromList = new Ward();
        fromList.setMode(2);
        fromList.setKelleyStats(kelley.getPath());
        // A merge list carries no descriptor data, so Kelley statistics are refused.
        ClusteringException e = assertThrows(ClusteringException.class, () -> run(fromList, MERGES));
        assertEquals("Kelley statistics need descriptor input", e.getMessage());
    }
}
