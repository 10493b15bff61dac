/*
 * Moves an existing item to a new state. The item ID, the target state and the path of a key=value
 * data file come from properties, and all three are checked before the file is read. Each file
 * line becomes a name/value pair. The ID, state and pair array are sent in that order through
 * QuixServiceClient with the keystore credentials, and the service reply is returned.
 */
package com.hp.quix.client;

import com.hp.quix.common.PairData;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.apache.axiom.om.OMElement;

public class QuixItemTransition {
	/**
	 * Property source shared by the constructor, processServiceOperation and validateInputParams.
	 */
	protected PropertiesUtility prop = null;

	public QuixItemTransition(PropertiesUtility property){
		prop = property;

		// A nonzero result prints usage and exits with status 1, so no instance exists with
		// failing default properties.
		if (prop.validateDefaultProperties() != 0) {
    	   printUsage();
    	   System.exit(1);
        }
	}
	public OMElement  processServiceOperation(String[] args) throws Exception {
	    
	    OMElement element = null;	  
	    String quixIdStr  = prop.getProperty("item.quix.id");
	    String toState    = prop.getProperty("item.to.state");
	    String inputFile  = prop.getProperty("item.transition.data");
	  
	    // Any missing property or failing file check exits here, before the data file is opened.
	    if (validateInputParams(quixIdStr, toState, inputFile) == false) {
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
	      
		  // Split at the first '=', so "a=b=c" gives key a and value b=c; a blank line or one
		  // without '=' makes substring throw.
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
	    
	    // Positional payload: index 0 is the ID string, index 1 is the target state (an empty
	    // string when it is null), index 2 is the field array.
	    List allArgs = new ArrayList();
	    allArgs.add(quixIdStr);
	    if (toState != null) {
	       allArgs.add(toState);
	    } else {
	    	allArgs.add("");
	    }
		allArgs.add(pairs);
		
	    QuixServiceClient client = new QuixServiceClient(
                                        prop.getProperty("server.name"),
                                        args[0], args[1]);
        client.setQuIXSecurity(prop.getProperty("keystore.file"),
                               prop.getProperty("keystore.passwd"),
                               prop.getProperty("key.username"),
                               prop.getProperty("key.userpasswd"));
         
        element = client.send(allArgs);
        
	    return element; 
	}
	
	/**
	 * Every check runs rather than stopping at the first failure, so one run reports all missing
	 * properties; the file check runs only when a path was given.
	 */
	private boolean validateInputParams(String quixIdStr, String toState, String inputFile) throws Exception {
   	   boolean paramStat = true;

	   if ((quixIdStr == null) || (quixIdStr.trim().length() < 1)) {
	    	paramStat = false;
	    	System.err.println("Error: item.quix.id property is not set. "+
	    	                   "Please set the value of the ID to configure.");
	   }
	   
	   if ((toState == null) || (toState.trim().length() < 1)) {
	    	paramStat = false;
	    	System.err.println("Error: item.to.state property is not set. "+
	    	                   "Please set the value to the desired state.");
	   }
	   	   
	    if ((inputFile == null) || (inputFile.trim().length() < 1)) {
	    	paramStat = false;
	    	System.err.println("Error: item.transition.data property is not set. "+
	    	                   "Please set the path to a file that contains transition data.");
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
			"Invalid usage for transitioning a Quix item\n\n" +
			"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=] \n" +
			"\t-Doperation=transitionQuixItem <-Ditem.quix.id=> <-Ditem.to.state=> <-Ditem.transition.data=> \n" +
			"\tcom.hp.quix.client.QuixClient\n\n" +
			"Example:\n" +
			"\t-Doperation=transitionQuixItem -Ditem.quix.id=1000343559 \n" +
			"\t-Ditem.to.state=WIP -Ditem.transition.data=\"../sampledata/quixitem/transitiondata.txt\" \n" +
			"\tcom.hp.quix.client.QuixClient\n\n"			
		);     	        

	}
	
	/**
	 * Fixes the service and operation names passed on as args[0] and args[1]; command-line
	 * arguments are not used.
	 */
	public static void main (String args[]) throws Exception  {
      String[] operName = new String[2];
	  operName[0] = "QuixItemService";
      operName[1] = "transitionQuixItem";
	  PropertiesUtility prop = new PropertiesUtility();
	  QuixItemTransition quix = new QuixItemTransition(prop);
	  OMElement rtrVal = quix.processServiceOperation(operName);
	  System.out.println(rtrVal);
	  
	}
}
