/*
 * Sends a dumpQuixItem request built from properties. The constructor first checks the connection
 * and keystore settings through PropertiesUtility.validateDefaultProperties and exits on failure,
 * so processServiceOperation can rely on them being present. processServiceOperation then reads
 * item.quix.id or item.id.list and the optional item.field.names and validates them. It builds an
 * element list of one id string or an array of ids, followed by a field-name string, and passes it
 * to QuixServiceClient.send after setting the keystore credentials. main supplies the service and
 * operation names and prints the returned element.
 */
package com.hp.quix.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.axiom.om.OMElement;

public class QuixItemDump 
{
	protected PropertiesUtility prop = null;
    
    /**
     * Exits with status 1 after printing usage when any required connection or keystore property
     * is missing or the keystore file cannot be read.
     */
    public QuixItemDump(PropertiesUtility pu)
    {
    	prop = pu;
    	int rc = prop.validateDefaultProperties();
        if(rc != 0)
        { 
            printUsage();
            System.exit(1);
        }          
    }
    
	/**
	 * argv[0] and argv[1] go straight to the QuixServiceClient constructor; main passes the
	 * service name and operation name, so callers must supply at least two entries.
	 */
	public OMElement processServiceOperation(String[] argv) throws Exception
	{
		String quixid = null;
		
		String quixidlist = null;
		
		String fieldnames = null;
		
		quixid = prop.getProperty("item.quix.id");


		quixidlist = prop.getProperty("item.id.list");

		fieldnames = prop.getProperty("item.field.names");
		
       // Fails when both id properties are set or neither is, when the id is blank, or when the id
       // list file is missing, unreadable or empty.
       boolean valid = validateInputParams(quixid, quixidlist);
        
     	if (!valid)
        {
        	printUsage();
        	System.exit(1);
        }		

		ArrayList<Object> elements = new ArrayList<Object>();
		
		QuixServiceClient qc = new QuixServiceClient(prop.getProperty("server.name"), argv[0], argv[1]);
		
        // The id entry goes first and the field names second; only one id form is added because
        // validation rejects setting both.
        if(quixid != null)
        {
        	elements.add(quixid);
        }
        else if(quixidlist != null)
        {
        	String[] qxidarr = null;

            qxidarr = QuixItemDump.getFromFile(quixidlist);
            elements.add(qxidarr);
        }
        
        // A blank or whitespace-only item.field.names falls back to requesting fields, notes,
        // attachments and history.
        if(fieldnames != null && fieldnames.trim().length() >= 1)
        {
            elements.add(fieldnames);
        }
        else
        {
            elements.add("FIELD,NOTE,ATTACHMENT,HISTORY");
        }
        qc.setQuIXSecurity(prop.getProperty("keystore.file"), 
                prop.getProperty("keystore.passwd"), 
                prop.getProperty("key.username"), 
                prop.getProperty("key.userpasswd"));
		
		OMElement rc = qc.send(elements);
		
		return rc;
	}

	private boolean validateID(String id) throws Exception
	{
		boolean rc = true;
		
		if(id == null || id.trim().length() < 1)
		{
			rc = false;
			System.err.println("Error: note.quix.id property is not set.");
		}
			
		return rc;
	}
    /**
     * Unlike PropertiesUtility.validateFile, this returns a boolean and also rejects a zero-byte
     * file.
     */
    public boolean validateFile(String filename)
    {
        boolean rc = true;
        
        File f = new File(filename);
        if(!f.exists())
        {
            rc = false;
            System.err.println("Error: File "+f.getAbsolutePath()+" does not exist.");
        }
        else if(!f.canRead())
        {
            rc = false;
            System.err.println("Error: Cannot read file defined at "+f.getAbsolutePath());
        }
        else if(f.length() < 1)
        {
            rc = false;
            System.err.println("Error: File "+f.getAbsolutePath()+" is 0 bytes in size.");
        }
        
        return rc;
    }	
	/**
	 * Exactly one of the two id sources must be set; a single id must be non-blank, and an id list
	 * must pass validateFile.
	 */
	private boolean validateInputParams(String quixid, String quixidlist) throws Exception
	{
		boolean rc = true;
		
		
		if(quixid != null && quixidlist != null)
		{
			rc = false;
			
			System.err.println("Error: You cannot set both note.quix.id and note.id.list property. \nPlease use one or the other.");			
		}
		else
		{
			if(quixid != null)
			{
				if(!this.validateID(quixid))
				{
					rc = false;
				}
			}
			else if(quixidlist != null)
			{
				if(!this.validateFile(quixidlist))
				{
					rc = false;
				}
			}
			else
			{
				rc=false;
				System.err.println("Error: Please set either item.quix.id or item.id.list property.");
			}
			
		}
		
		return rc;
	}
	
