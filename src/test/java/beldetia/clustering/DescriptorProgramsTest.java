/*
 * Runs the comparison, nearest-neighbour, Jarvis-Patrick and view programs in child JVMs through
 * Cli, and runs Compare through its Java API. The tests check exact output text, output files,
 * saved settings, error messages and database tables. Each test starts from a.txt, the space, and
 * b.txt, the queries, written fresh into a temporary folder that also serves as the child's home.
 */
package beldetia.clustering;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * compr, nneib, jarp and crview run as a user runs them, on two groups of close compounds and two
 * loners (id, one fingerprint int, one descriptor).
 */
class DescriptorProgramsTest {

    /**
     * Each line is an ID, one fingerprint int and one descriptor value. The expected outputs below
     * pair 1 with 2 and 4 with 5, and leave 3 and 6 without neighbours.
     */
    static final String SPACE = "1 15 0.1\n2 15 0.2\n3 7 0.15\n4 -16777216 5.0\n5 -16777216 5.1\n6 1048576 9.9\n";
    /**
     * Query 10 has 1 as nearest at distance 0, and 11 has 5 as nearest with two similar objects.
     * Query 12 gets no row when only similar queries are listed.
     */
    static final String QUERIES = "10 15 0.1\n11 -16777216 5.05\n12 65535 20\n";

    @TempDir
    File dir;

    @BeforeEach
    void writeInput() throws Exception {
        Files.writeString(new File(dir, "a.txt").toPath(), SPACE);
        Files.writeString(new File(dir, "b.txt").toPath(), QUERIES);
    }

    @Test
    void comprListsSimilarAndStatistics() throws Exception {
        Cli r = Cli.run(dir, CompareCli.class, "-i", "a.txt", "b.txt", "-f", "32", "-m", "1", "-t", "0.5", "-L", "-z");
        assertEquals(0, r.exitCode, r.err);
        // The row of 10 starts with minimum distance 0.0, nearest 1 and two similar objects. The
        // statistics then count the three queries.
        assertTrue(r.out.startsWith("id\tminD\tnneib\tsimcnt\tavgD\tmaxD\tlist_of_similar_objects ...\n"
                + "10\t0.0\t1\t2\t"), r.out);
        // The end of 10's similar list, 1 and 2, runs straight into the row of 11.
        assertTrue(r.out.contains("\t1\t2\n11\t0.049999714\t5\t2\t"), r.out);
        assertTrue(r.out.contains("Number of objects in set 2 = 3"), r.out);
    }

    @Test
    void comprOnlyDissimilarToFileWithWeightsAndSavedSettings() throws Exception {
        // weight 100 makes the descriptor distance of 10 and 11 to their neighbours 10 times larger
        Cli r = Cli.run(dir, CompareCli.class, "-i", "a.txt", "b.txt", "-f", "32", "-m", "1", "-w", "100",
                "-t", "0.3", "-y", "-o", "out.txt", "-s");
        assertEquals(0, r.exitCode, r.err);
        // Only dissimilar queries are written, so 10 is left out, and the header holds only the id
        // column.
        assertEquals("id\n11\n12\n", Files.readString(new File(dir, "out.txt").toPath()));
        assertTrue(Files.readString(new File(dir, ".beldetia/.jchem").toPath()).contains("fingerprint.size=32"));
        // the saved fingerprint size stands in for -f
        r = Cli.run(dir, CompareCli.class, "-i", "a.txt", "b.txt", "-m", "1", "-t", "0.5", "-c", "1", "-r", "-D");
        // This run gets no -f yet succeeds with the same rows as the first test, and its header
        // lacks avgD and maxD.
        assertEquals("id\tminD\tnneib\tsimcnt\n10\t0.0\t1\t2\n11\t0.049999714\t5\t2\n", r.out, r.err);
    }

    @Test
    void comprBoundedOrderedListKeepsTheNearest() throws Exception {
        Files.writeString(new File(dir, "s.txt").toPath(), "1 15 0.0\n2 15 0.3\n3 15 0.1\n");
        Files.writeString(new File(dir, "q.txt").toPath(), "20 15 0.0\n");
        Cli r = Cli.run(dir, CompareCli.class, "-i", "s.txt", "q.txt", "-f", "32", "-m", "1", "-t", "0.5", "-L", "-r", "-c", "1");
        // All three objects are within the threshold, so simcnt is 3, yet the list holds just 1,
        // the one at distance 0.
        assertEquals("id\tminD\tnneib\tsimcnt\tlist_of_similar_objects ...\n20\t0.0\t1\t3\t1\n", r.out, r.err);
    }

