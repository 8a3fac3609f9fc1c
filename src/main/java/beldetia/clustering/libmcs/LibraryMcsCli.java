/*
 * Drives clustering from the command line. processCmdLine turns options into settings on one
 * shared LibraryMcs and on the output fields. LibraryMcsImport then fills that LibraryMcs from a
 * named source or from standard input, search clusters the structures, and writeOutput enumerates
 * the clusters as SDF or as CSV lines to a file or the terminal. The order matters: options must
 * be applied before reading and searching, and output can only enumerate clusters after search has
 * run. Cluster statistics and diagnostics are printed last, after the output.
 */
package beldetia.clustering.libmcs;

import beldetia.formats.MolExporter;
import beldetia.license.LicenseHandler;
import beldetia.struc.Molecule;
import beldetia.util.cli.CmdLine;

import com.beldetia.search.mcs.SearchMode;
import com.beldetia.version.VersionInfo;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class LibraryMcsCli {

    private enum OutputType {
        CSV,
        SDF
    };

    /**
     * Platform line separator, used to join the lines of the header and the help text.
     */
    private static final String NL = System.getProperty("line.separator");

    private static final String PrgName = "Library MCS";
    /**
     * Header printed for a call with no arguments and at the start of the help text; the version
     * and build year come from VersionInfo when the class loads.
     */
    private static final String PrgHeader =
            NL + PrgName +
            " - Maximum Common Substructure Clustering " + VersionInfo.getVersion() +
            ", (C) 2006-" + VersionInfo.getBuildYear() +
            " Beldetia Ltd." + NL;

    private static final String UsageInfo = PrgHeader +
            "Clusters input structure with respect to shared common substructures." + NL + NL +
            "Usage: " + PrgName + " [input file] [options] " + NL + NL +
            "Options: " + NL +
            "  -h, --help                   this help message" + NL +
            "  -v, --verbose                progres monitoring and other messages" + NL +
            "  -n, --normal                 close approximation of the MCS" + NL +
            "  -f, --fast                   faster MCS recognition, which can be slightly" + NL +
            "                               less accurate (default)" + NL +
            "  -s, --minMCS <size>          integer value specifying the MCS size " + NL +
            "                               where clustering terminates" + NL +
            "  -m, --match (a|b|c|r|i) (+|-)turns matching contraints on (+), off (-)" + NL +
            "                               for atom types (a), bond types (b), " + NL +
            "                               formal charges (c), radicals (r)" + NL +
            "                               and isotopes (i)" + NL +
            "  -o, --output <filename>      SDF output file, terminal if -o omitted" + NL +
            "  -o, --output CSV <filename>  CSV output file" + NL +
            "  -r, --report                 generate report (cluster statistics)" + NL +
            NL;

    /**
     * The single LibraryMcs instance that options configure, the importer fills, search clusters
     * and the writers enumerate.
     */
    private final LibraryMcs libMCS = new LibraryMcs();
    /**
     * Stays SDF unless -o is given with two values whose first is CSV.
     */
    private OutputType outputType = OutputType.SDF;
    /**
     * Null means output goes to System.out.
     */
    private String outputFileName;

    private boolean verbose = false;
    private boolean report = false;
    /**
     * Set by -d or --diag; makes run print the diagnostic message and the wall-clock search time
     * in milliseconds.
     */
    private boolean diag = false;


    public static void main(String[] args) {
        // The software information is registered with the license handler before any reading or
        // clustering starts.
        LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "Library MCS CLI");
        new LibraryMcsCli().run(args);
    }

    private LibraryMcsCli() {
    }

    private void run(String[] args) {
        final Log log = LogFactory.getLog(LibraryMcsCli.class);
        if (log.isDebugEnabled()) log.debug("main()");

        // With no arguments only the header and a hint are printed, and nothing is read or
        // clustered.
        if (args.length == 0) {
            System.out.println(PrgHeader);
            System.out.println("Call libmcs -h for usage information.");
            return;
        }

        final CmdLine cmdLine = new CmdLine(args);
        processCmdLine(cmdLine);

        final String inputFileName = cmdLine.getUnused();
        // The importer adds every structure it reads to libMCS, so the search below works on
        // exactly what was read.
        LibraryMcsImport importer = new LibraryMcsImport(libMCS);

        try {

            if (log.isDebugEnabled()) log.debug("Reading structures from " + inputFileName);
            if (this.verbose) System.out.print("Reading structures from " + inputFileName + " ... ");
            // Progress monitoring is off, so no progress dialog is opened.
            // Without an input file name the structures are read from standard input.
            importer.readStructures(inputFileName == null ? null : LibraryMcsImport.getInputStream(inputFileName, false));
            if (this.verbose) System.out.println("done.");

            if (log.isDebugEnabled()) log.debug("Start clustering. ");
            if (this.verbose) System.out.print("Clustering ... ");
            // Timing covers only the search, not reading or writing, and uses currentTimeMillis,
            // so it is wall-clock time.
            long startTime = System.currentTimeMillis();

            libMCS.search();

            long endTime = System.currentTimeMillis();
            if (this.verbose) System.out.println("done.");

            // Output is written before the statistics, so with terminal output the report lines
            // follow the structures.
            writeOutput();

            if (log.isDebugEnabled()) {
                log.debug("Cluster count: " + libMCS.getTotalClusterCount());
                log.debug("Top level cluster count: " + libMCS.getTopLevelClusterCount());
                log.debug("Level count: " + libMCS.getLevelCount());
            }

            if (this.report) {
                System.out.println("Cluster count: " + libMCS.getTotalClusterCount());
                System.out.println("Top level cluster count: " + libMCS.getTopLevelClusterCount());
                System.out.println("Level count: " + libMCS.getLevelCount());
            }

            if (this.diag) {
                System.out.println(libMCS.getDiagnosticMessage());
                System.out.println("Total search time (real, not CPU!!!): " + (endTime - startTime));
            }

        } catch (Exception e) {
            // Any failure while reading, clustering or writing is printed, and the program ends
            // with status 1.
            e.printStackTrace();
            System.exit(1);
        }
    }

    /**
     * Applies options to libMCS and to the output fields. -h prints usage and exits with status 0
     * before any other option is read. -f is checked before -n, so when both are given the fast
     * mode wins; with neither, libMCS keeps its own mode.
     */
    private void processCmdLine(final CmdLine cmdLine) {
        if (cmdLine.exists('h', "help")) {
            System.out.println(UsageInfo);
            System.exit(0);
        }

        if (cmdLine.find('f', "fast") != -1) {
            libMCS.setMCSMode(SearchMode.FAST);
        } else if (cmdLine.find('n', "normal") != -1) {
            libMCS.setMCSMode(SearchMode.NORMAL);
        }

        final int minMCSPos = cmdLine.find('s', "minMCS", 1);
        if (minMCSPos != -1) {
            // The size is read from the argument right after the option.
            libMCS.setMinimumMCSSize(cmdLine.getInt(minMCSPos + 1));
        }

        // The same find call is repeated until it returns -1, and each returned position is
        // handled as one -m option with its value in the next argument.
        for (int matchPos = cmdLine.find('m', "match", 1);
             matchPos != -1;
             matchPos = cmdLine.find('m', "match", 1)) {
            // The first character picks the constraint, and the second turns it on only if it is
            // '+'. So "c-" calls setChargeMatch(false), and so does "cx". An unknown first letter
            // changes nothing.
            String type = cmdLine.getString(matchPos + 1);

            if (type.charAt(0) == 'a')
                libMCS.setAtomTypeMatch(type.charAt(1) == '+');
            else if (type.charAt(0) == 'b')
                libMCS.setBondTypeMatch(type.charAt(1) == '+');
            else if (type.charAt(0) == 'c')
                libMCS.setChargeMatch(type.charAt(1) == '+');
            else if (type.charAt(0) == 'r')
                libMCS.setRadicalMatch(type.charAt(1) == '+');
            else if (type.charAt(0) == 'i')
                libMCS.setIsotopeMatch(type.charAt(1) == '+');
        }

        // With two values, the first is a format word and the second is the file name, as in -o
        // CSV out.csv. With one value, as in -o out.sdf, that value is the file name and the
        // format stays as set. A format word other than CSV or SDF leaves the format unchanged,
        // but the second value is still used as the file name.
        final int ofPos = cmdLine.find('o', "output", 1, 3);
        if (ofPos != -1) {
            if (cmdLine.getParamCount(ofPos) == 2) {
                final String ot = cmdLine.getString(ofPos + 1);
                if (ot.equalsIgnoreCase("CSV"))
                    outputType = OutputType.CSV;
                else if (ot.equalsIgnoreCase("SDF"))
                    outputType = OutputType.SDF;
                outputFileName = cmdLine.getString(ofPos + 2);
            } else {
                outputFileName = cmdLine.getString(ofPos + 1);
            }
        }

        // These flags are only read here and take effect later in run.
        verbose = cmdLine.exists('v', "verbose");
        report = cmdLine.exists('r', "report");
        diag = cmdLine.exists('d', "diag");
    }

    /**
     * Sends the clusters to the named file or, when no -o was given, to System.out. The file is
     * opened with try-with-resources and closed after writing, even on failure; System.out is not
     * closed.
     */
    private void writeOutput() throws Exception {
        if (verbose) System.out.print("Writing output ... ");
        if (outputFileName != null) {
            try (OutputStream out = new FileOutputStream(outputFileName)) {
                writeOutputTo(out);
            }
        } else {
            writeOutputTo(System.out);
        }
        if (verbose) System.out.println("done.");
    }

    private void writeOutputTo(final OutputStream out) throws Exception {
        if (outputType == OutputType.SDF)
            writeSDFOutput(out);
        else
            writeCSVOutput(out);
    }

    private void writeSDFOutput(final OutputStream out) throws Exception {
        // Each enumerated cluster molecule is written in turn, and the exporter is only flushed
        // here, since writeOutput decides whether the underlying stream gets closed.
        final MolExporter mo = new MolExporter(new BufferedOutputStream(out), (outputType == OutputType.SDF ? "sdf" : "smiles"));
        final LibraryMcs.ClusterEnumerator results = libMCS.getClusterEnumerator(true);
        while (results.hasNext()) {
            mo.write(results.next());
        }
        mo.flush();
    }

    /**
     * Derives the hierarchy depth from a dotted hierarchy ID as one more than the number of dots.
     * So "2" gives 1, "2.1.4" gives 3, and an empty string gives 1.
     */
    private static int levelCount(final String hierId) {
        int lc = 1;
        for (int i = 0; i < hierId.length(); i++) {
            if (hierId.charAt(i) == '.') lc++;
        }
        return lc;
    }

    /**
     * Writes one line per cluster molecule: its SMILES, its level and a running number within that
     * level. counters has one slot per level reported by getLevelCount, so no hierarchy ID may
     * have more parts than that. For IDs "1", "1.1", "2" in that order, the lines end with 1,1
     * then 2,1 then 1,2.
     */
    private void writeCSVOutput(final OutputStream out) throws Exception {
        final PrintStream outs = new PrintStream(out);
        final int levelCount = libMCS.getLevelCount();
        final int[] counters = new int[levelCount];
        final LibraryMcs.ClusterEnumerator results = libMCS.getClusterEnumerator(false);
        while (results.hasNext()) {
            Molecule m = results.next();
            // Every enumerated molecule must carry a HierarchyID string property, because its
            // depth picks both the level column and the counter slot.
            final String hierId = (String) m.getPropertyObject("HierarchyID");
            final int level = levelCount(hierId);
            counters[level - 1]++;
            outs.println(MolExporter.exportToFormat(m, "smiles") + "," + level + "," + counters[level - 1]);
        }
        // Flushed, not closed: writeOutput closes a file, and System.out stays open.
        outs.flush();
    }

}
