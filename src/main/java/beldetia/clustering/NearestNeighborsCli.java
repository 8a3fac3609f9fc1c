/*
 * Configures and runs a NearestNeighbors job from command-line options, with saved settings as the
 * base properties handed to the CLQ parser. Compound data is read from standard input, a text file
 * or an SQL query, and the neighbor list goes to standard output or a file. Options are looked up
 * in a fixed order, and clq.notUsed() then rejects any leftover argument before the run starts.
 * Input and output are set on the NearestNeighbors object during parsing, and the numeric settings
 * are applied just before run(). A completed run exits with status 0, and any thrown error exits
 * with status 1.
 */
package beldetia.clustering;

import beldetia.common.util.ArgumentException;
import beldetia.common.util.CLQ;
import beldetia.jchem.db.SettingsHandler;
import beldetia.license.LicenseHandler;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.io.IOException;
import java.util.Date;
import java.util.Properties;

public final class NearestNeighborsCli extends CliBase {

    /**
     * CLI help text.
     */
    private static final String helptext = "NNeib " + VersionInfo.getVersion() + ", (C) 1999-" + VersionInfo.getBuildYear() + " Vendor Ltd." + lineSep +
            "Generates nearest neighbor list for Jarp." + lineSep +
            "Usage:" + lineSep +
            "  nneib [options]" + lineSep + lineSep +
            "General options: " + lineSep +
            "  -h  --help                    this help message" + lineSep +
            "  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
            "  -u  --dburl <url>             URL of database" + lineSep +
            "  -l  --login <login>           login name" + lineSep +
            "  -p  --password <password>     password" + lineSep +
            "  -s  --saveconf                save settings into" + lineSep +
            "\"" + configFile + "\"" + lineSep + lineSep +
            "Input options (default: standard input):" + lineSep +
            "  -i  --input <filepath>        input file to cluster (text file input)" + lineSep +
            "  -q  --query <sql>             SQL query for reading input " + lineSep +
            "                                (database input)" + lineSep +
            lineSep +
            "Output options (default: standard output):" + lineSep +
            "  -o  --output <filepath>       output text file" + lineSep +
            "  -v  --verbose                 verbose output" + lineSep +
            lineSep +
            "Data properties" + lineSep +
            "  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
            "  -f  --fingerprint-size <bits> binary fingerprint size in bits." + lineSep +
            "                                fpsize should be a multiple of 32" + lineSep +
            "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" + lineSep +
            "  -g  --generate-id             generate id for each compound." + lineSep +
            lineSep +
            "Clustering conditions" + lineSep +
            "  -t  --threshold <threshold>   maximum dissimilarity of two compounds " + lineSep;

    public static void main(String[] args) {

		LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "Clustering CLI - NNeib");
		ConnectionHandler conh = null;
        CLQ.Parameter verbose = null;
        Properties p = new Properties();
        SettingsHandler settingsHandler = null;
        // The instance is created before parsing because the input and output branches below
        // configure it as each option is read.
        NearestNeighbors nn = new NearestNeighbors();
        try {
            // If reading the settings throws IOException, p stays the empty Properties created
            // above, so every option must then come from the command line.
            settingsHandler = new SettingsHandler();
            p = settingsHandler.getSettings();
        } catch (IOException e) {
            //settings are optional, continue with defaults
        }

        CLQ clq = new CLQ(args, p);
        try {

            // Help is checked first, so it prints and returns before any other option is validated
            // or any input is opened.
            if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
                System.out.println(helptext);
                return;
            }

            verbose = clq.lookup("-v", "--verbose", "", 1, false, false);
            long startMemory = 0;

            if (verbose != null) {
                System.err.println("NNeib started at " + new Date());
                // A collection is requested before freeMemory() is read, so the start figure
                // counts less uncollected garbage.
                Runtime.getRuntime().gc();
                startMemory = Runtime.getRuntime().freeMemory();
                System.err.println("Free memory at start: " + startMemory + " bytes ");
            }

