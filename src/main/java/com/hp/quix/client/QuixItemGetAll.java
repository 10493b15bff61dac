/*
 * Sends a getQuixItem request for every id listed in a file, with either field names from a second
 * file or the single value "ALL". The constructor checks the connection and keystore properties
 * and exits on failure. processServiceOperation validates the two path properties and reads the id
 * file. It builds an element list of the id array followed by the field array or "ALL", and sends
 * it through a QuixServiceClient configured with the keystore credentials.
 */
package com.hp.quix.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.axiom.om.OMElement;

public class QuixItemGetAll 
{
	protected PropertiesUtility prop = null;
    
    /**
     * Exits with status 1 after printing usage if any default property is missing or the keystore
     * file cannot be read.
     */
    public QuixItemGetAll(PropertiesUtility pu)
    {
    	prop = pu;
    	int rc = prop.validateDefaultProperties();
        if(rc != 0)
        { 
            printUsage();
            System.exit(1);
        }          
    }
    
	public OMElement processServiceOperation(String[] argv) throws Exception
	{
		String quixidlist = null;
		
		String fieldlist = null;
		
		quixidlist = prop.getProperty("item.id.list");

		fieldlist = prop.getProperty("item.field.list");
		
        boolean valid = validateInputParams(quixidlist, fieldlist);
        
     	if (!valid)
        {
        	printUsage();
        	System.exit(1);
        }		
		String[] qxidarr = null;

        // Blank and one-character lines are skipped, so the array can be shorter than the file's
        // line count.
        qxidarr = QuixItemGetAll.getFromFile(quixidlist);
        
		QuixServiceClient qc = new QuixServiceClient(prop.getProperty("server.name"), argv[0], argv[1]);
		ArrayList<Object> elements = new ArrayList<Object>();
		elements.add(qxidarr);
        
        // The same blank test as in validateInputParams picks between a field file and the "ALL"
        // default, so an empty or whitespace-only item.field.list means all fields.
        if(fieldlist != null && fieldlist.trim().length() != 0)
		{
			String[] fieldarr = null;		
			fieldarr = QuixItemGetAll.getFromFile(fieldlist);
			elements.add(fieldarr);
		}
        else
        {
        	elements.add("ALL");
        }
        
		qc.setQuIXSecurity(prop.getProperty("keystore.file"), 
				prop.getProperty("keystore.passwd"), 
				prop.getProperty("key.username"), 
				prop.getProperty("key.userpasswd"));

		OMElement rc = qc.send(elements);
		
		return rc;
	} 

	public static String[] getFromFile(String filename)
	{
		try
		{
			Vector v = new Vector();
			File f = new File(filename);
			BufferedReader fr = new BufferedReader(new FileReader(f));
			String line = null;
			
			while((line = fr.readLine()) != null)
			{
				if(line.trim().length() > 1)
				{
					v.addElement(line);
				}
			}
			fr.close();
			
			String[] rc = new String[v.size()];
			v.toArray(rc);
			return rc;			
		}
		catch(Exception e)
		{
			return null;
		}
	} 
	
	/**
	 * item.id.list is required and must name a readable file; item.field.list is optional. Both
	 * files are checked with PropertiesUtility.validateFile, so an existing empty file is
	 * accepted, and both checks run so every error is printed.
	 */
	private boolean validateInputParams(String quixidlist, String fieldlist) throws Exception
	{
		boolean rc = true;
		
		if(quixidlist == null || quixidlist.trim().length() < 1)
		{
			rc=false;
			System.err.println("Error: item.id.list property is not set. Please set the path to a file that contains a list of IDs.");
		}
		else
		{
        	if(prop.validateFile(quixidlist) != 0)
        	{
        		rc = false;
        	}
		}
		
		// A field list, when given, must be a readable file too.
		if(fieldlist != null && fieldlist.trim().length() != 0 && prop.validateFile(fieldlist) != 0)
		{
			rc = false;
		}
		
		return rc;
	}

	private static void printUsage()
	{
		String usage = "\nInvalid usage for getting \"ALL\" fields for Quix item(s)\n\n" + 
		"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=] \n" +
		"\t-Doperation=getQuixItem <-Ditem.id.list=> [-Ditem.field.list=] \n" +
		"\tcom.hp.quix.client.QuixClient\n\n" +
		"Example1: [-Ditem.field.list=] is blank, then an \"ALL\" field value is used as default.) \n" +
		"\t-Doperation=getQuixItem -Ditem.id.list=\"../sampledata/quixitem/qxid.lst\" \n" +
		"\t-Ditem.field.list=\"\" \n" +
		"\tcom.hp.quix.client.QuixClient\n\n" +
		"Example2: [-Ditem.field.list] is missing, then a \"ALL\" field value is used as default.) \n" +
		"\t-Doperation=getQuixItem -Ditem.id.list=\"../sampledata/quixitem/qxid.lst\" \n" +
		"\tcom.hp.quix.client.QuixClient\n\n";
		System.out.println(usage);
		return;
	}	
	
	public static void main(java.lang.String[] args) throws Exception
	{
		String[] qxopt = new String[2];
		
		qxopt[0] = "QuixItemService";
		// The operation name is getQuixItem, the same one QuixItemGet sends; only the element
		// contents differ.
		qxopt[1] = "getQuixItem";
		
		PropertiesUtility pu = new PropertiesUtility();
		QuixItemGetAll qig = new QuixItemGetAll(pu);
		OMElement res = qig.processServiceOperation(qxopt);
		System.out.println(res);
	}
}
