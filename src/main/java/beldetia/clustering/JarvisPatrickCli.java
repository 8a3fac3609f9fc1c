/*
 * Command-line front end that turns arguments and stored settings into a configured JarvisPatrick
 * and runs it. main hands parsing to init, which looks up each option through CLQ. init then
 * chooses file, standard stream or database input and output, and passes the values to the
 * clustering object's setters. Options tied to computing neighbours are looked up only when a
 * threshold is given, so otherwise the final check for unused parameters rejects them. The exit
 * status is 0 after a run or the help text and 1 on any error.
 */
package beldetia.clustering;

import beldetia.common.util.ArgumentException;
import beldetia.common.util.CLQ;
import beldetia.jchem.db.SettingsHandler;
import beldetia.license.LicenseHandler;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Date;
import java.util.Properties;

/**
 * Command line implementation of Jarvis-Patrick clustering class.
 */
public final class JarvisPatrickCli extends CliBase {

    /**
     * Help text printed for -h; it lists the options init looks up and the settings file written
     * by -s.
     */
    private static final String helptext =
        "Jarp " + VersionInfo.getVersion() + ", (C) 1999-" +
        VersionInfo.getBuildYear() + " Example Labs Ltd." + lineSep +
        "Variable length Jarvis-Patrick clustering." + lineSep + "Usage:" + lineSep +
        "  jarp [options]" + lineSep + lineSep +
        "General options: " + lineSep +
        "  -h  --help                    this help message" + lineSep +
        "  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
        "  -u  --dburl <url>             URL of database" + lineSep +
        "  -l  --login <login>           login name" + lineSep +
        "  -p  --password <password>     password" + lineSep +
        "  -P  --proptable <table>       property table" + lineSep +
        "  -s  --saveconf                save settings into" + lineSep + "\"" +
        configFile + "\"" + lineSep + lineSep + "Input options (default: standard input):" +
        lineSep +
        "  -i  --input <filepath>        input file to cluster (text file input)" + lineSep +
        "  -q  --query <sql>             SQL query for reading input " + lineSep +
        "                                (database input)" + lineSep + lineSep +
        "Output options (default: standard output):" + lineSep +
        "  -o  --output <filepath>       output file path (text file output)" + lineSep +
        "  -a  --statement <sql>         SQL statement for inserting results" + lineSep +
        "                                (database output)" + lineSep +
        "  -x  --central                 calculate and sign central objects" + lineSep +
        "  -y  --singlet                 singletons get negative cluster ids" + lineSep +
        "  -z  --statistics              print statistics" + lineSep +
        "  -Z  --only-statistics         print only statistics" + lineSep +
        "  -v  --verbose                 verbose output" + lineSep + lineSep +
        "Data properties" + lineSep +
        "  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
        "  -f  --fingerprint-size <bits> binary fingerprint size in bits." + lineSep +
        "                                fpsize should be a multiple of 32" + lineSep +
        "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" +
        lineSep +
        "  -g  --generate-id             generate id for each compound." + lineSep +
        lineSep + "Clustering conditions" + lineSep +
        "  -t  --threshold <threshold>   maximum dissimilarity of two compounds " +
        lineSep + "  -c  --common <ratio>          minimum ratio of common neighbors of two" +
        lineSep + "                                compounds" + lineSep;

    /**
     * Jarvis-Patrick command line main.
     */
    public static void main(String[] args) {
        LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "Clustering CLI - Jarp");
        JarvisPatrick jp = new JarvisPatrick();
        try {
            // init returning false means help was shown, so nothing runs and the exit status is
            // still 0.
            if (init(jp, args)) {
                jp.run();
            }
            System.exit(0);
        } catch (InvalidLicenseKeyException exi) {
            System.err.println(exi.getMessage());
            System.exit(1);
        } catch (Throwable thr) {
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
    }


