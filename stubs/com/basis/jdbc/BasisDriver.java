package com.basis.jdbc;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the proprietary Basis JDBC driver, for tests and local runs only. It takes the
 * URLs that Query builds, jdbc:basis:<ip>?DATABASE=<database>, and hands the connection on to
 * an H2 TCP server at the same ip, jdbc:h2:tcp://<ip>/<database>, with the same user and password.
 */
public class BasisDriver extends org.h2.Driver {

	private static final Pattern URL = Pattern.compile("jdbc:basis:([^?]+)\\?DATABASE=(.+)");

	static {
		try {
			DriverManager.registerDriver(new BasisDriver());
		} catch (SQLException e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	@Override
	public boolean acceptsURL(String url) {
		return URL.matcher(String.valueOf(url)).matches();
	}

	@Override
	public Connection connect(String url, Properties info) throws SQLException {
		Matcher m = URL.matcher(String.valueOf(url));
		return m.matches() ? super.connect("jdbc:h2:tcp://" + m.group(1) + "/" + m.group(2), info) : null;
	}
}
