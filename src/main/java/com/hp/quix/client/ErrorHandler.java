package com.hp.quix.client;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 *  This class handles processing for handling exceptions and processing messages in the sample application.
 */
public class ErrorHandler {

	private Exception exept = null;

	
	public ErrorHandler(Exception pExept) {
		this.exept = pExept;
	}
	
	public void handleException() {
		System.out.println("Error:" + exept.getMessage());
		exept.printStackTrace();
	}
	
	/**
	 * This handles the error messages that related to AxisFault messages - especially the encryption exceptions,
	 * which can be caused by the default or user added properties (e.g. key.username or key.userpasswd).
	 */
	public void handleAxisFault() {

		// Each pattern is wrapped in ^.*? and .*?$ because Matcher.matches() must cover the whole
		// string. The wrapping makes each test act as "message contains this text".
		Pattern eopa = Pattern.compile("^.*?Empty username for specified action.*?$");
		Pattern epka = Pattern.compile("^.*?Cannot recover key.*?$");
		Pattern etpp = Pattern.compile("^.*?com.hp.quix.client.QuixMerlin cannot create instance.*?$");
		Pattern eurke = Pattern.compile("^.*?(Unexpected number of X509Data|No certificates for user).*?$");
		Pattern euem = Pattern.compile("^.*?Unable to engage module.*?$");
		Pattern ealcp = Pattern.compile("^.*?Cannot load properties: crypto.properties.*?$");
		
		Matcher ealcpM = null;
		Matcher euemM = null;
		Matcher eurkeM = null;
		Matcher etppM = null;
		Matcher epkaM = null;
		Matcher eopaM = null;
		
		// The fault's message is joined with the messages of its causes, since the security library
		// puts what went wrong in the causes. Newlines are removed because "." does not match line
		// terminators without DOTALL. Otherwise a multi-line message would never match.
		String excepMsg = exept.getMessage();
		for (Throwable cause = exept.getCause(); cause != null; cause = cause.getCause()) {
			excepMsg += " " + cause.getMessage();
		}
		excepMsg = excepMsg.replaceAll("\\n",""); 
		
		eurkeM = eurke.matcher(excepMsg);
		epkaM = epka.matcher(excepMsg);
		etppM = etpp.matcher(excepMsg);
		eopaM = eopa.matcher(excepMsg);
		euemM = euem.matcher(excepMsg);
		ealcpM = ealcp.matcher(excepMsg);
	
		// The first matching pattern wins, so if a message matches several, this order decides
		// which hint is printed.
		if ( eurkeM.matches() ) {
				System.err.println("ERRROR: key.username property doesn't match name in Java keystore.");
		}
		else if ( epkaM.matches() ) {
			System.err.println("ERRROR: key.userpasswd property doesn't match password in Java key.");
		}
		else if ( etppM.matches() ) {
			System.err.println("ERRROR: keystore.passwd property doesn't match password in Java keystore.");
		}
		else if ( eopaM.matches() ) {
			System.err.println("ERRROR: key.username property must have a value.");
		}
		else if ( euemM.matches() ) {
			System.err.println("ERRROR: Unable to engage module. Please insure that the modules are located\n" +
					" in the same directory as the axis2.jar file and the directory.");
		}
		else if ( ealcpM.matches() ) {
			System.err.println("ERRROR: Unable to locate the crypto.properties file. \n" +
					"Please insure that the directory that contains this file is in your classpath");
		}
		else {
			// Messages that match no known pattern are printed unchanged.
			System.err.println(exept.getMessage());
		}
				

	}
}
