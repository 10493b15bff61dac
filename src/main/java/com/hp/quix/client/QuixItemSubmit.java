/*
 * Submits a new item: it reads a key=value field file named by item.field.list and splits its
 * lines into document fields, project names and an optional note. It also turns the
 * comma-separated item.attach.names into attachment elements. Everything goes to QuixServiceClient
 * as one ordered list, after the keystore credentials are set, and the service reply is returned.
 * The constructor checks the default properties first. processServiceOperation expects the service
 * name in args[0] and the operation name in args[1], as main supplies.
 */
package com.hp.quix.client;

import com.hp.quix.common.PairData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.apache.axiom.om.OMElement;

public class QuixItemSubmit {

	/**
	 * Property source for every value read here; set once by the constructor and read by
	 * processServiceOperation and validateInputParams.
	 */
	protected PropertiesUtility prop = null;

	public QuixItemSubmit(PropertiesUtility property){
		prop = property;

		// A nonzero result prints usage and ends the JVM with status 1, so a constructed instance
		// always has default properties that passed validation.
		if (prop.validateDefaultProperties() != 0) {
    	   printUsage();
    	   System.exit(1);
        }				
	}

	public OMElement processServiceOperation(String[] args) throws Exception {

	  OMElement rtrVal = null;
	  String fileName = prop.getProperty("item.field.list");
	  String attachlist = prop.getProperty("item.attach.names");
	  
	  // item.field.list is required and checked here; item.attach.names is optional and is only
	  // tokenized below.
	  if (validateInputParams(fileName) == false) {
	     printUsage();
	     System.exit(1);
	  }
	  
	  String tmpFileName = null;
	  // Null when item.attach.names is unset or blank, which skips the whole attachment step
	  // further down.
	  String[] attachFileNames = getTokenArray(attachlist);
	  
      // Read a key value pair text file
      List parmList = new ArrayList();
      // Ordered payload for send: any PROJECTFULLNAME values first, then the document field array,
      // then the optional one-element note array, then the optional attachment array.
      List parmList4Notes = new ArrayList();

      // Form the document parameters
      File file = new File(fileName);
      BufferedReader brd = new BufferedReader(new FileReader(file));
      String keyValue = null;
      StringBuffer sb = new StringBuffer();
      // Becomes 1 at the first note body line and never goes back, so every later line, with or
      // without '=', is appended verbatim to the body. Example: Title=A, QUIXNOTENAME=N1,
      // QUIXNOTEBODY=hi, x=y gives field Title=A and note N1 with body "hi" and "x=y" on two
      // lines.
      int noteIndicatorGiven = 0;
      String noteName = null;
  
      while ((keyValue = brd.readLine()) != null) {
         if (noteIndicatorGiven == 0) {
            // Split at the first '=', so a value may itself contain '='; a line with no '=' makes
            // indexOf return -1 and substring throw.
            String key = keyValue.substring(0, keyValue.indexOf("="));
		    String value = keyValue.substring(keyValue.indexOf("=") +1);
		    // This contains-check is case-sensitive, so only keys with upper-case QUIXNOTE reach
		    // the note branch; QUIXNOTENAME is then compared ignoring case.
		    int idx = key.indexOf("QUIXNOTE");
		
		    // Note Name and Note(s) are not mandatory.		
		    // If it is present, then note related operations needs to be done.
		    // If not, then only document need to be created.
			if (idx > -1) { // in case, note indicator present
			   if (key.equalsIgnoreCase("QUIXNOTENAME")) {
			      // Set Note Name.
			      noteName = value;
			   } else {
			      noteIndicatorGiven = 1;
			      // Set the Note Body.
			      sb.append(value + System.getProperty("line.separator"));
			   }
			} else {
			   if (key.equalsIgnoreCase("PROJECTFULLNAME")) {
				  // Each PROJECTFULLNAME value goes in as a plain String ahead of the document
				  // array instead of becoming a field.
				  parmList4Notes.add(value);
			   } else {
			      PairData keyValueBean = new PairData();
		   	      keyValueBean.setName(key);
		          keyValueBean.setValue(value);
		          parmList.add(keyValueBean);
		       }
		    }
		 } else {
		    // Up date the note body as it comes.
		    sb.append(keyValue + System.getProperty("line.separator"));
		 }
    	}
      brd.close();
	  PairData[] docArr = new PairData[parmList.size()];
	  parmList.toArray(docArr);
      parmList4Notes.add(docArr);
	  
	  // A note is sent only when a body line was seen; a QUIXNOTENAME on its own is dropped, and a
	  // body without a name gets a null name.
	  if (noteIndicatorGiven == 1) {
	  	 PairData[] noteArr = new PairData[1];
		 PairData noteBean = new PairData();
		 noteBean.setName(noteName);
		 noteBean.setValue(sb.toString());
		 noteArr[0] = noteBean;
		 parmList4Notes.add(noteArr);
	  }
	  QuixServiceClient client = new QuixServiceClient(
                                     prop.getProperty("server.name"),
                                     args[0], args[1]);
	//start for attachmnet

    if ((attachFileNames != null) && 
	    (attachFileNames.length > 0)) {
      
      OMElement[] attachElements = new OMElement[attachFileNames.length];

      for (int i=0; i < attachFileNames.length; i++) {
         tmpFileName = attachFileNames[i];
         OMElement attachmentOM = null;
         // The display name is the text after the last '/', e.g.
         // ../sampledata/quixitem/attachment.xls gives attachment.xls; with no '/', lastIndexOf is
         // -1 and the whole path is used.
         attachmentOM = client.createAttachment(tmpFileName, 
                                                tmpFileName, 
                                                tmpFileName.substring( 
                                                        tmpFileName.lastIndexOf("/")+1));
         attachElements[i] = attachmentOM;
      }

      parmList4Notes.add(attachElements);

    }
	
	//End for attachmnet
	client.setQuIXSecurity(prop.getProperty("keystore.file"),
                           prop.getProperty("keystore.passwd"),
                           prop.getProperty("key.username"),
                           prop.getProperty("key.userpasswd"));
          
     rtrVal = client.send(parmList4Notes);
     
	 return rtrVal;
   }	
   
