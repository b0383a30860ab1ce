/*
 * Runs one SQL statement over JDBC and prints a single JSON object with the outcome; the
 * connection details and the SQL come from the command line. main turns the arguments into a Query
 * and picks executeUpdate or executeQuery by the statement's leading keyword. Each of those paths
 * opens a connection in setUp and closes it in tearDown. Progress notes and errors go into static
 * JSON arrays that every method shares, so main must create them before either execute method
 * runs. The printed object holds success, message, error and rowCount, plus columnName and row for
 * reads.
 */
package com.quabeno.interfaz.vpro;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.Statement;

import org.json.JSONArray;
import org.json.JSONObject;

public class Query {	
	private String ip;
	private String database;
	private String user;	
	private String pass;
	private String query;
	/**
	 * Starts true and is set false by any caught execution failure; main prints it as the success
	 * string.
	 */
	private Boolean exito;
	private Connection conn;
	private Statement stat;
	private static JSONObject jsonObject;
	private static JSONArray jsonMsg;
	private static JSONArray jsonMsgErr;
	
	/**
	 * Loads the driver class by name so DriverManager can resolve the jdbc:basis URL; if the
	 * driver class is missing this throws, and main reports it as an instantiation error.
	 */
	public Query(String ip, String dataBase, String user, String pass, String query) throws Exception{
		Class.forName("com.basis.jdbc.BasisDriver");			
		this.ip = ip;
		this.database = dataBase;
		this.user = user;
		this.pass = pass;
		this.query = query;
		exito = true;
	}
	
	/**
	 * Expects a JSON array of five strings in the order ip, database, user, password, query; a
	 * shorter array or a non-string entry throws.
	 */
	public Query(JSONArray paramsJson) throws Exception{
		Class.forName("com.basis.jdbc.BasisDriver");			
		this.ip = paramsJson.getString(0);
		this.database = paramsJson.getString(1);
		this.user = paramsJson.getString(2);
		this.pass = paramsJson.getString(3);
		this.query = paramsJson.getString(4);
		exito = true;
	}
	
	/**
	 * Case-insensitive prefix test that needs the keyword followed by a space, so a statement with
	 * leading whitespace or a line break after the keyword is run as a read.
	 */
	public boolean isUpdate(){
		if(query.toLowerCase().startsWith("update ") || 
			query.toLowerCase().startsWith("insert ") || query.toLowerCase().startsWith("delete "))
			return true;
		return false;
	}
	
	public static void main(String[] args) throws Exception{		
					
		// Prints help for one argument, for two arguments whose first is not JSON, or for three or
		// four arguments; with five or more, the first five are used positionally.
		if( args.length == 1 ||	(args.length == 2 && !args[0].equals("JSON") ) || (args.length < 5 && args.length > 2)  ){														
			System.out.println(getHelp());
			return;
		}
		
		Query qy = null;
		jsonObject = new JSONObject();
		jsonMsg = new JSONArray();
		jsonMsgErr = new JSONArray();
					
		try{			
			if(args.length == 2 && args[0].equals("JSON"))
				qy = new Query( new JSONArray(args[1]));				
			else
				qy = new Query( args[0], args[1], args[2], args[3], args[4] );
		
			try{					
				jsonMsg.put("Objeto Query instanciado.");
				jsonMsg.put("El query es update/insert/delete: " +  qy.isUpdate());
				// rowCount is the affected-row count for writes and the number of fetched rows for
				// reads.
				jsonObject.put("rowCount", 
						qy.isUpdate()?qy.executeUpdate():qy.executeQuery() );										
			}catch(Exception e){
				qy.exito = false;				
				jsonMsgErr.put( "Error al intentar ejecutar el query: " + e.getMessage() );
			}
			
		}catch(Exception e){			
			jsonMsgErr.put("Error al intentar instanciar el objeto Query: " + e.getMessage());			
		}
		
		// If construction failed, qy is null, so success is reported as "false" directly.
		jsonObject.put("success", qy != null ? qy.exito.toString() : "false");
		jsonObject.put("message",jsonMsg);
		jsonObject.put("error",jsonMsgErr);
						
		System.out.println(jsonObject.toString());
		
	}
	
	private Integer executeUpdate(){
		Integer cantidadRegistros = null;
		try{			
			setUp();						
			cantidadRegistros = stat.executeUpdate(query);									
		}catch(Exception e){
			exito = false;
			jsonMsgErr.put( "Hubo un error al ejecutar el query. " + e.getMessage() );						
		}finally{
			tearDown();		
		}				
		return cantidadRegistros;
	}
		
