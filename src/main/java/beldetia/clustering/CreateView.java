/*
 * Builds an SDfile from an existing SDfile and a whitespace-separated table. The table's header
 * line locates the id, data and condition columns. Its data rows become records, filtered by an
 * optional condition and sorted by id. The SDfile is then read record by record, numbered from 1,
 * and each record whose number equals a table id is written out with the chosen table values
 * appended as data fields; other records are dropped. main fills the fields from the options
 * before calling run, and buildRecords must finish before createSDF because createSDF
 * binary-searches the sorted records.
 */
package beldetia.clustering;

import beldetia.common.util.CLQ;
import beldetia.jchem.db.SettingsHandler;
import beldetia.license.LicenseHandler;

import com.beldetia.version.VersionInfo;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

public class CreateView {

	private static final String nl =
	System.getProperty("line.separator");

	private static final String helptext =
	"CreateView " + 
	VersionInfo.getVersion() + 
	", (C) 1999-" + 
	VersionInfo.getBuildYear() + 
	" Beldetia Ltd." + nl +
	"Composing SDfiles from SDfiles and clustering output." + nl +
	"Usage:" + nl +
	"  crview [options]" + nl + nl +
	"Options: " + nl +
	" -h  --help                        this help message" + nl +
	" -s  --input-sdf < file>            input SDfile" + nl +
	" -t  --input-table < file>          input table (id values and other data)" + nl +
	" -o  --output-sdf < file>           output SDfile" + nl +
	" -i  --id-name <col>[:<count>]     name of columns storing the ids (indexes)." + nl +
	"                                   <count> is the occurence of the column." + nl +
	"                                   default: the id is the line number." + nl +
	" -d  --data-names <col1>:<col2>... name of columns to include in the SDfile" + nl +
	" -c  --condition \"<col><OP><cond>\" condition checked. OP may be: =,<,>,<=,>=" + nl;

	private BufferedReader sdf;
	private BufferedReader table;
	private PrintStream out;

	/**
	 * One table row: its id and the values of the requested data columns in dataNames order, null
	 * where the row had no such column. Records are ordered by id alone.
	 */
	private static class Record implements Comparable<Record> {
	int id;
		String[] data;
	public int compareTo(Record o) {
			return Integer.compare(id, o.id);
	}
	}

	Vector<Record> records = null;
	String idName;
	/**
	 * Which occurrence of idName counts as the id column, taken from the ":<count>" suffix of -i;
	 * it is 1 by default.
	 */
	int idOcc;
	String[] dataNames;
	String condName;
	String condOP;
	String condValue;



	private void run() throws IOException {
		records = buildRecords();
		createSDF();
	}

	private Vector<Record> buildRecords() throws IOException {
		records = new Vector<Record>();

		int index = 0;
		String line = null;

		int idIdx = -1;
		// dataIdxs[j] holds the column position of dataNames[j], or -1 if the header lacks that
		// name.
		int[] dataIdxs = (dataNames == null ? null : new int[dataNames.length]);
		int condIdx = -1;
		int headerCounter = 0;
		// reading table head and data lines
		while (((line = table.readLine()) != null) && (!line.trim().isEmpty() || idIdx < 0)) {
			StringTokenizer st = new StringTokenizer(line);
			int tokenIdx = 0;
			// A line is a header while the named id column has not been found, or, when no id name
			// is given, only the first line is. Column positions are reset for each header line.
			if ((idName != null && idIdx < 0) || (idName == null && index == 0)) {
				if (dataIdxs != null) {
					Arrays.fill(dataIdxs, -1);
				}
				condIdx = -1;
				while (st.hasMoreTokens()) {
					String token = st.nextToken();

					// If the name appears several times in one line, the last match wins.
					// headerCounter keeps adding matches across header lines.
					if ((idName != null) && (token.equals(idName))) {
						idIdx = tokenIdx;
						headerCounter++;
					}

					if (dataNames != null) {
						for (int j = 0; j < dataNames.length; j++) {
							if (token.equals(dataNames[j])) {
								dataIdxs[j] = tokenIdx;
							}
						}
					}

					if (token.equals(condName)) {
						condIdx = tokenIdx;
					}

					tokenIdx++;
				}
				// With -i id:2 and the header "id x id", the counter reaches 2 and idIdx is 2. If
				// the header has only one "id", idIdx is reset and the next line is read as a
				// header too, continuing the count.
				if (headerCounter < idOcc) {
					idIdx = -1;
				}
			} else {
				// Without an id column the id is the line index, with the header counted as 0, so
				// the first data row gets 1 and pairs with the first SDfile record.
				int id = index;
				String[] data = (dataIdxs == null ? null :
					new String[dataIdxs.length]);
				boolean condOK = false;

				while (st.hasMoreTokens()) {
					String token = st.nextToken();
					if ((condOP != null) && (tokenIdx == condIdx)) {
						if (checkCond(token, condOP, condValue)) {
							condOK = true;
						}
					}
					if ((idName != null) && (tokenIdx == idIdx)) {
						// A non-integer id throws NumberFormatException, which main reports as an
						// error.
						id = Integer.parseInt(token);
					}
					if (dataIdxs != null) {// store the value if its column is in the data list
						for (int j = 0; j < dataIdxs.length; j++) {
							int dataIdx = dataIdxs[j];
							if (tokenIdx == dataIdx) {
								data[j] = token;
							}
						}
					}
					tokenIdx++;
				}

				// If an operator was given but the condition column is not in the header, condIdx
				// stays -1 and no row is kept.
				if (condOP == null || condOK) { // condition checking
					Record r = new Record();
					r.id = id;
					r.data = data;
					records.addElement(r);
				}
			}
			index++;
		}

		// This check runs only after the whole table has been read. A named id column that was
		// never found fails the run before any record is written.
		if ((idName != null) && (idIdx < 0)) { // Column not found
			throw new IOException("Column " + idName + " not found.");
		}

		// id based sorting!!!
		Collections.sort(records);
		// records is now in ascending id order. The sort is stable, so equal ids keep their table
		// order, and binarySearch may match any one of them.
		return records;
	}

