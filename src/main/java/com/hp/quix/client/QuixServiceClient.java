/*
 * Wraps an Axis2 RPCServiceClient bound to one operation of one service on one host. The
 * constructor sets up a SOAP 1.2 endpoint with MTOM and five-minute timeouts, and engages the
 * addressing and rampart modules. setQuIXSecurity must run before send so that the signing
 * configuration and key password are in the options. It also stores the keystore path and password
 * in static fields that getMerlinProperties reads, shared by all instances, with the last call
 * winning. send passes list elements in order as positional parameters.
 */
package com.hp.quix.client;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import javax.activation.DataHandler;
import javax.activation.FileDataSource;
import javax.xml.namespace.QName;

import org.apache.axiom.om.OMAbstractFactory;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.OMFactory;
import org.apache.axis2.Constants;
import org.apache.axis2.addressing.EndpointReference;
import org.apache.axis2.client.Options;
import org.apache.axis2.context.ConfigurationContext;
import org.apache.axis2.context.ConfigurationContextFactory;
import org.apache.axis2.description.Parameter;
import org.apache.axis2.engine.AxisConfiguration;
import org.apache.axis2.rpc.client.RPCServiceClient;
import org.apache.axis2.transport.http.HTTPConstants;
import org.apache.rampart.handler.config.OutflowConfiguration;

public class QuixServiceClient {
	protected String server = null;
	protected String action = null;
	protected String service = null;
	protected RPCServiceClient sender = null;
	protected QName operationName = null;
	/**
	 * Static and null until setQuIXSecurity runs; getMerlinProperties reads them, so every
	 * instance sees the most recent values.
	 */
	private static String keystorepassphrase = null;
	private static String pathtokeystore = null;
	
	/**
	 * File name given to the rampart outflow configuration as its signature property file.
	 */
	private String quixcryptopropfile = "crypto.properties";
	
	public QuixServiceClient(String server, String service, String action) throws Exception {
		this.server = server;
		this.action = action;
		this.service = service;
		
		EndpointReference tEndPoint = new EndpointReference("http://" + server + "/quixpct/services/" + service);

		// The action string becomes the local name of the operation, in the service xsd namespace
		// with prefix req.
		operationName = new QName("http://service.quix.hp.com/xsd", action, "req"); 
		Options opts = new Options();
		opts.setTo(tEndPoint);
		opts.setTransportInProtocol("http");
		opts.setProperty(Constants.Configuration.ENABLE_MTOM,"true");
		opts.setSoapVersionURI("http://www.w3.org/2003/05/soap-envelope");
		// 300000 ms is five minutes, applied to socket read, connection and overall wait;
		// setTimeOut changes all three together.
		opts.setProperty(HTTPConstants.SO_TIMEOUT, new Integer(300000));
		opts.setProperty(HTTPConstants.CONNECTION_TIMEOUT, new Integer(300000));
		opts.setTimeOutInMilliSeconds(300000);
		
		// Both arguments are null, so no repository path or configuration file is given.
		ConfigurationContext configContext = ConfigurationContextFactory.createConfigurationContextFromFileSystem(null,
                null);
		
		AxisConfiguration config = configContext.getAxisConfiguration();
		
		Parameter param = new Parameter();
		param.setName("OutflowSecurity");
		
		OMFactory oMFactory = OMAbstractFactory.getOMFactory();
		
		OMElement omElement = oMFactory.createOMElement("action", null);
		OMElement omElement1 = oMFactory.createOMElement("items", null);
		omElement1.setText("");
		OMElement omElement2 = oMFactory.createOMElement("user", null);
		omElement2.setText("");
		OMElement omElement3 = oMFactory.createOMElement("signaturePropFile", null);
		omElement3.setText("quixclient.properties");
		OMElement omElement4 = oMFactory.createOMElement("signatureKeyIdentifier", null);
		omElement4.setText("DirectReference");

		omElement.addChild(omElement1);
		omElement.addChild(omElement2);
		omElement.addChild(omElement3);
		omElement.addChild(omElement4);
		
		config.getParameter(Constants.Configuration.ENABLE_MTOM).setValue("true");
		
		sender = new RPCServiceClient(configContext, null);
		// Rampart reads the OutflowSecurity and password options that setQuIXSecurity adds later,
		// which is why that call must precede send.
		sender.engageModule(new QName("addressing"));
		sender.engageModule(new QName("rampart"));
		sender.setOptions(opts);

	}
		
	/**
	 * Each list element becomes one argument in list order; the call blocks until a reply or the
	 * timeout.
	 */
	public OMElement send(List params) throws Exception {
		return sender.invokeBlocking(operationName, params.toArray());
	}
	
