package com.hp.quix.client;

import java.util.ArrayList;

import org.apache.axiom.om.OMElement;

/**
 *  This class handles processing for attachment maintenance operations including addAttachment, 
 *  replaceAttachment, and deleteAttachment.
 */
public class AttchachmentMaintain {

	protected PropertiesUtility		prop = null;
	
	public AttchachmentMaintain(PropertiesUtility pProp) {
		prop = pProp;
		
		// Construction can end the JVM: invalid default properties print usage and exit with
		// status 1.
		if ( prop.validateDefaultProperties() != 0 ) {
			printUsage();
			System.exit(1);
		}
	}
	
	/**
	 *  The main processing method to be called for adding, replacing, or deleting attachments from QuIX.
	 *  It creates an instance of a QuixServiceClient and passes the defined inputs needed for 
	 *  performing the operation defined in the requested service operation.
	 *  @return OMElement - result of the defined service operation
	 */
	public OMElement processServiceOperation(String[] operationservice) throws Exception {

		OMElement		returnObj = null;
		OMElement		attachment = null;
		ArrayList		params = new ArrayList();
		String 			strQuixId = null;
		String 			strAttchName = null;
		String 			strOrigFileName = null;
		String 			strDestFileName = null;
		
		strQuixId = prop.getProperty("attach.quix.id");
		strAttchName = prop.getProperty("attach.name");
		strOrigFileName = prop.getProperty("attach.origin.file.name");
		strDestFileName = prop.getProperty("attach.destination.file.name");
		
		// The operation name decides which properties are required. Any failure prints usage and
		// exits.
		if ( !validateInputParams(operationservice[1], strQuixId, strAttchName, strOrigFileName, strDestFileName) ) {
			printUsage();
			System.exit(1);
		}
		
		QuixServiceClient qclient = new QuixServiceClient(prop.getProperty("server.name"), operationservice[0], operationservice[1]); 
		
		// The QuIX ID is always params[0]. params[1] is either the attachment value or just its
		// name.
		params.add(strQuixId);
		
		// Delete sends only the attachment name. Add and replace build an attachment from the
		// origin and destination file names.
		if ( !operationservice[1].equalsIgnoreCase("deleteAttachment") ) {
			attachment = qclient.createAttachment(strAttchName, strOrigFileName, strDestFileName);
			params.add(attachment);
		}
		else {
			params.add(strAttchName);
		}
		
		// Credentials are set after the client is built and before send.
		qclient.setQuIXSecurity(
				prop.getProperty("keystore.file"), prop.getProperty("keystore.passwd"), 
				prop.getProperty("key.username"), prop.getProperty("key.userpasswd"));
		
		returnObj = qclient.send(params);
		
		return returnObj;
	}
	
	
	/**
	 *  Validation method that checks the validity of essential data required by the 
	 *  attachment operations such as the QuIX ID, attachment name and, for add and replace, the file names.
	 *  @return boolean   			True=no problem encountered with properties, False=there is a mandatory property missing
	 */
	private boolean validateInputParams(String operation, String strQuixId, String strAttchName, 
		String strOrigFileName, String strDestFileName) throws Exception {
		
		boolean valid = true;
		
		// The checks do not stop at the first failure, so every missing property is printed before
		// false is returned.
		if ( strQuixId == null || strQuixId.trim().length() < 1 ) {
			valid = false;
			System.err.println("Error: attach.quix.id property is not set.");
		}
		
		if ( strAttchName == null || strAttchName.trim().length() < 1 ) {
			valid = false;
			System.err.println("Error: attach.name property is not set. Please provide a name to use for the attachment.");
		}
		// File names are required only for add and replace. Delete needs just the ID and the name.
		if ( operation.equalsIgnoreCase("addAttachment") || operation.equalsIgnoreCase("replaceAttachment") ) {
			
			// Unlike the ID and the name, this value is not trimmed, so a whitespace-only path
			// goes on to prop.validateFile.
			if ( strOrigFileName == null || (strOrigFileName.length() < 1)) {
				valid = false;
				System.err.println("Error: attach.origin.file.name property is not set. Please set the path to a file that you want to load as an attachment.");
			}
			else if ( prop.validateFile(strOrigFileName) != 0 ) {
				valid = false;
			}
			
			if ( strDestFileName == null || strDestFileName.length() < 1) {
				valid = false;
				System.err.println("Error: attach.destination.file.name property is not set. Please set the path to a file that you want to load as an attachment.");
			}
		}
		
		return valid;
	}
	
	/**
	 * This method prints the usage format to the screen for calling the QuixClient with maintainAttachment
	 * methods. 
	 */
	private void printUsage() {
		System.err.println(
			"\nInvalid usage for maintaining an attachment\n\n" +
			"Input Parameters:\n" +
			"\t-Doperation\t-- name of service operation\n" +
			"\t-Dattach.quix.id -- QuIX ID\n" +
			"\t-Dattach.name -- name of attachment\n" +
			"\t-Dattach.origin.file.name -- path & file name of your local attachment file\n" +
			"\t-Dattach.destination.file.name -- file name to be saved on the server\n\n" +
			"Output Parameter:\n" +
			"\tOMElement\n\n" +
			"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=]\n" + 
			"\t<-Doperation=> <-Dattach.quix.id=> <-Dattach.name=> <-Dattach.origin.name=> <-Dattach.destination.file.name=>\n" + 
			"\tcom.hp.quix.client.QuixClient\n\n" +
			"Example: addAttachment\n" +
			"\t-Doperation=addAttachment -Dattach.quix.id=1000343559\n" + 
			"\t-Dattach.name=\"attachment name\" -Dattach.origin.name=\"../sampledata/quixitem/attachment.xls\"\n" + 
			"\t-Dattach.destination.file.name=\"attachment.xls\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" + 
			"Example: replaceAttachment\n" + 
			"\t-Doperation=replaceAttachment -Dattach.quix.id=1000343559\n" + 
			"\t-Dattach.name=\"attachment name\" -Dattach.origin.name=\"../sampledata/quixitem/attachment.xls\"\n" + 
			"\t-Dattach.destination.file.name=\"attachment.xls\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" + 
			"Example: deleteAttachment\n" + 
			"\t-Doperation=deleteAttachment -Dattach.quix.id=1000343559\n" + 
			"\t-Dattach.name=\"attachment name\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n");
	}
	
    /**
     * This method is provided primarily during testing and can be used for standalone testing purposes.
     */
    public static void main(String[] args) throws Exception {
        
        String[] operationservice = new String[2];
        
        operationservice[0] = "QuixAttachmentService";
        operationservice[1] = "addAttachment";
        
        PropertiesUtility prop = new PropertiesUtility();
        
        AttchachmentMaintain attach_maintainment = new AttchachmentMaintain(prop);
        
        System.out.println(attach_maintainment.processServiceOperation(operationservice));
      
     }
}
