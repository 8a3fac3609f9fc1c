/*
 * Turns command-line options, with defaults taken from saved settings, into one Ward clustering
 * run. It picks exactly one input (standard input, a text file or an SQL query) and one output
 * (standard output, a text file or an SQL statement), reading both from a single database
 * connection when both are SQL. It then reads the data options and decides the run mode. Every
 * option must be looked up before leftover arguments are checked, and the Ward object is
 * configured only after that check passes. Errors are reported on standard error rather than
 * thrown out of main.
 */
package beldetia.clustering;

import beldetia.common.util.ArgumentException;
import beldetia.common.util.CLQ;
import beldetia.common.util.CLQ.Parameter;
import beldetia.jchem.db.SettingsHandler;
import beldetia.license.LicenseHandler;
import beldetia.util.ConnectionHandler;

import com.beldetia.version.VersionInfo;

import java.util.Date;
import java.util.Properties;

/**
 * Command-line application for Ward clustering method
 */
public final class WardCli extends CliBase
{

	private static final String helptext = 
		"Ward "+VersionInfo.getVersion()+""+VersionInfo.getBuildYear()
		+" Beldetia Ltd." + lineSep + 
		"Ward type clustring using the RNN approach." + lineSep +
		"Usage:" + lineSep +
		"  ward [options]" + lineSep +
		lineSep +
		"General options: " + lineSep +
		"  -h  --help                    this help message" + lineSep +
		"  -d  --driver <JDBC driver>    JDBC driver" + lineSep +
		"  -u  --dburl <url>             URL of database" + lineSep +
		"  -l  --login <login>           login name" + lineSep +
		"  -p  --password <password>     password" + lineSep +
		"  -P  --proptable <table>       property table" + lineSep + 
		"  -s  --saveconf                save settings into" + lineSep +
		"\"" + configFile + "\"" + lineSep +
		lineSep +
		"Input options (default: standard input):" + lineSep +
		"  -i  --input <filepath>        input file path (text file input)" + lineSep +
		"  -q  --query <sql>             SQL query for reading input " + lineSep + 
		"                                (database input)" + lineSep +
		lineSep +
		"Output options (default: standard output):" + lineSep +
		"  -o  --output <filepath>       output file path (text file output)" + lineSep +
		"  -a  --statement <sql>         SQL statement for inserting results" + lineSep + 
		"                                (database output)" + lineSep +
		"  -x  --central                 calculate and sign central objects" + lineSep +
		"  -y  --singlet                 singletons get negative cluster ids" + lineSep +
		"  -z  --statistics              print statistics" + lineSep +
		"  -Z  --only-statistics         print only statistics" + lineSep +
		"  -K  --Kelley <filepath>       print Kelley statistics into text file" + lineSep +
		"  -v  --verbose                 verbose output" + lineSep +
		lineSep +
		"Data properties" + lineSep + 
		"  -m  --dimensions <dim>        number of floating-point descriptors" + lineSep +
		"  -f  --fingerprint-size <bits> binary fingerprint size in bits" + lineSep +
		"                                fpsize should be a multiple of 32" + lineSep +
		"  -w  --weights <w1> <w2> ...   the weights of the floating-point descriptors" + lineSep +
		"  -g  --generate-id             generate id for each compound" + lineSep +
		lineSep +
		"Clustering parameter" + lineSep +
		"  -c  --cluster-count <count>   number of clusters to be generated " + lineSep +
		"  -C  --only-clustering         clusters are generated using input RNN list" + lineSep +
		"  If --cluster-count is not set, then RNN list is generated on output." + lineSep;


