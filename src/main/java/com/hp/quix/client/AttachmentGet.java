package com.hp.quix.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.axiom.om.OMElement;

/**
 *  This class handles processing for an attachment get service operation.
 */

public class AttachmentGet {

	protected PropertiesUtility		prop = null;

	/**
	 *  The constructor - sets the PropertiesUtility object.
	 *  If the validation returns any errors, it prints the usage message and exit.  
	 */
	public AttachmentGet(PropertiesUtility pProp) {
		prop = pProp;
		
		// Construction can end the JVM: invalid default properties print usage and exit with
		// status 1.
		if ( prop.validateDefaultProperties() != 0 ) {
			printUsage();
			System.exit(1);
		}
	}
	
	/**
	 *  The processing method for getting a defined attachment from the QuIX Server.
	 *  It creates an instance of a QuixServiceClient and passes the defined inputs needed for 
	 *  performing the operation defined in the requested service operation.
	 *  @return OMElement - result of the defined service operation 
	 */
	public OMElement processServiceOperation(String[] operationservice) throws Exception {

		OMElement 		returnobj = null;
		
		String quixid = prop.getProperty("item.quix.id");
		String filename =  prop.getProperty("attach.id.list");
		
		// Exactly one of item.quix.id and attach.id.list must be set. Any failure prints usage and
		// exits the process.
		if ( !validateInputParams(quixid, filename) ) {
			printUsage();
			System.exit(1);
		}
		
		QuixServiceClient qclient = 
			new QuixServiceClient(prop.getProperty("server.name"), operationservice[0], operationservice[1]);
		ArrayList inputs = new ArrayList();
		
		// The single ID takes precedence. The server gets one input either way: a String for an
		// ID, or a String[] for a list.
		if ( quixid != null ) {
			inputs.add(quixid);
		}
		else {
			String[] id_list = null;
			
			if ( filename != null ) {
				// If the file cannot be read, getFromFile returns null and that null becomes the
				// input.
				id_list = getFromFile(filename);
				inputs.add(id_list);
			}
		}
		
		// Security is set on the client after it is built and before send.
		qclient.setQuIXSecurity(
			prop.getProperty("keystore.file"), prop.getProperty("keystore.passwd"), 
			prop.getProperty("key.username"), prop.getProperty("key.userpasswd"));
		returnobj = qclient.send(inputs);
			
		return returnobj;
	}
	
	 /**
	 * This method reads the non-blank lines of a file.
	 * 
	 * @param filename - fully qualified file name from which to read
	 * @return String[] array of string, or null if the file cannot be read
	 */
	private String[] getFromFile(String filename)	{
		
		BufferedReader in = null;
		String[] itemlist = null;
		
		try		{	
			Vector worklist = new Vector();
			String thisLine = null;
			File   qxidfile = new File(filename);

			in = new BufferedReader(new FileReader(qxidfile));

			while ((thisLine = in.readLine()) != null)
			{           
				// Only lines whose trimmed length is 2 or more are kept, so blank and
				// one-character lines are dropped. The kept line is stored untrimmed, so "  12 "
				// keeps its spaces.
				if ( thisLine.trim().length() > 1 )
				{
					worklist.addElement(thisLine);
				}
			}
			in.close();
			
			// The array is sized to the kept count. A file holding only blank lines gives a
			// zero-length array, not null.
			itemlist = new String[worklist.size()];
			worklist.toArray(itemlist);
		}
		
		catch (Exception e) {
			// Any failure, including a missing file, gives null rather than an exception.
			return null;
		}
		
		return itemlist;
	}
	
	  /**
		 * This method checks that the QuIX ID is set.  
		 * 
		 * @param quixid QuIX ID
		 * @return boolean TRUE=the ID is set and FALSE=the ID is missing or blank
		 */
	private boolean validateID(String quixid) throws Exception {
		
		boolean valid = true;
		
		// A value made only of whitespace counts as missing.
		if (  quixid == null || quixid.trim().length() < 1 )
		{
			valid = false;
			System.err.println("Error: item.quix.id property is not set.");
		}

		return valid;
	}
	
	/**
	 * The checks run in order: exists, readable, non-zero length. Only the first failure is
	 * reported.
	 */
	public boolean validateFile(String filename) {
		boolean valid = true;
		File propfile = new File(filename);

		if ( !propfile.exists() ) {
			valid = false;
			System.err.println("Error: File " + propfile.getAbsolutePath() + 
					" does not exist.");
		}
		else if ( !propfile.canRead() ) {
			valid = false;
			System.err.println("Error: Cannot read file defined at " + 
					propfile.getAbsolutePath());
		}
		else if ( propfile.length() < 1 ) {
			valid = false;
			System.err.println("Error: File " + propfile.getAbsolutePath() +
					" is 0 bytes in size.");
		}
		return valid;
	}
	
	/**
	 *  Validation method that checks the validity of essential data required by the getAttachment
	 *  such as quixid and id.list,
	 *  @return boolean   			TRUE = no problem encountered with properties, 
	 *  							FALSE = there is a mandatory property missing from the command line
	 */
	private boolean validateInputParams(String quixid, String filename) throws Exception {
		
		boolean valid = true;
		
		// Setting both properties is rejected before either value is checked.
		if ( quixid != null &&  filename != null) {
			valid = false;
			System.err.println("Error: You cannot set both note.quix.id and note.id.list property. \n" +
			"Please use one or the other.");
		}
		else {
			if ( quixid != null ) {
				if ( !validateID(quixid) ) {
					valid = false;
				}
			}
			else if ( filename != null ) {
				if ( !validateFile(filename) ) {
					valid = false;
				}
			}
			else {
				valid = false;
				System.err.println("Error: Please set either item.quix.id or item.id.list property.");
			}
		}
		
		return valid;
	}
	
	/**
	 * This method prints the usage format to the screen for calling the QuixClient with getAttachment
	 * and its requisite parameters. 
	 */
	private void printUsage() {
		System.err.println(
			"Invalid usage for getting an attachment\n\n" + 
			"Input Parameters:\n" + 
			"\t-Doperation\t-- name of service operation\n" + 
			"\t-Dattach.id.list -- path & file name that contains list of QuIX IDs\n\n" +
			"Output Parameter:\n" +
			"\tOMElement\n\n" +
			"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=]\n" + 
			"\t-Doperation=getAttachment <-Dattach.id.list=> \n" + 
			"\tcom.hp.quix.client.QuixClient\n\n" +
			"Example:\n" +
			"\t-Doperation=getAttachment -Dattach.id.list=\"../sampledata/quixitem/qxid.lst\" \n" + 
			"\tcom.hp.quix.client.QuixClient\n\n");
	}
	
    /**
     * This method is provided primarily during testing and can be used for standalone testing purposes.
     */
    public static void main(String[] args) throws Exception {
        
        String[] operationservice = new String[2];
        
        operationservice[0] = "QuixAttachmentService";
        operationservice[1] = "getAttachment";
        
        PropertiesUtility prop = new PropertiesUtility();
        
        AttachmentGet attach_get = new AttachmentGet(prop);
        
        System.out.println(attach_get.processServiceOperation(operationservice));
      
     }
}