	/**
	 * Keeps each line whose trimmed length is above 1, unchanged and in file order, so a
	 * one-character line such as "7" is dropped while " 42 " is kept with its spaces. Returns null
	 * if the file cannot be opened or read.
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
		String usage = "\nInvalid usage for getting Dump Quix Item(s)\n\n" + 
		"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=]\n" +
		"\t-Doperation=dumpQuixItem <-Ditem.id.list=> [-Ditem.field.names=]\n" +
		"\tcom.hp.quix.client.QuixClient\n\n" +
		"   [-Ditem.field.names=] \n" +
		"       If it is blank, then defaults to 'FIELD,NOTE,ATTACHMENT,HISTORY' -- return Field/Value (if the vlaue is not blank), \n"+
		"\t\t\tAll Notes, All Attachments and Change Histories)\n"+
		"       FIELD -- Only return field\n"+
		"       FIELDB,LANK or BLANK,FIELD -- Return Field/value even the value is BLANK\n"+
		"       FIELD,NOTE or NOTE,FIELD -- Return FIELD and NOTE\n"+
		"       Note: Attachment include the TT File, URL Link and TT note\n"+
		"\n"+
		"Example1: [-Ditem.field.names=] is blank, then defaults to \"FIELD,NOTE,ATTACHMENT,HISTORY\" \n" +
		"\t-Doperation=dumpQuixItem -Ditem.id.list=\"../sampledata/quixitem/qxid.lst\" \n"+
		"\tcom.hp.quix.client.QuixClient\n\n" +
		"Example2:\n" +
		"\t-Doperation=dumpQuixItem -Ditem.id.list=\"../sampledata/quixitem/qxid.lst\" \n" +
		"\t-Ditem.field.names=\"FIELD,BLANK,NOTE,ATTACHMENT,HISTORY\"  \n"+
		"\tcom.hp.quix.client.QuixClient\n\n" +
		"Example3:\n" +
		"\t-Doperation=dumpQuixItem -Ditem.id.list=\"../sampledata/quixitem/qxid.lst\"  \n" +
		"\t-Ditem.field.names=\"FIELD,NOTE,ATTACHMENT\"  \n"+
		"\tcom.hp.quix.client.QuixClient\n\n"+
		"Example4:\n" +
		"\t-Doperation=dumpQuixItem -Ditem.id.list=\"../sampledata/quixitem/qxid.lst\"   \n" +
		"\t-Ditem.field.names=\"NOTE,FIELD,HISTORY\" \n"+
		"\tcom.hp.quix.client.QuixClient\n\n";		
		System.out.println(usage);
		return;
	}
	
	public static void main(java.lang.String[] args) throws Exception
	{
		String[] qxopt = new String[2];
		
		qxopt[0] = "QuixItemService";
		qxopt[1] = "dumpQuixItem";
		
		PropertiesUtility pu = new PropertiesUtility();
		QuixItemDump qid = new QuixItemDump(pu);
		OMElement res = qid.processServiceOperation(qxopt);
		
		System.out.println(res);
	}
}
