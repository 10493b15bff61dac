/*
 * Sends a getQuixItem request for one id or a file of ids, together with a list of field names
 * read from a file. The constructor validates the connection and keystore properties and exits on
 * failure. processServiceOperation reads item.quix.id, item.id.list and item.field.list, and exits
 * with usage when validateInputParams fails. It builds an element list of the id or id array
 * followed by the field-name array, then sends it through a QuixServiceClient configured with the
 * keystore credentials.
 */
package com.hp.quix.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.axiom.om.OMElement;

public class QuixItemGet 
{
	protected PropertiesUtility prop = null;
    
    /**
     * Exits with status 1 after printing usage if validateDefaultProperties reports any missing or
     * unreadable setting.
     */
    public QuixItemGet(PropertiesUtility pu)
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
		String quixid = null;
		
		String quixidlist = null;
		
		String fieldlist = null;
		
		quixid = prop.getProperty("item.quix.id");


		quixidlist = prop.getProperty("item.id.list");

		fieldlist = prop.getProperty("item.field.list");
		
        // Besides exactly one id source, item.field.list must name a readable file.
        boolean valid = validateInputParams(quixid, quixidlist, fieldlist);
        
     	if (!valid)
        {
        	printUsage();
        	System.exit(1);
        }		
		
		String[] fieldarr = null;
		ArrayList<Object> elements = new ArrayList<Object>();
		
		// The field file is read before the ids but appended after them, so the order sent is ids,
		// then fields.
		fieldarr = QuixItemGet.getFromFile(fieldlist);
		
        if(quixid != null)
        {
        	elements.add(quixid);
        }
        else if(quixidlist != null)
        {
        	String[] qxidarr = null;

            qxidarr = QuixItemGet.getFromFile(quixidlist);
            elements.add(qxidarr);
        }
		elements.add(fieldarr);
		
		// main passes the service name in argv[0] and the operation name in argv[1].
		QuixServiceClient qc = new QuixServiceClient(prop.getProperty("server.name"), argv[0], argv[1]);
		
		qc.setQuIXSecurity(prop.getProperty("keystore.file"), 
				prop.getProperty("keystore.passwd"), 
				prop.getProperty("key.username"), 
				prop.getProperty("key.userpasswd"));

		OMElement rc = qc.send(elements);
		
		return rc;
	}

	/**
	 * Returns false and prints an error when the id is null or only whitespace.
	 */
	private boolean validateID(String id) throws Exception
	{
		boolean rc = true;
		
		if(id == null || id.trim().length() < 1)
		{
			rc = false;
			System.err.println("Error: item.quix.id property is not set.");
		}
			
		return rc;
	}
    
	/**
	 * Each line longer than one character after trimming is kept as read; a read failure yields
	 * null instead of an exception.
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
	
    /**
     * Rejects a file that is missing, unreadable or zero bytes long; here it checks only the id
     * list.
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
	 * Every check runs before returning, so all problems are reported in one pass. The id list is
	 * checked by this class's validateFile, which rejects empty files, while the field list goes
	 * through PropertiesUtility.validateFile, which does not, so a zero-byte field file passes and
	 * yields an empty field array.
	 */
	private boolean validateInputParams(String quixid, String quixidlist, String fieldlist) throws Exception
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
		
		if(fieldlist == null || fieldlist.trim().length() < 1)
		{
			rc=false;
			System.err.println("Error: item.field.list property is not set. Please set the path to a file that contains a list of IDs.");
		}
		else if(prop.validateFile(fieldlist) != 0)
		{
			rc = false;
		}
		
		return rc;
	}
	
	private static void printUsage()
	{
		String usage = "\nInvalid usage for getting Quix item(s)\n\n" + 
		"Usage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=] \n" +
		"\t-Doperation=getQuixItem <-Ditem.id.list=> <-Ditem.field.list=> \n" +
		"\tcom.hp.quix.client.QuixClient\n\n" +
		"Example:\n" +
		"\t-Doperation=getQuixItem -Ditem.id.list=\"../sampledata/quixitem/qxid.lst\" \n" +
		"\t-Ditem.field.list=\"../sampledata/quixitem/fieldname.lst\" \n" +
		"\tcom.hp.quix.client.QuixClient\n\n";
		System.out.println(usage);
		return;
	}
	
	public static void main(java.lang.String[] args) throws Exception
	{
		String[] qxopt = new String[2];
		
		qxopt[0] = "QuixItemService";
		qxopt[1] = "getQuixItem";
		
		PropertiesUtility pu = new PropertiesUtility();
		QuixItemGet qig = new QuixItemGet(pu);
		OMElement res = qig.processServiceOperation(qxopt);
		System.out.println(res);
	}
}