	public void setTimeOut(int millis) {
		sender.getOptions().setProperty(HTTPConstants.SO_TIMEOUT, new Integer(millis));
		sender.getOptions().setProperty(HTTPConstants.CONNECTION_TIMEOUT, new Integer(millis));
		sender.getOptions().setTimeOutInMilliSeconds(millis);
	}
	
	/**
	 * Builds ATTACHMENT/TTFILE with NAME, FILENAME and CONTENT. CONTENT is optimisable binary text
	 * backed by a DataHandler on docpath, so with MTOM it travels as an attachment; filename is
	 * only the label sent in FILENAME.
	 */
	public OMElement createAttachment(String docname, String docpath, String filename) throws Exception {
		OMFactory oMFactory = OMAbstractFactory.getOMFactory();
		
		OMElement omElement = oMFactory.createOMElement("ATTACHMENT", null);
		OMElement omElement1 = oMFactory.createOMElement("TTFILE", null);
		OMElement omElement2 = oMFactory.createOMElement("NAME", null);
		OMElement omElement3 = oMFactory.createOMElement("FILENAME", null);
		OMElement omElement4 = oMFactory.createOMElement("CONTENT", null);

		File f = new File(docpath);
		omElement3.setText(filename);

		omElement2.setText(docname); 
		omElement.addChild(omElement1);
		omElement1.addChild(omElement2);
		omElement1.addChild(omElement3); 
		
		FileDataSource fileDataSource = new FileDataSource(f);
		omElement4.addChild(oMFactory.createOMText(new DataHandler(fileDataSource), true));
		
		omElement1.addChild(omElement4);
		omElement.addChild(omElement1);
		
		return omElement;
	}
	
	
	/**
	 * keystorepasswd becomes the static keystore password, while keystorepassphrase is set as the
	 * password option for the signing key named by keystoreuser.
	 */
	public void setQuIXSecurity(String keystore, String keystorepasswd, String keystoreuser, String keystorepassphrase)throws Exception{
		setOutflowSecurity(keystoreuser, keystorepassphrase);
		setCryptoPropertiesFile(keystorepasswd, keystore);		
	}
	
	private void setOutflowSecurity(String keystoreuser, String keystorepassphrase) {			
		sender.getOptions().setProperty("OutflowSecurity",getOutflowConfiguration(keystoreuser,this.quixcryptopropfile));		
		sender.getOptions().setProperty("password", keystorepassphrase);
	}
	
	private Parameter getOutflowConfiguration(String user, String propertyfile){
	    OutflowConfiguration outflow = new OutflowConfiguration();
	    // Adds a timestamp and a signature; DirectReference puts a direct reference to the signing
	    // certificate in the message.
	    outflow.setActionItems("Timestamp Signature");
		outflow.setUser(user);
		outflow.setSignaturePropFile(propertyfile);
		outflow.setSignatureKeyIdentifier("DirectReference");
		
		return outflow.getProperty();		
	}
	
	private void setCryptoPropertiesFile(String keystorepasswd, String keystore) throws Exception{
		QuixServiceClient.keystorepassphrase = keystorepasswd;
		QuixServiceClient.pathtokeystore = keystore;
	}
	
	/**
	 * Builds a new Properties object on each call for the WSS4J Merlin crypto provider with a JKS
	 * keystore, using the current static path and password.
	 */
	public static Properties getMerlinProperties(){
		Properties p = new Properties();
		p.setProperty("org.apache.ws.security.crypto.provider","org.apache.ws.security.components.crypto.Merlin");
		p.setProperty("org.apache.ws.security.crypto.merlin.keystore.type","jks");
		p.setProperty("org.apache.ws.security.crypto.merlin.keystore.password",keystorepassphrase);
		p.setProperty("org.apache.ws.security.crypto.merlin.file",pathtokeystore);
	
		return p;
	}
		
	/**
	 * Prints each engaged module, then the parameter count and every parameter, to stdout.
	 */
	private void showConfigContext(AxisConfiguration config){
		Map m = config.getModules();
		Set s = m.entrySet();
		Iterator iter = s.iterator();
		while (iter.hasNext()){
			Map.Entry me = (Map.Entry) iter.next();
			System.out.println(me.getKey() + "-->" + me.getValue());

		}
		
		ArrayList a = config.getParameters();

		System.out.println("BEGIN parameter array ##################");
		
		System.out.println(a.size());
		
		Object[] l = a.toArray();
		
		for (int x = 0; x < l.length; x++) {
			System.out.println(l[x].toString());
		}
		System.out.println("END parameter array ##################");		
	}
	
}
