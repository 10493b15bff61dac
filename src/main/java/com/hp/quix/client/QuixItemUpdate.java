/*
 * Updates fields of an existing item. It reads the item ID and the path of a key=value field file
 * from properties, validates both, and turns each file line into a name/value pair. It then sends
 * the ID followed by the pair array through QuixServiceClient with the keystore credentials and
 * returns the service reply.
 */
package com.hp.quix.client;

import com.hp.quix.common.PairData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMElement;

public class QuixItemUpdate {

	/**
	 * Property source shared by the constructor, processServiceOperation and validateInputParams.
	 */
	protected PropertiesUtility prop = null;
	
	public QuixItemUpdate(PropertiesUtility property){
		prop = property;

		// A nonzero result prints usage and exits with status 1 before processServiceOperation can
		// run.
		if (prop.validateDefaultProperties() != 0) {
    	   printUsage();
    	   System.exit(1);
        }		
	}
	

	public OMElement processServiceOperation(String[] args) throws Exception {
	  
	   OMElement rtrVal = null;
	  
	   String quixIdStr  = prop.getProperty("item.quix.id");
	   String inputFile  = prop.getProperty("item.field.list");
	    
	   if (validateInputParams(quixIdStr, inputFile) == false) {
	      printUsage();
		  System.exit(1);
	   }

	   BufferedReader brd = null;

       // Read a key value pair text file
       File file = new File(inputFile);
       brd = new BufferedReader(new FileReader(file));
       String keyValue = null;
       List parmList = new ArrayList();
       
       while ((keyValue = brd.readLine()) != null) {
	      
	      // Split at the first '=', so values may contain '='; a blank line or one without '='
	      // makes substring throw.
	      String key = keyValue.substring(0, keyValue.indexOf("="));
	      String value = keyValue.substring(keyValue.indexOf("=") +1);
	      PairData keyValueBean = new PairData();
	      keyValueBean.setName(key);
	      keyValueBean.setValue(value);
	      parmList.add(keyValueBean);
       }
       brd.close();
       	    
       PairData[] pairs = new PairData[parmList.size()];
       parmList.toArray(pairs);
       
	   QuixServiceClient client = new QuixServiceClient(
                                       prop.getProperty("server.name"),
                                       args[0], args[1]);
       // Payload is [ID, field array], with no state slot between them.
       List allArgs = new ArrayList();
       allArgs.add(quixIdStr);
	   allArgs.add(pairs);
	   
       client.setQuIXSecurity(prop.getProperty("keystore.file"),
                              prop.getProperty("keystore.passwd"),
                              prop.getProperty("key.username"),
                              prop.getProperty("key.userpasswd"));
       
       rtrVal = client.send(allArgs);
       
       return rtrVal; 
	}
	
	/**
	 * Both checks always run, so a run missing both properties prints both messages; validateFile
	 * is consulted only for a non-blank path.
	 */
	private boolean validateInputParams(String quixIdStr, String inputFile) throws Exception {
   	   boolean paramStat = true;

	   if ((quixIdStr == null) || (quixIdStr.trim().length() < 1)) {
	    	paramStat = false;
	    	System.err.println("Error: item.quix.id property is not set. "+
	    	                   "Please set the value of the ID to configure.");
	   }
	   
	   if ((inputFile == null) || (inputFile.trim().length() < 1)) {
	    	paramStat = false;
	    	System.err.println("Error: item.field.list property is not set. "+
	    	                   "Please set the path to a file that contains a list fields.");
	   } else {
	    	int validFile = prop.validateFile(inputFile);
	    	if (validFile != 0) {
	    	   paramStat = false;
	    	}
	   }
	    return paramStat;

	}
	
	private static void printUsage() {
    	System.out.println(
			"\n" +
			"Invalid usage for updating a Quix item.\n\n" +
			"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=] \n" +
			"\t-Doperation=updateQuixItem <-Ditem.quix.id=> <-Ditem.field.list=>  \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			"Example:\n" +
			"\t-Doperation=updateQuixItem -Ditem.quix.id=1000343559 \n" +
			"\t-Ditem.field.list=\"../sampledata/quixitem/transitiondata.txt\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n"
		);     	        

	}
	
	/**
	 * Supplies the fixed service and operation names as args[0] and args[1]; command-line
	 * arguments are ignored.
	 */
	public static void main (String args[]) throws Exception  {	
      String[] operName = new String[2];
	  operName[0] = "QuixItemService";
      operName[1] = "updateQuixItem";
	  PropertiesUtility prop = new PropertiesUtility();
	  QuixItemUpdate quix = new QuixItemUpdate(prop);
	  OMElement rtrVal = quix.processServiceOperation(operName);
	  System.out.println(rtrVal);	  

	}
	
}
