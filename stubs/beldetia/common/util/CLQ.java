// Stand-in for the maker's command-line query utility.
package beldetia.common.util;

import java.util.Arrays;
import java.util.Properties;

/**
 * Looks options up in the command-line arguments, falling back on stored settings.
 */
public class CLQ {

    private final String[] args;
    private final boolean[] used;
    private final Properties settings;

    /**
     * @param args     the command-line arguments
     * @param settings the stored settings; values of stored options are put here
     */
    public CLQ(String[] args, Properties settings) {
        this.args = args;
        this.used = new boolean[args.length];
        this.settings = settings;
    }

    /**
     * Looks an option up and marks it and its values used. The values are the arguments after
     * the option up to the next option; the option is found only where it has count - 1 of them.
     *
     * @param shortName   the short name, "" for none
     * @param longName    the long name
     * @param settingsKey the settings key of the option, "" for none
     * @param count       the option itself and its values
     * @param required    whether a missing option gives a Parameter without a value instead of null
     * @param store       whether a value given here is put into the settings
     * @return the option's values, or null
     */
    public Parameter lookup(String shortName, String longName, String settingsKey, int count,
            boolean required, boolean store) {
        String name = shortName.isEmpty() ? longName : shortName;
        for (int i = 0; i < args.length; i++) {
            int n = 0;
            while (i + n + 1 < args.length && isValue(args[i + n + 1])) {
                n++;
            }
            if (((!shortName.isEmpty() && args[i].equals(shortName)) || args[i].equals(longName))
                    && n == count - 1) {
                String[] values = new String[n];
                System.arraycopy(args, i + 1, values, 0, n);
                Arrays.fill(used, i, i + count, true);
                if (store && n > 0 && !settingsKey.isEmpty()) {
                    settings.setProperty(settingsKey, String.join(" ", values));
                }
                return new Parameter(name, values);
            }
        }
        if (!settingsKey.isEmpty() && settings.getProperty(settingsKey) != null) {
            return new Parameter(name, settings.getProperty(settingsKey).split(" "));
        }
        return required ? new Parameter(name, new String[0]) : null;
    }

    /**
     * An argument is a value unless it starts with "-" followed by something other than a digit
     * or a point.
     */
    private static boolean isValue(String arg) {
        return !arg.startsWith("-") || arg.length() == 1 || Character.isDigit(arg.charAt(1)) || arg.charAt(1) == '.';
    }

    /**
     * @return the first argument that no lookup used, or null
     */
    public String notUsed() {
        for (int i = 0; i < args.length; i++) {
            if (!used[i]) {
                return args[i];
            }
        }
        return null;
    }

    /**
     * The values of an option.
     */
    public static class Parameter {

        private final String name;
        private final String[] values;

        Parameter(String name, String[] values) {
            this.name = name;
            this.values = values;
        }

        /**
         * @return the first value, or null
         */
        public String getString() {
            return getString(0);
        }

        /**
         * @param i the index of the value
         * @return the value, or null
         */
        public String getString(int i) {
            return i < values.length ? values[i] : null;
        }

        /**
         * @return the first value as a number
         * @throws ArgumentException if the option has no value
         */
        public int getInt() throws ArgumentException {
            return Integer.parseInt(value(0));
        }

        /**
         * @return the first value as a number
         * @throws ArgumentException if the option has no value
         */
        public double getDouble() throws ArgumentException {
            return getDouble(0);
        }

        /**
         * @param i the index of the value
         * @return the value as a number
         * @throws ArgumentException if the option has no such value
         */
        public double getDouble(int i) throws ArgumentException {
            return Double.parseDouble(value(i));
        }

        private String value(int i) throws ArgumentException {
            if (i >= values.length) {
                throw new ArgumentException("Missing value of parameter " + name);
            }
            return values[i];
        }
    }
}
