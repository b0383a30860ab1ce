/*
 * Runs Query.main end to end against a real H2 TCP server and checks the JSON it prints. The setup
 * creates a demo database with a FRUTA table in a fresh temp directory, and every test shares that
 * one server and its data. run captures stdout, and query parses the output as JSON. Only
 * updateReturnsChangedRows touches row 2 and the other tests only read row 1, so the tests do not
 * depend on run order.
 */
package com.quabeno.interfaz.vpro;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.file.Files;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;

import org.h2.tools.Server;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

public class QueryTest {

	private static Server server;
	private static String ip;

	@BeforeClass
	public static void startServer() throws Exception {
		String dir = Files.createTempDirectory("h2").toString();
		// Port "0" lets H2 pick a free port, and -ifNotExists lets the remote connection below
		// create the demo database.
		server = Server.createTcpServer("-tcpPort", "0", "-baseDir", dir, "-ifNotExists").start();
		// The real port is read back here so that every Query call targets the same server.
		ip = "127.0.0.1:" + server.getPort();
		try (Connection c = DriverManager.getConnection("jdbc:h2:tcp://" + ip + "/demo", "sa", "sa");
				Statement s = c.createStatement()) {
			s.execute("CREATE TABLE FRUTA(ID INT, NOMBRE VARCHAR(20))");
			s.execute("INSERT INTO FRUTA VALUES (1, 'pera'), (2, 'manzana')");
		}
	}

	@AfterClass
	public static void stopServer() {
		server.stop();
	}

	/**
	 * Swaps System.out for a UTF-8 buffer and restores it in finally even if main throws; decoding
	 * with the same charset keeps "Contraseña" comparable.
	 */
	private static String run(String... args) throws Exception {
		PrintStream out = System.out;
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		System.setOut(new PrintStream(buffer, true, "UTF-8"));
		try {
			Query.main(args);
		} finally {
			System.setOut(out);
		}
		return buffer.toString("UTF-8");
	}

	private static JSONObject query(String pass, String sql) throws Exception {
		// Arguments go in the order ip, database, user, password, sql.
		return new JSONObject(run(ip, "demo", "sa", pass, sql));
	}

	@Test
	public void wrongArgumentCountPrintsHelp() throws Exception {
		// Three arguments instead of five should print the numbered help text and no JSON result.
		String out = run("127.0.0.1", "demo", "sa");
		assertTrue(out.contains("4. Contraseña."));
		assertFalse(out.contains("success"));
	}

	@Test
	public void selectReturnsColumnsAndRowsAsText() throws Exception {
		JSONObject json = query("sa", "SELECT ID, NOMBRE FROM FRUTA WHERE ID = 1");
		assertEquals("true", json.getString("success"));
		assertEquals("[\"ID\",\"NOMBRE\"]", json.getJSONArray("columnName").toString());
		// Values come back as strings even for the INT column ID.
		assertEquals("[{\"ID\":\"1\",\"NOMBRE\":\"pera\"}]", json.getJSONArray("row").toString());
		assertEquals(1, json.getInt("rowCount"));
	}

	@Test
	public void updateReturnsChangedRows() throws Exception {
		// For a non-SELECT statement, rowCount holds the number of rows changed.
		assertEquals(1, query("sa", "UPDATE FRUTA SET NOMBRE = 'uva' WHERE ID = 2").getInt("rowCount"));
		JSONObject json = query("sa", "SELECT NOMBRE FROM FRUTA WHERE ID = 2");
		assertEquals("uva", json.getJSONArray("row").getJSONObject(0).getString("NOMBRE"));
	}

	@Test
	public void jsonModeGivesSameResult() throws Exception {
		String sql = "SELECT ID, NOMBRE FROM FRUTA WHERE ID = 1";
		String params = new JSONArray().put(ip).put("demo").put("sa").put("sa").put(sql).toString();
		// JSON mode takes one array holding the same five values in the same order, and its output
		// must match exactly.
		assertEquals(run(ip, "demo", "sa", "sa", sql), run("JSON", params));
	}

	@Test
	public void errorsReportFailure() throws Exception {
		for (String sql : new String[] { "SELECT * FROM NADA", "DELETE FROM NADA" }) {
			JSONObject json = query("sa", sql);
			assertEquals("false", json.getString("success"));
			assertTrue(json.getJSONArray("error").getString(0).startsWith("Hubo un error al ejecutar el query."));
			assertFalse(json.has("rowCount"));
		}
		assertEquals("false", query("mala", "SELECT 1").getString("success"));

		// An array missing the SQL fails while building Query, not while running the statement.
		JSONObject json = new JSONObject(run("JSON", new JSONArray().put(ip).put("demo").put("sa").put("sa").toString()));
		assertEquals("false", json.getString("success"));
		assertTrue(json.getJSONArray("error").getString(0).startsWith("Error al intentar instanciar el objeto Query"));
	}
}