	private void createSDF() throws IOException {
		Record testRecord = new Record();
		StringBuffer sdfRecord;
		// SDfile records are numbered from 1, and testRecord is reused as the search key for each
		// one.
		int index = 1;
		boolean isFirst = true;
		while ((sdfRecord = getNextFromSDF()) != null) {
			testRecord.id = index++;
			// find this index in the vector
			int row = Collections.binarySearch(records, testRecord);
			// SDfile records with no matching id are skipped. Table rows whose id is larger than
			// the number of SDfile records never appear in the output.
			if (row >= 0) {
				// this id found in the vector
				Record r = records.elementAt(row);
				// copy the data except id
				if (dataNames != null) {// write out element if not null 
					for (int i = 0; i < dataNames.length; i++) {
						if (r.data[i] != null) {
							// Each non-null value becomes a data field: a "> <name>" line, then
							// the value, then a blank line.
							sdfRecord.append("> <");
							sdfRecord.append(dataNames[i]);
							sdfRecord.append(">");
							sdfRecord.append(nl);
							sdfRecord.append(r.data[i]);
							sdfRecord.append(nl);
							sdfRecord.append(nl);
						}
					}
				}
				// The terminator removed by getNextFromSDF is restored here. A newline is printed
				// before each record after the first, so the output has no newline after the last
				// "$$$$".
				sdfRecord.append("$$$$");
				if (isFirst) {
					isFirst = false;
				} else {
					this.out.println();
				}
				this.out.print(sdfRecord);
			}
		}
	}

	private StringBuffer getNextFromSDF() throws IOException { 
		StringBuffer sb = new StringBuffer();
		String line = null;
		// Collects lines up to, but not including, the next "$$$$".
		while (((line = sdf.readLine()) != null) && (!line.equals("$$$$"))) {
			sb.append(line);
			sb.append(nl);
		}
		// A final record not closed by "$$$$" is discarded, because reaching end of file returns
		// null even if lines were collected.
		return (line == null ? null : sb);
	}

	/**
	 * Compares numerically when both strings parse as floats, and otherwise lexicographically with
	 * String.compareTo. For example, "10" > "9" is true numerically, while "10" > "9a" falls back
	 * to a string comparison and is false. Any other operator gives false.
	 */
	private boolean checkCond(String value, String OP, String condValue) {
		float fa,fb;
		try {
			// numeric comparing
			fa = Float.parseFloat(value);
			fb = Float.parseFloat(condValue);
			if (OP.equals("=")) {
				return (fa == fb);
			}
			if (OP.equals(">")) {
				return (fa > fb);
			}
			if (OP.equals("<")) {
				return (fa < fb);
			}
			if (OP.equals(">=")) {
				return (fa >= fb);
			}
			if (OP.equals("<=")) {
				return (fa <= fb);
			}
			return (false);
		} catch (Throwable t) {
			// string comparing
			int res = value.compareTo(condValue);
			if (OP.equals("=")) {
				return (res == 0);
			}
			if (OP.equals(">")) {
				return (res > 0);
			}
			if (OP.equals("<")) {
				return (res < 0);
			}
			if (OP.equals(">=")) {
				return (res >= 0);
			}
			if (OP.equals("<=")) {
				return (res <= 0);
			}
			return (false);
		}
	}