	private Integer executeQuery(){
		ResultSet rs = null;
		Integer cantidadRegistros  = null;		
		
		try{			
			
			setUp();	
			
			JSONArray columnas = new JSONArray();
			JSONArray registros = new JSONArray();
			rs = stat.executeQuery(query);	
			
			ResultSetMetaData rsMetaData = rs.getMetaData();
			
			int cantCols = rsMetaData.getColumnCount();
												
			jsonMsg.put("Se encontraron " + cantCols + " columna/s.");
			
			for (int i = 0; i < cantCols; i++) {
				columnas.put(rsMetaData.getColumnName(i + 1));				
			}	
			
			jsonObject.put("columnName", columnas);
		
			// Each row becomes an object keyed by column name, with every value passed through
			// String.valueOf, so SQL NULL becomes the text "null" and a repeated column name keeps
			// only the last column's value.
			while(rs.next()){
				JSONObject dato = new JSONObject();
				for (int i = 0; i < columnas.length(); i++) {				
						dato.put(columnas.getString(i), String.valueOf(rs.getObject(i + 1)) );					
				}
				registros.put(dato);
			}
			
			cantidadRegistros = registros.length();
			jsonMsg.put("Se encontraron " + cantidadRegistros + " registro/s.");
			jsonObject.put("row", registros);			
		
		}catch(Exception e){
			exito = false;
			jsonMsgErr.put("Hubo un error al ejecutar el query. " + e.getMessage() );
		}finally{			
			// rs is still null if setUp or the query threw; the close error is swallowed so
			// tearDown still runs.
			try {rs.close();} catch (Exception e) { /* Ignorado */}			
			tearDown();		
		}
		return cantidadRegistros;

	}
	
	private String getUrlVpro(){
		// For ip "host" and database "SALES" this yields jdbc:basis:host?DATABASE=SALES.
		return "jdbc:basis:" + this.ip + "?DATABASE=" + this.database;			
	}	
	
	private void setUp() throws Exception {		
		conn = DriverManager.getConnection(getUrlVpro(), user, pass);
		jsonMsg.put("Conexion con Basis VPro exitosa. " + ip + ":"+database);	
		stat = conn.createStatement();		
		jsonMsg.put("Statement creado exitosamente.");			
	}
	
	/**
	 * Closes the statement before its connection; a failing close is ignored, and its message is
	 * still logged.
	 */
	private void tearDown() {
		
		if ( stat != null ) {
		    try {stat.close();} catch (Exception e) { /* Ignorado */}
		    jsonMsg.put("Statement cerrado.");		    
		}
		if ( conn != null ) {
		    try {conn.close();} catch (Exception e) { /* Ignorado */}
		   jsonMsg.put("Conexion a la base de datos cerrada.");
		   
		}
		
	}	
	
	/**
	 * Returned as plain text, unlike every other printed result, which is JSON.
	 */
	private static String getHelp(){
		
		return 	"\n" +
				"\n" + 	
				"\n" +			
				" Este programa realiza una consulta a la base de datos Basis de \n" +
				" VPro a traves de BBj.\n" +
				" La respuesta es siempre en JSON, excepto para este mensaje de ayuda.\n" +
				"\n" + 
				" Se deben ingresar 5 parametros en el siguiente orden, a saber: \n" +
				"\n" +
				"  1. IP. Es la IP del servidor al que se hara la conexion.\n" +
				"  2. Base de datos. El nombre de la base de datos a la que se desea conectar.\n" +
				"  3. Usuario. Nombre del usuario para conectarse.\n" +
				"  4. Contraseña. Contraseña para el usuario.\n" +
				"  5. Query. Es una consulta ANSI SQL a la base de datos.\n" +
				"\n" +
				" Pueden ingresarse los parametros en formato JSON. En este caso deben ingresarse\n" +
				" los siguientes:\n" + 
				"\n" +
				" 1. JSON \n" +
				" 2. Array en formato JSON conteniendo los 5 parametros especificados arriba.\n" +				
				"\n" +
				" Desarrollado por Juan Perez ( jperez@empresa.example ). \n" +
				" Empresa Ejemplo SA. Derechos reservados. 29-06-2012 \n" +
				"\n" +
				"\n";	
		
	}

}
