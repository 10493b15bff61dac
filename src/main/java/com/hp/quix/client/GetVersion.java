package com.hp.quix.client;

import java.util.ArrayList;

import org.apache.axiom.om.OMElement;

/**
 *  This class handles processing for a get version service operation.
 */
public class GetVersion {

	protected PropertiesUtility		prop = null;
    
	public GetVersion(PropertiesUtility pProp) {
        prop = pProp;
        
        // Unlike the other handlers, this exits with status 1 without printing usage.
        if ( prop.validateDefaultProperties() != 0 ) {
	    	System.exit(1);
	    }
    }
			
	/**
	 *  The main processing method for retrieving a the QuIX product and version ID.
	 *  It creates an instance of a QuixServiceClient and passes the defined inputs needed for 
	 *  performing the operation defined in the requested service operation.
	 *  @return OMElement - result of the defined service operation 
	 */
	public OMElement processServiceOperation(String[] operationservice) throws Exception {

		OMElement		returnObj = null;
		ArrayList		params = new ArrayList();
		
		QuixServiceClient qclient = 
			new QuixServiceClient(prop.getProperty("server.name"), operationservice[0], operationservice[1]);
		
		// getVersion needs no real input, so a single fixed text string is sent as the only
		// parameter.
		params.add("Test getVersion operation.");
		
		// Credentials are set after the client is built and before send.
		qclient.setQuIXSecurity(
				prop.getProperty("keystore.file"), prop.getProperty("keystore.passwd"), 
				prop.getProperty("key.username"), prop.getProperty("key.userpasswd"));
		
		returnObj = qclient.send(params);
		
		return returnObj;
	}
	    
    
	/**
     *  Validation method that checks the default properties.
     *  @return boolean   	True=no problem encountered with properties, False=there is a mandatory property missing
     */
    private boolean validateInputParams(PropertiesUtility prop) throws Exception {
    	
        boolean valid = true;
        
        if ( prop.validateDefaultProperties() != 0 ) {
			valid = false;
		}
    
        return valid;
    }
	
    /**
     * This method is provided primarily during testing and can be used for standalone testing purposes.
     */
    public static void main(String[] args) throws Exception {
        
        String[] operationservice = new String[2];
        
        // This is the same {service, operation} pair that the operation table stores for
        // getVersion.
        operationservice[0] = "QuixService";
        operationservice[1] = "getVersion";
        
        PropertiesUtility prop = new PropertiesUtility();
        
        GetVersion quix_version = new GetVersion(prop);
        
        System.out.println(quix_version.processServiceOperation(operationservice));
      
     }
}