    @Test
    void onlyDissimilarWithStatisticsListsEveryQuery() throws Exception {
        Compare cp = new Compare();
        cp.setInput1(new File(dir, "a.txt"));
        cp.setInput2(new File(dir, "b.txt"));
        cp.setFpSize(32);
        cp.setDimensions(1);
        cp.setThreshold(0.5f);
        cp.setStatNeeded(true);
        // With statistics on, the header gains avgD and maxD. Query 10, though similar to the
        // space, is still listed, as is 12.
        cp.setOnlyDissimilarListed(true);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        cp.setOutput(new PrintStream(out, true));
        cp.run();
        assertTrue(out.toString().startsWith("id\tminD\tnneib\tsimcnt\tavgD\tmaxD\n10\t0.0\t1\t2\t"), out.toString());
        assertTrue(out.toString().contains("\n12\t"), out.toString());
    }

    @Test
    void comprStatisticsByTheHelpsLongName() throws Exception {
        Cli r = Cli.run(dir, CompareCli.class, "-i", "a.txt", "b.txt", "-f", "32", "-m", "1", "-t", "0.5", "--only-stat");
        assertEquals(0, r.exitCode, r.err);
        assertTrue(r.out.contains("Number of objects in set 2 = 3"), r.out);
    }

    @Test
    void comprErrors() throws Exception {
        String[][] cases = {
            {"Binary fingerprint size must be dividable by 32", "-i", "a.txt", "b.txt", "-f", "33"},
            {"Input not defined", "-f", "32"},
            {"Ambiguous input", "-i", "a.txt", "b.txt", "-q", "x", "y", "-f", "32"},
            {"Ambiguous output", "-i", "a.txt", "b.txt", "-f", "32", "-o", "x", "-a", "y"},
            {"Ambiguous parameters", "-i", "a.txt", "b.txt", "-f", "32", "-y", "-z"},
            {"Unknown or unnecessary parameter: -X", "-i", "a.txt", "b.txt", "-f", "32", "-X"},
            {"Missing value of parameter -f", "-i", "a.txt", "b.txt"},
        };
        for (String[] c : cases) {
            // The first entry of each case is the expected message, and the rest are the
            // arguments.
            String[] args = new String[c.length - 1];
            System.arraycopy(c, 1, args, 0, args.length);
            Cli r = Cli.run(dir, CompareCli.class, args);
            // Every error ends the program with code 1 and exactly one error line.
            assertEquals(1, r.exitCode);
            assertEquals("Error: " + c[0] + "\n", r.err);
        }
    }

    @Test
    void weightsMustMatchDimensions() {
        Compare cp = new Compare();
        cp.setDimensions(2);
        cp.setWeights(new float[] {1});
        // No input is set. The message names the expected and the given weight counts.
        ClusteringException e = assertThrows(ClusteringException.class, cp::run);
        assertEquals("Incorrect number of weights.\nExpected: 2  Specified:1", e.getMessage());
    }

    @Test
    void nneibListClustersLikeJarpFromDescriptors() throws Exception {
        Cli nn = Cli.run(dir, NearestNeighborsCli.class, "-i", "a.txt", "-f", "32", "-m", "1", "-t", "0.5", "-o", "a.nn");
        assertEquals(0, nn.exitCode, nn.err);
        // One line per ID with its neighbours; 3 and 6 have none.
        assertEquals("1\t2\n2\t1\n3\n4\t5\n5\t4\n6\n", Files.readString(new File(dir, "a.nn").toPath()));
        Cli fromList = Cli.run(dir, JarvisPatrickCli.class, "-i", "a.nn", "-c", "0");
        // Written after the list run, so only the next run reads the space from standard input.
        // Both runs must cluster alike.
        Files.writeString(new File(dir, "stdin.txt").toPath(), SPACE);
        Cli fromStdin = Cli.run(dir, JarvisPatrickCli.class, "-t", "0.5", "-f", "32", "-m", "1", "-c", "0");
        assertEquals("id\tclid\n1\t1\n2\t1\n3\t2\n4\t3\n5\t3\n6\t4\n", fromList.out, fromList.err);
        assertEquals(fromList.out, fromStdin.out, fromStdin.err);
        // neighbours listed in any order, with a common-neighbour ratio to check
        Files.writeString(new File(dir, "d.nn").toPath(), "1 4 3 2\n2 4 3 1\n3 4 2 1\n4 3 2 1\n");
        Cli unordered = Cli.run(dir, JarvisPatrickCli.class, "-i", "d.nn", "-c", "0.5");
        // All four join cluster 1, and the output keeps the order of the input lines.
        assertEquals("id\tclid\n1\t1\n4\t1\n3\t1\n2\t1\n", unordered.out, unordered.err);
    }

