/*
 * Command-line entry point that compares two compound sets: it parses the options with CLQ, passes
 * the chosen inputs, output and calculation settings to a Compare instance, then calls its run
 * method once. Inputs can be two text files, two SQL queries, or one query and one file. Output
 * goes to standard output, a file, or an SQL statement. A single ConnectionHandler is opened only
 * when needed and is shared between database input and output. Failures are reported on standard
 * error and end the process with status 1; success ends it with status 0.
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

public final class CompareCli extends CliBase {
	private static final String helptext = "Compr "
			+ VersionInfo.getVersion()
			+ ", (C) 1999-"
			+ VersionInfo.getBuildYear()
			+ " Beldetia Ltd." + lineSep
			+ "Diversity/dissimarity comparison of two libraries." + lineSep
			+ "Usage:" + lineSep
			+ "  compr [options]" + lineSep + lineSep
			+ "General options: " + lineSep
			+ "  -h  --help                    this help message" + lineSep
			+ "  -d  --driver <JDBC driver>    JDBC driver" + lineSep
			+ "  -u  --dburl <url>             URL of database" + lineSep
			+ "  -l  --login <login>           login name" + lineSep
			+ "  -p  --password <password>     password" + lineSep
			+ "  -P  --proptable <table>       property table" + lineSep
			+ "  -s  --saveconf                save settings into" + lineSep
			+ "\"" + configFile + "\"" + lineSep + lineSep
			+ "Input options (default: standard input):" + lineSep
			+ "  -i  --input <path1> <path2>   input files to compare (text file input)" + lineSep
			+ "  -q  --query <sql1> <sql2>     SQL query strings for reading input " + lineSep
			+ "                                (database input)" + lineSep
			+ "Combined input (table vs. file comparison):" + lineSep
			+ "  -i <path> -q <sql>" + lineSep + lineSep
			+ "Output options (default: standard output):" + lineSep
			+ "  -o  --output <filepath>       output file path (text file output)" + lineSep
			+ "  -a  --statement <sql>         SQL statement for inserting results" + lineSep
			+ "                                (database output)" + lineSep
			+ "  -z  --stat                    print statistics on overall dissimilarity" + lineSep
			+ "  -Z  --only-stat               statistics only on overall dissimilarity" + lineSep
			+ "  -y  --only-dissimilar         print only dissimilar objects" + lineSep
			+ "  -L  --list-similar            list similar objects from the first set" + lineSep
			+ lineSep
			+ "Data properties" + lineSep
			+ "  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep
			+ "  -f  --fingerprint-size <bits> binary fingerprint size in bits." + lineSep
			+ "                                fpsize should be a multiple of 32" + lineSep
			+ "  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" + lineSep
			+ "  -g  --generate-id             generate id for each compound." + lineSep
			+ lineSep
			+ "Conditions of calculation" + lineSep
			+ "  -t  --threshold <threshold>   maximum dissimilarity of two compounds " + lineSep
			+ "                                compounds (default: 1)" + lineSep
			+ "  -D  --different-ids           don't compare compounds with the same id" + lineSep
			+ "  -c  --max-count <count>       maximum number of similar objects listed" + lineSep
			+ "  -r  --order                   sort similar objects by distance (closest first)" + lineSep;

	public static void main(String[] args) {
		LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "Clustering CLI - Compr");
		ConnectionHandler conh = null;
		long startTime = System.currentTimeMillis();

		CLQ.Parameter verbose = null;
		Properties p = new Properties();
		Compare cp = new Compare();
		SettingsHandler settingsHandler = null;
		// If the settings cannot be read, the IOException is ignored and p stays an empty
		// Properties, so CLQ sees only the command-line arguments.
		try {
			settingsHandler = new SettingsHandler();
			p = settingsHandler.getSettings();
		} catch (IOException ex) {
			;
		}
		CLQ clq = new CLQ(args, p);

		try {
			// Help is checked first and returns without calling System.exit, so no other option is
			// validated.
			if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
				System.out.println(helptext);
				return;
			}

			// Verbose mode adds start and finish messages and memory figures on standard error,
			// and stack traces for errors that carry a message.
			verbose = clq.lookup("-v", "--verbose", "", 1, false, false);

			long startMemory = 0L;
			if (verbose != null) {
				System.err.println("Compare started at " + 
					new Date());
				// Garbage is collected before free memory is sampled, so unreclaimed objects do
				// not skew the figure printed.
				Runtime.getRuntime().gc();
				startMemory = Runtime.getRuntime().freeMemory();
				System.err.println("Free memory at start: " + startMemory + " bytes ");
			}

			// The count given to lookup is one more than the number of values taken, as the
			// weights lookup with wnum + 1 for wnum weights shows. A count of 2 here therefore
			// matches the mixed "-i <path> -q <sql>" form.
			CLQ.Parameter inputfiles = clq.lookup("-i", "--input", "", 2, false, false);

			CLQ.Parameter inputqueries = clq.lookup("-q", "--query", "", 2, false, false);

			// In the mixed form the query always becomes the first set and the file the second,
			// whatever order the options were given in.
			if (inputfiles != null && inputqueries != null) {
				conh = openConn(clq);
				cp.setInput1(conh, inputqueries.getString(0));
				cp.setInput2(inputfiles.getString(0));
			} else {
				// Otherwise -i and -q are looked up again with two values each. Exactly one of
				// them must be present, giving either two files or two queries over one shared
				// connection.
				inputfiles = clq.lookup("-i", "--input", "", 3, false, false);
				inputqueries = clq.lookup("-q", "--query", "", 3, false, false);

				if (inputfiles == null && inputqueries == null) {
					throw new ArgumentException("Input not defined");
				} else if (inputfiles != null && inputqueries != null) {
					throw new ArgumentException("Ambiguous input");
				} else if (inputfiles != null) {
					cp.setInput1(inputfiles.getString(0));
					cp.setInput2(inputfiles.getString(1));
				} else if (inputqueries != null) {
					conh = openConn(clq);
					cp.setInput1(conh, inputqueries.getString(0));
					cp.setInput2(conh, inputqueries.getString(1));
				}
			}

			CLQ.Parameter genid = clq.lookup("-g", "--generate-id", "", 1, false, false);
			CLQ.Parameter dimensions = clq.lookup("-m", "--dimensions", "", 2, false, false);
			CLQ.Parameter fpsize = clq.lookup("-f", "--fingerprint-size",
				"fingerprint.size", 2, true, true);
			// For example, 1024 passes, while 1000 fails because 1000 % 32 is 8.
			if ((fpsize.getInt() % 32) != 0) {
				throw new ArgumentException(
					"Binary fingerprint size must be dividable by 32");
			}
			// Without -m no weights are read: wnum is 0 and weights is an empty array.
			int wnum = (dimensions != null ? dimensions.getInt() : 0);
			CLQ.Parameter pweights = clq.lookup("-w", "--weights", "", wnum + 1, false, false);
			float[] weights = new float[wnum];

			for (int i = 0; i < wnum; i++) {
				// A missing -w gives every descriptor weight 1. With -m 3 and -w 0.5 2 1 the array
				// is {0.5, 2, 1}.
				weights[i] = (float) (pweights != null ? pweights.getDouble(i) : 1);
			}

			CLQ.Parameter stat = clq.lookup("-z", "--stat", "", 1, false, false);
			CLQ.Parameter onlyStat = clq.lookup("-Z", "--only-stat", "", 1, false, false);
			CLQ.Parameter onlyDiss =
				clq.lookup("-y", "--only-dissimilar", "", 1, false, false);

			// Listing only dissimilar objects cannot be combined with either statistics option.
			if (onlyDiss != null && (stat != null || onlyStat != null)) {
				throw new ArgumentException("Ambiguous parameters");
			}

			CLQ.Parameter listSimilar = clq.lookup("-L", "--list-similar", "", 1, false, false);

			CLQ.Parameter diffId = clq.lookup("-D", "--different-ids", "", 1, false, false);

			CLQ.Parameter outputfile = clq.lookup("-o", "--output", "", 2, false, false);
			CLQ.Parameter outputquery = clq.lookup("-a", "--statement", "", 2, false, false);

			if (outputfile == null && outputquery == null) {
				cp.setOutput(System.out);
			} else if (outputfile != null && outputquery != null) {
				throw new ArgumentException("Ambiguous output");
			} else if (outputfile != null) {
				cp.setOutput(outputfile.getString());
			} else if (outputquery != null) {
				// The connection opened for query input is reused if there is one, so input and
				// output share it.
				if (conh == null) {
					conh = openConn(clq);
				}

				cp.setOutput(conh.getConnection(), outputquery.getString());
			}

			CLQ.Parameter threshold = clq.lookup("-t", "--threshold", "compare.threshold", 2, false, false);
			CLQ.Parameter maxsim = clq.lookup("-c", "--max-count", "", 2, false, false);
			CLQ.Parameter ordersim = clq.lookup("-r", "--order", "", 1, false, false);

			// Settings are saved before the unknown-parameter check, so they are written even when
			// that check then aborts the run.
			CLQ.Parameter store = clq.lookup("-s", "--saveconf", "", 1, false, false);
			if (store != null) {
				saveConfig(p);
			}

			// notUsed must come after every lookup, since it reports an argument that no lookup
			// consumed. Any new option has to be looked up above this point.
			String s = clq.notUsed();
			if (s != null) {
				throw new ArgumentException("Unknown or unnecessary parameter: " + s);
			}

			// Settings reach Compare only after parsing has succeeded. The defaults are threshold
			// 1 and max count 0, and each flag is true exactly when its option was given.
			cp.setFpSize(fpsize != null ? fpsize.getInt() : 0);
			cp.setDimensions(dimensions != null ? dimensions.getInt() : 0);
			cp.setWeights(weights);
			cp.setIdGeneration(genid != null);
			cp.setThreshold(threshold == null ? 1f : (float) threshold.getDouble());
			cp.setStatNeeded(stat != null);
			cp.setOnlyStat(onlyStat != null);
			cp.setOnlyDissimilarListed(onlyDiss != null);
			cp.setSimilarListed(listSimilar != null);
			cp.setMaxSimilar(maxsim == null ? 0 : maxsim.getInt());
			cp.setOrderSimilarObjects(ordersim != null);
			cp.setDifferentIdsOnly(diffId != null);

			cp.run();

			if (verbose != null) {
				System.err.println("Compare finished at " + new Date());
				// Elapsed time is truncated to whole seconds, so 2500 ms prints 2.
				System.err.println("Elapsed time: " +
					((System.currentTimeMillis() - startTime) / 1000L) + " sec.");
			}

			System.exit(0);
		} catch (InvalidLicenseKeyException exi) {
			// License failures print only their message, without the "Error: " prefix or a stack
			// trace.
			System.err.println(exi.getMessage());
			System.exit(1);
		} catch (Throwable thr) {
			// Other errors print their message, with a stack trace only in verbose mode. An error
			// without a message always prints its stack trace.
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
