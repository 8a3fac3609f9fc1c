/*
 * Turns command-line parameters into a database connection handler and can persist settings.
 * openConn builds the handler through getConnectionHandler and only then connects, so every
 * connection detail is read from the same CLQ before any database call.
 */
package beldetia.clustering;

import beldetia.common.util.ArgumentException;
import beldetia.common.util.CLQ;
import beldetia.common.util.DotfileUtil;
import beldetia.jchem.db.SettingsHandler;
import beldetia.util.ConnectionHandler;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Contains some common utility methods and constants used by the clustering CLIs.
 */
abstract class CliBase {

    static final String lineSep = System.getProperty("line.separator");
    /**
     * Resolved once, when the class loads, to an absolute path of a .jchem file inside the dot
     * directory.
     */
    static final String configFile = new File(DotfileUtil.getDotDir(), ".jchem").getAbsolutePath();

    /**
     * Hands the properties to a new SettingsHandler; any IOException from saving propagates to the
     * caller.
     */
    static void saveConfig(Properties props) throws IOException {
        SettingsHandler sh = new SettingsHandler();
        sh.save(props);
    }

    static ConnectionHandler openConn(CLQ clq) throws ArgumentException, SQLException,
            ClassNotFoundException, InstantiationException, IllegalAccessException {
        ConnectionHandler conh = getConnectionHandler(clq);
        conh.connectToDatabase();
        return conh;
    }

    static ConnectionHandler getConnectionHandler(CLQ clq) throws ArgumentException {
        // Each lookup pairs a short option, a long option and a configuration key; every lookup
        // passes the same trailing arguments.
        CLQ.Parameter driver = clq.lookup("-d", "--driver", "connection.jdbcDriver", 2, true, true);
        CLQ.Parameter url = clq.lookup("-u", "--dburl", "connection.jdbcUrl", 2, true, true);
        CLQ.Parameter login = clq.lookup("-l", "--login", "connection.login", 2, true, true);
        CLQ.Parameter pwd = clq.lookup("-p", "--password", "connection.password", 2, true, true);
        CLQ.Parameter prop = clq.lookup("-P", "--proptable", "connection.propertyTable", 2, true, true);
        final ConnectionHandler conh = new ConnectionHandler();
        conh.setUrl(url.getString());
        conh.setDriver(driver.getString());
        conh.setLoginName(login.getString());
        conh.setPassword(pwd.getString());
        String propTable = prop.getString();
        // A null property-table value falls back to the table name "JChemProperties".
        if (propTable == null) {
            propTable = "JChemProperties";
        }
        conh.setPropertyTable(propTable);
        return conh;
    }
}