	/**
	 * Application entry point.
	 * 
	 * @param args command line parameters
	 */
	public static void main(String[] args)
	{
		LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "Clustering CLI - Ward");
		ConnectionHandler conh = null;
		long startTime = System.currentTimeMillis();
		Parameter verbose = null;
		Properties settings = new Properties();
		SettingsHandler settingsHandler = null;
		// A failure to load saved settings is ignored, so CLQ then works from an empty Properties
		// object with no stored defaults.
		try	{
			settingsHandler = new SettingsHandler();
			settings = settingsHandler.getSettings();
		} catch (Exception ign) {}
		CLQ clq = new CLQ(args, settings);
		try {
			// The count argument is 1 for switches and 2 for options that take one value, so it
			// includes the option itself. The --weights lookup below passes dimensions+1 so that
			// it reads one value per descriptor.
			Parameter help = clq.lookup("", "--help", "", 1, false, false);
			if (help != null) {
				// help message is printed
				System.out.println(helptext);
				return;
			}
			Ward ward = new Ward();
			Parameter clusterCount = 
				clq.lookup("", "--cluster-count", "", 2, false, false);

			Parameter onlyClustering = 
				clq.lookup("", "--only-clustering", "", 1, false, false);

			Parameter inputfile = 
				clq.lookup("", "--input", "", 2, false, false);
			Parameter inputquery = 
				clq.lookup("", "--query", "", 2, false, false);
			Parameter genid = 
				clq.lookup("", "--generate-id", "", 1, false, false);
			// Exactly one input source is allowed; giving both a file and a query is rejected
			// before any data is read.
			if (inputfile == null && inputquery == null) {
				ward.setInput(System.in);
			} else if (inputfile != null && inputquery != null) {
				throw new ArgumentException("Ambiguous input");
			} else if (inputfile != null) {
				ward.setInput(inputfile.getString());
			} else if (inputquery != null) {
				// A connection is opened only for query input and is kept in conh, so the output
				// step can reuse it instead of opening a second one.
				conh = openConn(clq);
				ward.setInput(conh, inputquery.getString());
			}

			Parameter dimensions = null;
			Parameter fpsize = null;
			if (onlyClustering == null) {
				dimensions = clq.lookup("", "--dimensions", "", 2, false, false);
				// This is the only lookup that names a settings key, so the fingerprint size can
				// come from the saved configuration. For example, 1024 passes the check below, but
				// 1000 fails because 1000 % 32 = 8.
				fpsize = clq.lookup("", "--fingerprint-size", "fingerprint.size", 2, true, true);
				if (fpsize.getInt()%32 != 0) {
					throw new ArgumentException("Binary fingerprint size must be dividable by 32");
				}
			}

			// With --only-clustering, or when no dimensions are given, wnum is 0. The weights
			// array is then empty and --weights may carry no values.
			int wnum = (dimensions != null) ? dimensions.getInt() : 0;
			Parameter pweights = 
				clq.lookup("", "--weights", "", wnum+1, false, false);
			float[] weights = new float[wnum];
			for (int i=0; i<wnum; i++) {
				// Missing weights default to 1.0. For example, "-m 3 -w 0.5 1 2" gives {0.5, 1,
				// 2}, while "-m 3" alone gives {1, 1, 1}.
				weights[i] = (pweights != null) ? (float) pweights.getDouble(i) : 1.0F;
			}

			Parameter centroid = null;
			Parameter stat = null;
			Parameter onlyStat = null;
			Parameter singletonsNegative = null;

			// The statistics and singleton switches are consumed only when a cluster count is
			// given. Without one they stay unused, and the leftover check rejects them as
			// unnecessary.
			if (clusterCount != null) {
				// cluster count parameter is given
				stat = clq.lookup("", "--statistics", "", 1, false, false);
				onlyStat = clq.lookup("", "--only-statistics", "", 1, false, false);
				singletonsNegative = clq.lookup("", "--singlet", "", 1, false, false);
			}
			// In the same way, --central is accepted only when the input is raw data rather than
			// an RNN list.
			if (onlyClustering == null) {
				// input is text data, centroids are calculated
				centroid = clq.lookup("", "--central", "", 1, false, false);
			}

			Parameter outputfile = 
				clq.lookup("", "--output", "", 2, false, false);

			Parameter outputquery = 
				clq.lookup("", "--statement", "", 2, false, false);


			Parameter index = 
				clq.lookup("", "--Kelley", "", 2, false, false);
			// consumed so that it is not reported as an unknown parameter
			clq.lookup("", "--KelleyWeight", "", 2, false, false);

			verbose = clq.lookup("", "--verbose", "", 1, false, false);

			if (index != null) {
				// using index file for the Kelley statistics
				ward.setKelleyStats(index.getString());
			}

				
			if (outputfile == null && outputquery == null) {
				ward.setOutput(System.out);
			} else if (outputfile != null && outputquery != null) {
				throw new ArgumentException("Ambiguous output");
			} else if (outputfile != null) {
				ward.setOutput(outputfile.getString());
			} else if (outputquery != null) {
				// The connection opened for query input is reused, so query input with statement
				// output needs only one set of login options.
				if (conh == null) {
					conh = openConn(clq);
				}
				ward.setOutput(conh.getConnection(), outputquery.getString());
			}
			
			// This stores the Properties object that CLQ was built with.
			Parameter store = clq.lookup("", "--saveconf", "", 1, false, false);
			if (store != null) {
				saveConfig(settings);
			}
			
			// check for unkown parameters
			String s = clq.notUsed();
			// This check must come after every lookup, because any option not looked up by this
			// point is reported as an error.
			if (s!=null) {
				throw new ArgumentException("Unknown or unnecessary parameter: " + s);
				// parameters that are used disappear from commands 
				// in this case exception has to be thrown
			}

			if (verbose != null) {
				System.err.println("Ward started at " + new Date());
			}

			// Options that are absent become 0 or false. The Ward object is configured only after
			// every argument has been validated.
			ward.setDimensions((dimensions != null) ? dimensions.getInt() : 0);
			ward.setFpSize((fpsize != null) ? fpsize.getInt() : 0);
			ward.setWeights(weights);
			ward.setClusterCount((clusterCount == null) ? 0 : clusterCount.getInt());
			ward.setCentralShown(centroid != null);
			ward.setSingletonNegative(singletonsNegative != null);
			ward.setStatNeeded(stat != null);
			ward.setOnlyStat(onlyStat != null);
			ward.setIdGeneration(genid != null);

			// Without a count the mode is 1 and only the RNN list is written. With a count the
			// mode is 2 if the input is an RNN list, and 0 if clustering runs on raw data.
			if (clusterCount == null) {
				// only rnn list
				ward.setMode(1);
			} else {
				if (onlyClustering != null) {
					// rnn list as input
					ward.setMode(2);
				}
				else {
					ward.setMode(0);
				}
			}
			ward.run();
			if (verbose != null) {
				System.err.println("Ward finished at " + new Date());
				// This uses integer division, so 2999 ms is printed as 2 sec.
				System.err.println("Elapsed time: " + 
									(System.currentTimeMillis()-startTime)/1000 + " sec.");
			}
		} catch (InvalidLicenseKeyException exi) {
			System.err.println(exi.getMessage());
		} catch (Throwable thr) {
			// A license error prints only its message. Other errors print their message, with a
			// stack trace only in verbose mode, but an error with no message always prints its
			// trace.
			if (thr.getMessage() != null) {
				System.err.println("Error: " + thr.getMessage());
				if (verbose != null) {
					thr.printStackTrace();
				}
			} else {
				System.err.println("Unknown error");
				thr.printStackTrace(); 
			}
		}
	}
}
