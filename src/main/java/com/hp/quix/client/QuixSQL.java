/*
 * Sends one SQL statement to a remote service and writes the result rows to standard output as
 * delimited text. runMain first copies command-line flags into the shared properties, then calls
 * processServiceOperation with a fixed service and operation. That method fills in defaults for
 * the delimiter and header, sends the statement, and exits on a nonzero service return code.
 * Otherwise it writes an optional header line followed by each row in UTF-8. runMain passes any
 * failure to ErrorHandler and exits with status 1.
 */
package com.hp.quix.client;

import com.hp.quix.client.parser.ServiceMessage;

import java.io.OutputStreamWriter;
import java.util.ArrayList;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;

public class QuixSQL{
	protected PropertiesUtility prop = null;	
	/**
	 * Static, so runMain's assignment changes the class name shown by printUsage for every
	 * instance.
	 */
	protected static String classname = "com.hp.quix.client.QuixSQL";
	protected ErrorHandler eh = null;
	
	public QuixSQL(PropertiesUtility prop) {
		this.prop = prop;
		if (this.prop.validateDefaultProperties() != 0) {
			printUsage();
			System.exit(1);	
		}
	}

	public void processServiceOperation(String params[])
			throws Exception {
		// 0-Service Name; 1-Requested operation
		String serviceName = params[0];
		String operation = params[1];
	
		String server = this.prop.getProperty("server.name");
		String keystore = this.prop.getProperty("keystore.file");
		String passwd = this.prop.getProperty("keystore.passwd");
		String user = this.prop.getProperty("key.username");
		String userpasswd = this.prop.getProperty("key.userpasswd");
		
		String sql = this.prop.getProperty("sql.statement");
		
		// validateInputParams writes defaults back into prop, so the delimiter and header must be
		// read after it; read earlier they could still be null.
		if (!this.validateInputParams(sql,this.prop.getProperty("sql.delimiter"),this.prop.getProperty("sql.header"))){
			printUsage();
			System.exit(1);
		}

		String addHeader = this.prop.getProperty("sql.header");
		String delimiter = this.prop.getProperty("sql.delimiter");
				
		QuixServiceClient client2 = new QuixServiceClient(server, serviceName, operation);
		client2.setQuIXSecurity(keystore,passwd,user,userpasswd);
		
		ArrayList args = new ArrayList();
		
		args.add(sql);
		
		OMElement result = client2.send(args);
		
		ServiceMessage m = new ServiceMessage(result);
		// A nonzero return code prints the service message to stderr and exits before anything
		// reaches stdout.
		if (m.getServiceReturnCode() != 0){
			System.err.println(m.getServiceReturnMsg());
			System.exit(1);
		}
		
		
		// Only flushed, never closed, so System.out stays open after the rows are written.
		OutputStreamWriter w = new OutputStreamWriter(System.out ,"UTF-8");
		
		ArrayList l = m.getSQLRowCSV(delimiter);
		Object rows[] = l.toArray();

		int x = 0;
		// The header needs "yes" in any case and at least one row; an empty result writes nothing.
		// Row strings are written back to back with no separator added.
		if (addHeader.equalsIgnoreCase("yes") && rows.length > 0) {
			w.write(m.getSQLColumns(delimiter));
		}
		
		while (x < rows.length){
			w.write(rows[x].toString());
			x++;
		}
		
		w.flush();
		
		
		
	}
	
	
	
	private boolean validateInputParams(String sql, String delimiter, String header)throws Exception{
		boolean ret = true;
		
		if (sql == null ) {
			System.err.println("Error: Please set the sql.statement property. This should contain the SQL statement to pass to the BO database.");
			ret = false;
		}
	
		// A null or empty delimiter becomes ServiceMessage.DEFAULT_DELIMETER; a missing header
		// becomes "no".
		if (delimiter == null || delimiter.equalsIgnoreCase("")){
			this.prop.setProperty("sql.delimiter", ServiceMessage.DEFAULT_DELIMETER);
		}
		
		if (header == null){
			this.prop.setProperty("sql.header", "no");
		}
		
		return ret;
	}
	
	/**
	 * Flags are case-insensitive. -h takes no value, and the other flags take the following
	 * argument. For example, "-d , -s STMT" sets the delimiter to "," and the statement to STMT.
	 * The loop advances by one, so each value is also tested as a flag.
	 */
	protected void runMain(String[] args, QuixSQL me, String callingclass){
		classname = callingclass;
		int x = 0;
		try {			
			while (x < args.length){
				if (args[x].equalsIgnoreCase("-h")){
					this.prop.setProperty("sql.header", "yes");
				}
				if (args[x].equalsIgnoreCase("-d")){
					this.prop.setProperty("sql.delimiter", args[x+1]);
				}
				if (args[x].equalsIgnoreCase("-k")){
					this.prop.setProperty("keystore.file", args[x+1]);
				}
				if (args[x].equalsIgnoreCase("-kp")){
					this.prop.setProperty("keystore.passwd", args[x+1]);
				}
				if (args[x].equalsIgnoreCase("-u")){
					this.prop.setProperty("key.username", args[x+1]);
				}
				if (args[x].equalsIgnoreCase("-p")){
					this.prop.setProperty("key.userpasswd", args[x+1]);
				}
				if (args[x].equalsIgnoreCase("-s")){
					this.prop.setProperty("sql.statement", args[x+1]);
				}			
				x++;
			}
			
			String args2[] = new String[2]; 
			args2[0] = "QuixSQLService";
			args2[1] = "getSQLResults";
		
			// Flags were written to this.prop but me runs the operation; they reach it only
			// because main builds both objects from the same PropertiesUtility.
			me.processServiceOperation(args2);
		}
		catch(AxisFault e2){
			eh = new ErrorHandler(e2);
			eh.handleAxisFault();
			System.exit(1);
		}
		catch (Exception e){
			eh = new ErrorHandler(e);
			eh.handleException();
			System.exit(1);
		}
	}
	
	
	/**
	 * Printed to stderr, using whatever classname the last runMain set.
	 */
	private static void printUsage(){
		StringBuffer usage = new StringBuffer();
		
		usage.append("Usage: " +
               "[-D<propertyname>=<propertyvalue>..] " + classname + "\n\n" +
               "Required Common Properties:\n" +
               "\t-Dserver.name=<value>\n" +
               "\t-Dkeystore.file=<value>\n" +
               "\t-Dkeystore.passwd=<value>\n" +
               "\t-Dkey.username=<value>\n" +
               "\t-Dkey.userpasswd=<value>\n\n" +
               "Required Service Specific Properties:\n" +
               "\t-Dsql.statement=<value>\n" +
               "\t-Doperation=getSQLResult //required if called from com.hp.quix.client.RQuix\n\n" +
               "Optional Service Specific properties\n" +
		       "\t-Dproperty.file=<value>\n" +
               "\t-Dsql.delimiter=<value>\n" +
               "\t-Dsql.header=<value>\n\n" +
               "Example:\n" +
               "-Dsql.statement=\"SELECT ISSUEID, STATE FROM QUIX.BO_QX_CR where ISSUEID='QXCR1000051504'\"" +
               " " + classname);
		
		System.err.println(usage.toString());
	}
	
	/**
	 * The instance used for flags and the instance that runs share p, so flag settings apply to
	 * the run.
	 */
	public static void main(String[] args) throws Exception {
		PropertiesUtility p = new PropertiesUtility();
		QuixSQL m = new QuixSQL(p);
		m.runMain(args, new QuixSQL(p),"com.hp.quix.client.QuixSQL");
	}
}
