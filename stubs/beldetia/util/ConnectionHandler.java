// Stand-in for the maker's database connection holder: plain JDBC.
package beldetia.util;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

/**
 * Holds the settings of a JDBC connection and the connection itself.
 */
public class ConnectionHandler {

    private String driver;
    private String url;
    private String loginName;
    private String password;
    private String propertyTable;
    private Connection connection;

    public void setDriver(String driver) {
        this.driver = driver;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public void setLoginName(String loginName) {
        this.loginName = loginName;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setPropertyTable(String propertyTable) {
        this.propertyTable = propertyTable;
    }

    /**
     * Loads the driver class and opens the connection; a login or password not given is left out.
     *
     * @throws ClassNotFoundException if the driver class is not found
     * @throws SQLException           if the connection can't be opened
     */
    public void connectToDatabase() throws ClassNotFoundException, SQLException {
        if (driver != null) {
            Class.forName(driver);
        }
        Properties info = new Properties();
        if (loginName != null) {
            info.setProperty("user", loginName);
        }
        if (password != null) {
            info.setProperty("password", password);
        }
        connection = DriverManager.getConnection(url, info);
    }

    /**
     * @return the open connection, or null before connectToDatabase
     */
    public Connection getConnection() {
        return connection;
    }
}