    private boolean validateInputParams(String fileName) throws Exception {
    	boolean paramStat = true;
    	
    	// A blank or whitespace-only path fails with its own message; otherwise any nonzero result
    	// from validateFile fails.
    	if ((fileName == null) || (fileName.trim().length() < 1 )) {
    		paramStat = false;
    		System.err.println("Error: item.field.list property is not set. "+
    		                   "Please set the path to a file that contains a list of IDs.");
    	} else {
    	    int validFile = prop.validateFile(fileName);
    		if (validFile != 0) {
    	       paramStat = false;
    		}
    	}
    	
    	return paramStat;
    }
    
    /**
     * Splits on commas and trims each piece, e.g. "a.xls, b.xls" gives [a.xls, b.xls];
     * StringTokenizer skips back-to-back commas, and null or blank input returns null instead of
     * an empty array.
     */
    private String[] getTokenArray(String attachNames) throws Exception {
    	
    	String[] attachNameArr = null;
    	
		if ((attachNames != null) && 
		    (attachNames.trim().length() >= 1)) {
		    
		   String sep = ",";
		   
		   StringTokenizer sTok = new StringTokenizer(attachNames, sep);
		   // countTokens sizes the array exactly, so the loop fills every slot.
		   attachNameArr = new String[sTok.countTokens()];
		   int j = 0;
		   
		   while (sTok.hasMoreTokens()) {
		   	  attachNameArr[j] = sTok.nextToken().trim();
		   	  j = j + 1;
		   }
		}
		
		return attachNameArr;
    }

	private static void printUsage() {
    	System.out.println(
			"\n" +
			"Invalid usage for submitting a Quix Item\n\n" +
			"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=] \n" +
			" \t-Doperation=submitQuixItem <-Ditem.field.list=> [-Ditem.attach.names=] \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			
			"Example1: [-Ditem.attach.names=] is missing \n" + 
			"\t-Doperation=submitQuixItem -Ditem.field.list=\"../sampledata/quixitem/submitdata.txt\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			
			"Example2: [-Ditem.attach.names=] contains an empty string \n" +
			"\t-Doperation=submitQuixItem -Ditem.field.list=\"../sampledata/quixitem/submitdata.txt\" \n" +
			"\t-Ditem.attach.names=\"\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			
			"Example3: [-Ditem.attach.names=] contains only an attachment file name \n" +
			"\t-Doperation=submitQuixItem -Ditem.field.list=\"../sampledata/quixitem/submitdata.txt\"  \n" +
			"\t-Ditem.attach.names=\"../sampledata/quixitem/attachment.xls\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			
			"Example4:  [-Ditem.attach.names=] contains a string of more than one attachment file names  \n" + 
			"\t-Doperation=submitQuixItem -Ditem.field.list=\"../sampledata/quixitem/submitdata.txt\"  \n" +
			"\t-Ditem.attach.names=\"../sampledata/quixitem/attachment.xls, " +
				                     "../sampledata/quixitem/attachment2.xls\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n"			
		);     	        

	}
	
	/**
	 * The service and operation names are fixed here and passed as args[0] and args[1];
	 * command-line arguments are ignored and all other input comes from properties.
	 */
	public static void main (String args[]) throws Exception  {
	  String[] operName = new String[2];
	  
      operName[0] = "QuixItemService";
      operName[1] = "submitQuixItem";
      
	  PropertiesUtility prop = new PropertiesUtility();
	  QuixItemSubmit quix = new QuixItemSubmit(prop);
	  OMElement rtrVal = quix.processServiceOperation(operName);
	  System.out.println(rtrVal);	 	
	}
	
}
