// Stand-in for the maker's command-line parser of the Library MCS program.
package beldetia.util.cli;

/**
 * Finds options (-c or --name) and their parameters, the arguments after them that are not
 * options. Each find marks what it found, so that a repeated find moves on to the next occurrence.
 */
public class CmdLine {

    private final String[] args;
    private final boolean[] used;

    public CmdLine(String[] args) {
        this.args = args;
        this.used = new boolean[args.length];
    }

    /**
     * @return whether the option is given; it takes no parameters
     */
    public boolean exists(char c, String name) {
        return find(c, name) != -1;
    }

    /**
     * @return the position of the next occurrence of the option, -1 if there is none
     */
    public int find(char c, String name) {
        return find(c, name, 0);
    }

    /**
     * @return the position of the next occurrence of the option with n parameters, -1 if none
     */
    public int find(char c, String name, int n) {
        return find(c, name, n, n);
    }

    /**
     * @return the position of the next occurrence of the option with min to max parameters, which
     * it takes as many as are there, -1 if none
     */
    public int find(char c, String name, int min, int max) {
        for (int i = 0; i < args.length; i++) {
            if (!used[i] && (args[i].equals("-" + c) || args[i].equals("--" + name))) {
                int n = getParamCount(i);
                if (n >= min) {
                    for (int k = i; k <= i + Math.min(n, max); k++) {
                        used[k] = true;
                    }
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * @return the number of parameters after the option at the position
     */
    public int getParamCount(int pos) {
        int n = 0;
        while (pos + n + 1 < args.length && !args[pos + n + 1].startsWith("-")) {
            n++;
        }
        return n;
    }

    public String getString(int pos) {
        return args[pos];
    }

    public int getInt(int pos) {
        return Integer.parseInt(args[pos]);
    }

    /**
     * @return the first argument no find used, or null
     */
    public String getUnused() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                return args[i];
            }
        }
        return null;
    }
}
