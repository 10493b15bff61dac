/*
 * Sends a getQuixItemNotReplicated request, optionally restricted to field names read from a file.
 * The constructor checks the connection and keystore properties and exits on failure.
 * processServiceOperation then reads item.field.list, validates and loads that file if it is set,
 * and sends the resulting element list through a QuixServiceClient configured with the keystore
 * credentials.
 */
package com.hp.quix.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.axiom.om.OMElement;

public class QuixItemNotReplicated 
{
	protected PropertiesUtility prop = null;
    
    public QuixItemNotReplicated(PropertiesUtility pu)
    {
    	prop = pu;
    	// Exits with status 1 after printing usage when validateDefaultProperties reports a
    	// problem.
    	int rc = prop.validateDefaultProperties();
        if(rc != 0)
        { 
            printUsage();
            System.exit(1);
        }          
    }
    
	/**
	 * Only item.field.list is checked: when set, it must be a readable file. When it is unset, an
	 * empty element list is sent.
	 */
	public OMElement processServiceOperation(String[] argv) throws Exception
	{
		String fieldlist = null;
		
		fieldlist = prop.getProperty("item.field.list");

		ArrayList<Object> elements = new ArrayList<Object>();
		
        if(fieldlist != null)
        {
        	// Echoes the field-list path to standard output before it is checked.
        	System.out.println(fieldlist);
        	String[] fieldarr = null;

        	// A missing or unreadable file ends the process with status 1; an empty file passes
        	// and gives an empty field array.
        	if(prop.validateFile(fieldlist) != 0)
        	{
        		printUsage();
        		System.exit(1);
        	}
        	fieldarr = QuixItemNotReplicated.getFromFile(fieldlist);
            elements.add(fieldarr);
        }
		
		QuixServiceClient qc = new QuixServiceClient(prop.getProperty("server.name"), argv[0], argv[1]);
		qc.setQuIXSecurity(prop.getProperty("keystore.file"), 
				prop.getProperty("keystore.passwd"), 
				prop.getProperty("key.username"), 
				prop.getProperty("key.userpasswd"));

		OMElement rc = qc.send(elements);
		
		return rc;
	} 

	/**
	 * Keeps lines whose trimmed length exceeds 1, as read and in order, and returns null on any
	 * read failure.
	 */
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
	
	private static void printUsage()
	{
		String usage = "\nInvalid usage for getting Quix item(s)\n\n" + 
		"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=] \n" +
		"\t-Doperation=getQuixItemNotReplicated <-Ditem.field.list=> \n" +
		"\tcom.hp.quix.client.QuixClient\n\n" +
		"Example:\n" +
		"\t-Doperation=getQuixItemNotReplicated\n" +
		"\t-Ditem.field.list=\"../sampledata/quixitem/fieldname.lst\" \n" +
		"\tcom.hp.quix.client.QuixClient\n\n";
		System.out.println(usage);
		return;
	}
	
	public static void main(java.lang.String[] args) throws Exception
	{
		String[] qxopt = new String[2];
		
		qxopt[0] = "QuixItemService";
		// argv[0] and argv[1] carry the service and operation names to the QuixServiceClient
		// constructor.
		qxopt[1] = "getQuixItemNotReplicated";
		
		PropertiesUtility pu = new PropertiesUtility();
		QuixItemNotReplicated qinr = new QuixItemNotReplicated(pu);
		OMElement res = qinr.processServiceOperation(qxopt);
		System.out.println(res);
	}
}
