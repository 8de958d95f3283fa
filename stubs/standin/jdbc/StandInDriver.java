/*
 * Stand-in for the JDBC drivers of Apache Kylin, openLooKeng and FlyDB, whose servers cannot be had
 * here. It accepts the URLs the program's adapters build for them (jdbc:kylin://host:port/project,
 * jdbc:lk://host:port/catalog[/schema], jdbc:flydb://host:port/database) and hands on to an
 * in-memory H2 database named after the project, catalog or database part, so that tests and the
 * program share it within one JVM. An openLooKeng schema becomes the H2 schema. Identifiers keep
 * the case they are written in. Host, port, user and password are ignored. The system property
 * standin.jdbc.init names an SQL script run each time a connection opens (write it with
 * CREATE TABLE IF NOT EXISTS), so a run by hand has tables of its own.
 */
package standin.jdbc;

import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.Properties;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class StandInDriver implements Driver {

	private static final Pattern URL = Pattern.compile("jdbc:(?:kylin|lk|flydb)://[^/]*/([^/?;]+)(?:/([^/?;]+))?.*");

	static {
		try {
			DriverManager.registerDriver(new StandInDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher matcher = URL.matcher(url);
		if (!matcher.matches()) {
			return null;
		}
		String h2Url = "jdbc:h2:mem:" + matcher.group(1) + ";DB_CLOSE_DELAY=-1;DATABASE_TO_UPPER=FALSE";
		String init = System.getProperty("standin.jdbc.init");
		if (init != null) {
			h2Url += ";INIT=RUNSCRIPT FROM '" + init + "'";
		}
		if (matcher.group(2) != null) {
			String schema = matcher.group(2);
			h2Url += (init == null ? ";INIT=" : "\\;") + "CREATE SCHEMA IF NOT EXISTS \"" + schema + "\"\\;SET SCHEMA \"" + schema + "\"";
		}
		Properties props = new Properties();
		props.setProperty("user", "sa");
		props.setProperty("password", "");
		return new org.h2.Driver().connect(h2Url, props);
	}

	@Override
	public boolean acceptsURL(String url) {
		return URL.matcher(url).matches();
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String url, Properties info) {
		return new DriverPropertyInfo[0];
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 0;
	}

	@Override
	public boolean jdbcCompliant() {
		return false;
	}

	@Override
	public Logger getParentLogger() throws SQLFeatureNotSupportedException {
		throw new SQLFeatureNotSupportedException();
	}
}