            //input open
            CLQ.Parameter inputfile = clq.lookup("-i", "--input", "", 2, false, false);
            CLQ.Parameter inputquery = clq.lookup("-q", "--query", "", 2, false, false);
            CLQ.Parameter genid = clq.lookup("-g", "--generate-id", "", 1, false, false);

            // At most one input source is allowed: none means standard input and both is an error.
            // The query branch opens a database connection through openConn, using the same parsed
            // options.
            if (inputfile == null && inputquery == null) {
                nn.setInput(System.in);
            } else if (inputfile != null && inputquery != null) {
                throw new ArgumentException("Ambiguous input");
            } else if (inputfile != null) {
                nn.setInput(inputfile.getString());
            } else if (inputquery != null) {
                conh = openConn(clq);
                nn.setInput(conh, inputquery.getString());
            }

            CLQ.Parameter dimensions = clq.lookup("-m", "--dimensions", "", 2, false, false);
            CLQ.Parameter fpsize = clq.lookup("-f", "--fingerprint-size", "fingerprint.size", 2, true, true);
            // The loaders store fingerprints as fpsize / 32 ints. For example, 1024 bits gives 32
            // ints, while 1000 bits is rejected here instead of being truncated to 31 ints.
            if (fpsize.getInt() % 32 != 0) {
                throw new ArgumentException("Binary fingerprint size must be dividable by 32");
            }

            // When -m is absent, wnum is 0 and the weight array is empty. When -m is given without
            // -w, every weight is 1.0, so -m 3 alone yields {1.0, 1.0, 1.0}.
            int wnum = ((dimensions != null) ? dimensions.getInt() : 0);
            CLQ.Parameter pweights = clq.lookup("-w", "--weights", "", wnum + 1, false, false);

            float weights[] = new float[wnum];
            for (int i = 0; i < wnum; i++) {
                weights[i] = (float) ((pweights != null) ? pweights.getDouble(i) : 1.0);
            }
            // The result is discarded, so this option has no effect on the run.
            clq.lookup("-willett", "--willett", "", 1, false, false);

            CLQ.Parameter outputfile = clq.lookup("-o", "--output", "", 2, false, false);
            if (outputfile == null) {
                nn.setOutput(System.out);
            } else {
                nn.setOutput(outputfile.getString());
            }
            CLQ.Parameter threshold = clq.lookup("-t", "--threshold", "NearestNeighbors.threshold", 2, true, true);
            //Arguments processed.
            CLQ.Parameter store = clq.lookup("-s", "--saveconf", "", 1, false, false);

            // Settings are saved after every option is read but before the unknown-parameter
            // check, so they are written even if that check then fails.
            if (store != null) {
                settingsHandler.save(p);
            }

            String s = clq.notUsed();
            if (s != null) {
                throw new ArgumentException("Unknown or unnecessary parameter: " + s);
            }

            nn.setDimensions((dimensions != null) ? dimensions.getInt() : 0);
            nn.setFpSize((fpsize != null) ? fpsize.getInt() : 0);
            nn.setWeights(weights);
            // If no threshold is found, 0.0f is passed.
            nn.setThreshold((threshold == null) ? 0.0f : (float) threshold.getDouble());
            nn.setIdGeneration(genid != null);
            nn.run();
            if (verbose != null) {
                System.err.println("NNeib finished at " + new Date());
                // The elapsed time is divided by 1000 with integer division, so 2500 becomes 2
                // seconds.
                System.err.println("Elapsed time: " + (nn.getElapsedTime() / 1000) + " sec.");
            }
            System.exit(0);
        } catch (InvalidLicenseKeyException exi) {
            System.err.println(exi.getMessage());
            System.exit(1);
        } catch (Throwable thr) {
            if (thr.getMessage() != null) {
                System.err.println("Error: " + thr.getMessage());
                if (verbose != null) {
                    thr.printStackTrace();
                }
            } else {
                System.err.println("Unknown error");
                thr.printStackTrace();
            }
            System.exit(1);
        }
    }

}