    /**
     * Initializes the Jarvis-Patrick object using the cli-parameters.
     * Returns false if there was no exception but not to run the clustering
     * (e.g. user just wanted to read help).
     */
    private static boolean init(JarvisPatrick jp, String[] args)
            throws
            ArgumentException,
            SQLException,
            ClassNotFoundException,
            IOException,
            InstantiationException,
            IllegalAccessException {

        CLQ.Parameter
                inputfile, inputquery = null,
                outputfile, outputquery,
                dimensions = null,
                pweights = null,
                threshold, ratio,
                genid = null,
                stat,
                onlyStat,
                singletonsNegative,
                fpsize = null,
                centroid,
                store,
                verbose;

        ConnectionHandler conh = null;
        Properties p = new Properties();

        // Stored settings feed CLQ; when they cannot be read, the empty Properties created above
        // are used.
        try {
            SettingsHandler settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch (IOException ioe) {
            // no stored settings, empty properties are used
        }

        // Every accepted option must be looked up on clq before notUsed is called at the end, or
        // it is reported as unknown.
        CLQ clq = new CLQ(args, p);

        // Help short-circuits everything else, so the other parameters are not checked.
        if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
            System.out.println(helptext);
            return false;
        }

        // verbose mode
        verbose = clq.lookup("-v", "--verbose", "", 1, false, false);
        long startMemory = 0L;

        // Requests a garbage collection before reading free memory, so the logged figure is less
        // affected by garbage.
        if (verbose != null) {
            System.err.println("Jarp started at " + new Date());
            Runtime.getRuntime().gc();
            startMemory = Runtime.getRuntime().freeMemory();
            System.err.println("Free memory at start: " + startMemory + " bytes ");
        }


        threshold = clq.lookup("-t", "--threshold", "jarvispatrick.threshold", 2, false, false);
        // ratio is read later without a null check, so this lookup must yield a value.
        ratio = clq.lookup("-c", "--common", "jarvispatrick.common", 2, true, false);
        inputfile = clq.lookup("-i", "--input", "", 2, false, false);

        // Query input and id generation exist only in threshold mode. Without a threshold,
        // JarvisPatrick.run reads neighbour lists from a stream, so a -q or -g given then stays
        // unused and is rejected at the end.
        if (threshold != null) {
            inputquery = clq.lookup("-q", "--query", "", 2, false, false);
            genid = clq.lookup("-g", "--generate-id", "", 1, false, false);
        }

        // Exactly one input source is chosen: standard input by default, a file, or a database
        // query over a new connection; giving both a file and a query is an error.
        if ((inputfile == null) && (inputquery == null)) {
            jp.setInput(System.in);
        } else if ((inputfile != null) && (inputquery != null)) {
            throw new ArgumentException("Ambiguous input");
        } else if (inputfile != null) {
            jp.setInput(inputfile.getString());
        } else if (inputquery != null) {
            conh = openConn(clq);
            jp.setInput(conh, inputquery.getString());
        }


        int wnum = 0;
        float weights[] = null;

        // Descriptor and fingerprint settings are needed only to load coordinates for computing
        // distances, so they are skipped in neighbour-file mode and weights stays null.
        if (threshold != null) {
            dimensions = clq.lookup("-m", "--dimensions", "", 2, false, false);
            fpsize = clq.lookup("-f", "--fingerprint-size", "fingerprint.size", 2, true, true);
            // fpsize is dereferenced without a null check, so its lookup must yield a value; the
            // multiple-of-32 rule matches the check in run.
            if (fpsize.getInt() % 32 != 0) {
                throw new ArgumentException(
                    "Binary fingerprint size must be dividable by 32");
            }
            wnum = dimensions != null ? dimensions.getInt() : 0;
            // The count asks for one token per dimension after the option, in line with 1 for
            // flags and 2 for single-value options. A weight not given this way defaults to 1.0;
            // for example, -m 3 without -w gives weights 1, 1, 1.
            pweights = clq.lookup("-w", "--weights", "", wnum + 1, false, false);
            weights = new float[wnum];
            for (int i = 0; i < wnum; i++) {
                weights[i] = pweights != null ? (float) pweights.getDouble(i) : 1.0F;
            }
        }

        // consumed so that it is not reported as an unknown parameter
        clq.lookup("-willett", "--willett", "", 1, false, false);


        // Central compounds are offered only in threshold mode; in neighbour-file mode a -x stays
        // unused and is rejected.
        centroid = null;
        if (threshold != null) {
            centroid = clq.lookup("-x", "--central", "", 1, false, false);
        }

        stat = clq.lookup("-z", "--statistics", "", 1, false, false);
        onlyStat = clq.lookup("-Z", "--only-statistics", "", 1, false, false);
        singletonsNegative = clq.lookup("-y", "--singlet", "", 1, false, false);

        outputfile = clq.lookup("-o", "--output", "", 2, false, false);
        outputquery = clq.lookup("-a", "--statement", "", 2, false, false);

        // Output follows the same rule as input; a database statement reuses the input connection
        // when one is already open.
        if (outputfile == null && outputquery == null) {
            jp.setOutput(System.out);
        } else if (outputfile != null && outputquery != null) {
            throw new ArgumentException("Ambiguous output");
        } else if (outputfile != null) {
            jp.setOutput(outputfile.getString());
        } else if (outputquery != null) {
            if (conh == null) {
                conh = openConn(clq);
            }
            jp.setOutput(conh.getConnection(), outputquery.getString());
        }

        store = clq.lookup("-s", "--saveconf", "", 1, false, false);

        // Settings are saved before the unused-parameter check, so they are written even if that
        // check then fails.
        if (store != null) {
            saveConfig(p);
        }

        // Runs last so every option above has had its chance to be consumed; anything left over
        // aborts before the clustering object is configured.
        String s = clq.notUsed();
        if (s != null) {
            throw new ArgumentException("Unknown or unnecessary parameter: " + s);
        }

        // In neighbour-file mode the fingerprint size and dimensions become 0, and 0 passes run's
        // multiple-of-32 check.
        jp.setFpSize(fpsize != null ? fpsize.getInt() : 0);
        jp.setDimensions(dimensions != null ? dimensions.getInt() : 0);
        if (weights != null) {
            jp.setWeights(weights);
        }
        jp.setIdGeneration(genid != null);

        // if threshold == null then the clustering will be done according the .nneib file
        jp.setThreshold(threshold == null ? 0f : (float) threshold.getDouble());
        jp.setMinCommonRatio((float) ratio.getDouble());
        jp.setCentralShown(centroid != null);
        jp.setSingletonNegative(singletonsNegative != null);
        jp.setStatNeeded(stat != null);
        jp.setOnlyStat(onlyStat != null);
        return true;
    }
}