    @Test
    void jarpCentralSingletsStatistics() throws Exception {
        Cli r = Cli.run(dir, JarvisPatrickCli.class, "-i", "a.txt", "-t", "0.5", "-f", "32", "-m", "1",
                "-c", "0.5", "-x", "-y", "-z");
        assertEquals(0, r.exitCode, r.err);
        // Singletons get negative cluster IDs, -1 and -2, and the centr column holds 1 for each
        // cluster's central member.
        assertTrue(r.out.startsWith("id\tclid\tcentr\n1\t1\t1\n2\t1\t0\n3\t-1\t1\n4\t2\t1\n5\t2\t0\n6\t-2\t1\n"), r.out);
        assertTrue(r.out.contains("Number of clusters (without singletons) = 2\nNumber of singletons = 2\n"), r.out);
        assertTrue(r.out.contains("clid\tsize\tcentr\n1\t2\t1\n2\t2\t4\n"), r.out);
        r = Cli.run(dir, JarvisPatrickCli.class, "-i", "a.txt", "-t", "0.5", "-f", "32", "-m", "1", "-Z");
        // Only the error text is checked here.
        assertEquals("Error: Missing value of parameter -c\n", r.err);
    }

    @Test
    void databaseInputAndOutput() throws Exception {
        // An H2 database file inside the test folder, created on first connection.
        String url = "jdbc:h2:" + new File(dir, "db").getAbsolutePath();
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            st.execute("create table s(id int, fp int, d float)");
            st.execute("create table r(id int, clid int, centr int)");
            st.execute("create table c(id int, mind float, nn int, cnt int)");
            for (String line : SPACE.split("\n")) {
                // Each SPACE line becomes a values list by turning its spaces into commas.
                st.execute("insert into s values (" + line.replace(' ', ',') + ")");
            }
        }
        // The program reads the rows by query and writes id, clid and centr through the three
        // placeholders.
        Cli r = Cli.run(dir, JarvisPatrickCli.class, "-d", "org.h2.Driver", "-u", url, "-q", "select id, fp, d from s",
                "-f", "32", "-m", "1", "-t", "0.5", "-c", "0", "-x", "-a", "insert into r values (?,?,?)");
        assertEquals(0, r.exitCode, r.err);
        r = Cli.run(dir, CompareCli.class, "-d", "org.h2.Driver", "-u", url, "-q", "select id, fp, d from s",
                "-i", "b.txt", "-f", "32", "-m", "1", "-t", "0.5", "-a", "insert into c values (?,?,?,?)");
        assertEquals(0, r.exitCode, r.err);
        try (Connection con = DriverManager.getConnection(url); Statement st = con.createStatement()) {
            assertEquals("1 1 1,2 1 0,3 2 1,4 3 1,5 3 0,6 4 1,", rows(st.executeQuery("select * from r order by id")));
            // round makes the float minimum distance comparable as an int. Query 12 gets no row.
            assertEquals("10 0 1 2,11 0 5 2,", rows(st.executeQuery("select id, round(mind), nn, cnt from c order by id")));
        }
    }

    private static String rows(ResultSet rs) throws Exception {
        StringBuilder sb = new StringBuilder();
        while (rs.next()) {
            for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++) {
                // Columns are read through getInt and joined by spaces, and each row ends with a
                // comma.
                sb.append(rs.getInt(i)).append(i < rs.getMetaData().getColumnCount() ? " " : ",");
            }
        }
        return sb.toString();
    }

    @Test
    void crviewComposesSdfile() throws Exception {
        StringBuilder sdf = new StringBuilder();
        for (int i = 1; i <= 3; i++) {
            sdf.append("mol").append(i).append("\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n$$$$\n");
        }
        Files.writeString(new File(dir, "in.sdf").toPath(), sdf);
        // The output pairs mol1 with clid 1 and mol3 with clid 2, so molecules are matched through
        // the second id column, the one id:2 names.
        Files.writeString(new File(dir, "t.txt").toPath(), "id clid id\n9 1 1\n9 2 3\n9 0 2\n");
        Cli r = Cli.run(dir, CreateView.class, "-s", "in.sdf", "-t", "t.txt", "-i", "id:2", "-d", "clid", "-c", "clid>0",
                "-o", "out.sdf");
        assertEquals(0, r.exitCode, r.err);
        // mol2, whose row has clid 0, fails clid>0 and is left out. Each kept molecule gains a
        // clid data field, and the file ends without a newline after the last $$$$.
        assertEquals("mol1\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n> <clid>\n1\n\n$$$$\n"
                + "mol3\n\n\n  0  0  0  0  0  0  0  0  0  0999 V2000\nM  END\n> <clid>\n2\n\n$$$$",
                Files.readString(new File(dir, "out.sdf").toPath()));
        // the long name the help gives
        r = Cli.run(dir, CreateView.class, "--input-sdf", "in.sdf", "--input-table", "t.txt", "--id-name", "id:2");
        // Without an output file, the SD text goes to standard output.
        assertTrue(r.out.startsWith("mol1\n"), r.err);
    }
}
