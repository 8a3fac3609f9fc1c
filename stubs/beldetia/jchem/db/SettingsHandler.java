// Stand-in for the maker's settings store: a properties file in the user's settings folder.
package beldetia.jchem.db;

import beldetia.common.util.DotfileUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

/**
 * Loads and saves the settings file .jchem of the user's settings folder.
 */
public class SettingsHandler {

    private final File file = new File(DotfileUtil.getDotDir(), ".jchem");

    /**
     * @return the stored settings
     * @throws IOException if there are none or they can't be read
     */
    public Properties getSettings() throws IOException {
        Properties p = new Properties();
        try (InputStream in = new FileInputStream(file)) {
            p.load(in);
        }
        return p;
    }

    /**
     * @param settings the settings to store
     * @throws IOException if they can't be written
     */
    public void save(Properties settings) throws IOException {
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            settings.store(out, null);
        }
    }
}