	public static void main(String [] args) {
		LicenseHandler.getInstance().setSoftwareInformation("Beldetia", "Clustering CLI - CreateView");
		Properties p = new Properties();
		CLQ clq = new CLQ(args,p);
		CLQ.Parameter verbose = null;
		SettingsHandler settingsHandler = null;
		try {
			settingsHandler = new SettingsHandler();
			p = settingsHandler.getSettings();
		} catch (Exception ex) {
			;
		}

		try {
			if (clq.lookup("-h", "--help", "", 1, false, false) != null) {
				System.out.println(helptext);
				return;
			}

			verbose = clq.lookup("-v", "--verbose", "", 1, false, false);

			CLQ.Parameter sdfile = clq.lookup("-s", "--input-sdf", "", 2, true, false);

			BufferedReader sdf = new BufferedReader(new InputStreamReader(
				new FileInputStream(sdfile.getString())));

			CLQ.Parameter clfile = clq.lookup("-t", "--input-table", "", 2, false, false);

			// Without -t the table is read from standard input.
			InputStream is = (clfile != null ? new FileInputStream(clfile.getString()) : System.in);

			BufferedReader table = new BufferedReader(
				new InputStreamReader(is));

			CLQ.Parameter idName = clq.lookup("-i", "--id-name", "", 2, false, false);
			CLQ.Parameter dataNames = clq.lookup("-d", "--data-names", "", 2, false, false);
			CLQ.Parameter cond = clq.lookup("-c", "--condition", "", 2, false, false);

			CLQ.Parameter outputfile = clq.lookup("-o", "--output-sdf", "", 2, false, false);
			PrintStream out = (outputfile != null ?
				new PrintStream(new FileOutputStream(outputfile.getString())) :
				System.out);

			// This must follow every lookup, since it reports an argument that none of them
			// consumed.
			String s = clq.notUsed();

			if (s != null) {
				throw new Exception("Unknown or not supported parameter: " + s);
			}

			CreateView cv = new CreateView();
			cv.sdf = sdf;
			cv.table = table;
			cv.out = out;
			cv.idName = (idName == null ? null : idName.getString());
			cv.idOcc = 1;
			// "-i cluster:2" gives idName "cluster" and idOcc 2. A missing or non-numeric count
			// after the colon is an error, and a leading colon is not treated as a separator.
			if (idName != null && cv.idName.indexOf(':') > 0) {
				StringTokenizer st = new StringTokenizer(cv.idName, ":");
				cv.idName = st.nextToken();
				try {
					cv.idOcc = Integer.parseInt(st.nextToken());
				} catch (Throwable t) {
					throw new Exception("The id column parameter is invalid.");
				}
			}
			if (dataNames == null) {
				cv.dataNames = null;
			} else {
				String names = dataNames.getString();
				// "-d a:b:c" gives three names; StringTokenizer skips empty pieces between colons.
				StringTokenizer st = new StringTokenizer(names, ":");
				int dataNameCount = st.countTokens();
				cv.dataNames = new String[dataNameCount];
				for (int i = 0; i < dataNameCount; i++) {
					cv.dataNames[i] = st.nextToken();
				}
			}
			if (cond == null) {
				cv.condName = null;
			} else {
				String condString = cond.getString();
				//determining the operator of condition;
				if (condString.indexOf(">=") > 0) {
					cv.condOP = ">=";
				} else if (condString.indexOf("<=") > 0) {
					cv.condOP = "<=";
				} else if (condString.indexOf('=') > 0) {
					cv.condOP = "=";
				} else if (condString.indexOf('>') > 0) {
					cv.condOP = ">";
				} else if (condString.indexOf('<') > 0) {
					cv.condOP = "<";
				} else {
					// Text with no operator leaves both condOP and condName null, so every row is
					// kept.
					cv.condOP = null;
				}
				if (cv.condOP != null) {
					// the operator of condition is found;
					int index = condString.indexOf(cv.condOP);
					cv.condName = condString.substring(0, index);
					cv.condValue = condString.substring(index + cv.condOP.length());
				}
			}

			cv.run();
			System.exit(0);
		} catch (Throwable thr) {
			// Errors print their message, with a stack trace only in verbose mode; an error
			// without a message always prints its stack trace. The exit status is then 1.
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
