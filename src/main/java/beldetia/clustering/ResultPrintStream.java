/*
 * Writes result rows to a PrintStream as tab-separated text. The process methods print a whole
 * line at once. setInt and setFloat instead collect values in a shared row buffer that writeln
 * prints and empties, so a free-form row is a run of set calls ended by one writeln.
 */
package beldetia.clustering;

import java.io.PrintStream;

/**
 * Writes results as text, tab-separated, one row a line.
 */
class ResultPrintStream implements ResultProcessor {

    private final PrintStream out;
    private final StringBuilder row = new StringBuilder();

    ResultPrintStream(PrintStream out) {
        this.out = out;
    }

    public void printHeader(boolean printCentroid) {
        out.println("id\tclid" + (printCentroid ? "\tcentr" : ""));
    }

    public void writeHeader(String line) {
        out.println(line);
    }

    /**
     * Only the id, the cluster id and the centroid flag (as 1 or 0) are printed, matching the
     * columns printHeader names; the cluster size and neighbour count are dropped.
     */
    public void process(int id, int clusterid, int clustersize, boolean centroid, int numofneighbours) {
        out.println(id + "\t" + clusterid + "\t" + (centroid ? 1 : 0));
    }

    public void process(int id, int clusterid, int clustersize, int numofneighbours) {
        out.println(id + "\t" + clusterid);
    }

    public void setInt(int value) {
        append(String.valueOf(value));
    }

    public void setFloat(float value) {
        append(String.valueOf(value));
    }

    private void append(String value) {
        // A tab goes only between values, so a row never starts or ends with one.
        if (row.length() > 0) {
            row.append('\t');
        }
        row.append(value);
    }

    public void writeln() {
        out.println(row);
        // Emptying the buffer makes the next row start fresh; without it each line would repeat
        // every earlier value.
        row.setLength(0);
    }
}
