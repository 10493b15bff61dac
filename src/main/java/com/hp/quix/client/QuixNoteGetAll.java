/*
 * Fetches notes for a set of IDs, with optional filters. It reads up to three line-per-entry
 * files: note IDs (required), note names and field names (both optional). Their contents go to
 * QuixServiceClient as a fixed three-slot list, with the keystore credentials set, and the service
 * reply is returned. The constructor checks the default properties and exits on failure before
 * processServiceOperation runs.
 */
package com.hp.quix.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.apache.axiom.om.OMElement;

public class QuixNoteGetAll {
    /**
     * Property source shared by the constructor, processServiceOperation and validateInputParams.
     */
    protected PropertiesUtility prop = null;
	
    public QuixNoteGetAll(PropertiesUtility property){
		prop = property;

		if (prop.validateDefaultProperties() != 0) {
    	   printUsage();
    	   System.exit(1);
        }		
	}
	
	
	public  OMElement processServiceOperation(String[] args) throws Exception {
 
	  OMElement rtrVal = null;
	  
	  // note.id.list is required; note.note.list and note.field.list are optional paths to filter
	  // lists.
	  String noteIdsFileName = prop.getProperty("note.id.list");
	  String fileName = prop.getProperty("note.note.list");
	  String fieldNames = prop.getProperty("note.field.list");

	  if (validateInputParams(noteIdsFileName, fileName, fieldNames) == false) {
	  	 printUsage();
	  	 System.exit(1);
	  }
	  
	  // Read the input lists, one entry per line
      String[] noteIdVal = getFromFile(noteIdsFileName);
	  String[] noteNameVal = null;
	  String[] fieldVal = null;

	  // A blank or unset property leaves the array null, so its slot is filled with an empty
	  // string below.
	  if ((fileName != null) && 
	      (fileName.trim().length() != 0) ) {
          noteNameVal = getFromFile(fileName);
	  }
	  
	  if ((fieldNames != null) && 
	      (fieldNames.trim().length() != 0) ) {			             
  		  fieldVal = getFromFile(fieldNames);
	  }
	  
	  QuixServiceClient client = new QuixServiceClient(
                                     prop.getProperty("server.name"),
                                     args[0], args[1]); 
	  List allArgs = new ArrayList();

	  // Slot 0 always holds the ID array, slot 1 the note names, slot 2 the field names.
	  allArgs.add(noteIdVal);
	  
      // An unset property, a blank property or a file with zero lines all give an empty string, so
      // slots 1 and 2 stay in place for the service.
      if ((noteNameVal != null) &&
      	  (noteNameVal.length >= 1)) {
         allArgs.add(noteNameVal);
      } else {
      	 allArgs.add("");
      }

      if ((fieldVal != null) &&
      	  (fieldVal.length >= 1)) {
         allArgs.add(fieldVal);
      } else {
      	 allArgs.add("");
      }
	  
      client.setQuIXSecurity(prop.getProperty("keystore.file"),
                             prop.getProperty("keystore.passwd"),
                             prop.getProperty("key.username"),
                             prop.getProperty("key.userpasswd"));
                             
      rtrVal = client.send(allArgs);

      return rtrVal; 
	 
	}
	
	/**
	 * Returns every line verbatim, blank lines included and untrimmed; any exception while reading
	 * returns null, because the array is only built after the whole file is read.
	 */
	private String [] getFromFile(String fileName) {
	  String [] fileVal = null;
	  
	  try {
	  	  Vector list = new Vector();
          File file = new File(fileName);
          BufferedReader brd = new BufferedReader(new FileReader(file));
		  String keyValue = null;	    
		  while((keyValue=brd.readLine()) != null) {
		  	 list.addElement(keyValue);
	      }
		  brd.close();
		  fileVal = new String[list.size()];
	      list.toArray(fileVal);
	  } catch (Exception e) {}
	  
	  return fileVal;
	}
	
	private boolean validateInputParams(String noteIdsFileName, 
	                                   String fileName,
	                                   String fieldNames) throws Exception {
	  boolean validVal = true;
	  // One result variable is reused across all three file checks, and any nonzero value clears
	  // validVal.
	  int validFile = 0;
	  
	  if ((noteIdsFileName == null) ||
	      (noteIdsFileName.trim().length() < 1)) {
	  	   validVal = false;
	  	   System.err.println("Error: note.id.list property is not set. "+
	                          "Please set the path to a file that contains a list of IDs.");
	  } else {
	  	 validFile = prop.validateFile(noteIdsFileName);
	  	 if (validFile != 0) {
	  	 	validVal = false;
	  	 }
	  }
	  
	   // The optional files are checked whenever the property is non-null, even when blank,
	   // whereas processServiceOperation skips reading a blank path.
	   if (fileName != null) {
	   	  validFile = prop.validateFile(fileName);
	  	  if (validFile != 0) {
	  	 	validVal = false;
	  	  }
	   }
	   
	   if (fieldNames != null) {
	   	  validFile = prop.validateFile(fieldNames);
	  	  if (validFile != 0) {
	  	 	validVal = false;
	  	  }
	   }
	   
	   return validVal;
	}
	
	private void printUsage() {
    	System.out.println(
			"\n" +
			"Invalid usage for getting ALL Quix Notes\n\n" +
			"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=] \n" +
			"\t-Doperation=getAllQuixNotes <-Dnote.id.list=> [-Dnote.note.list=] [-Dnote.field.list=] \n" +
			"\nExample1:\n" +
			"\t-Doperation=getAllQuixNotes -Dnote.id.list=\"../sampledata/quixnote/dump_qn_ids.lst\"  \n" +
				        "\t-Dnote.note.list=\"../sampledata/quixnote/dump_qn_notename.lst\"  \n" +
				        "\t-Dnote.field.list=\"../sampledata/quixnote/dump_qn_fieldname.lst\"  \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			"Example2: (If input Field Name list is empty, then return only Quix Note name element)\n" +
			"\t-Doperation=getAllQuixNotes -Dnote.id.list=\"../sampledata/quixnote/dump_qn_ids.lst\"  \n" +
				        "\t-Dnote.note.list=\"../sampledata/quixnote/dump_qn_notename.lst\"  \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			"Example3: (If input Note Name list is empty, then return all existing Quix Note names with corresponding input Field Name list)\n" +
			"\t-Doperation=getAllQuixNotes -Dnote.id.list=\"../sampledata/quixnote/dump_qn_ids.lst\"  \n" +
				        "\t-Dnote.field.list=\"../sampledata/quixnote/dump_qn_fieldname.lst\"  \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			"Example4: (If input Note Name list and Field Name list are empty, then return all existing Quix Note names)\n" +
			"\t-Doperation=getAllQuixNotes -Dnote.id.list=\"../sampledata/quixnote/dump_qn_ids.lst\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n"					
		);     	        

	}

	/**
	 * The service and operation names are fixed here and passed as args[0] and args[1]; the
	 * command-line arguments are not used.
	 */
	public static void main (String args[]) throws Exception  {	
	  
      String[] operName = new String[2];
	  
      operName[0] = "QuixNoteService";
      operName[1] = "getAllQuixNotes";

	  PropertiesUtility prop = new PropertiesUtility();
	  QuixNoteGetAll quix = new QuixNoteGetAll(prop);
	  OMElement rtrVal = quix.processServiceOperation(operName);
	  System.out.println(rtrVal);	  

	  
	}
	
}
