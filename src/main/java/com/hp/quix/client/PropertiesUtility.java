package com.hp.quix.client;

import java.io.File;
import java.io.FileInputStream;
import java.util.Enumeration;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;

/**
 * Utility class for retrieving properties from the default properties file,
 * or some other properties file.
 */
public class PropertiesUtility
{
	/**
	 * Snapshot of the JVM properties taken at construction. setProperties copies it last, so -D
	 * options override values from either properties file.
	 */
	Properties systemprops = System.getProperties();
	Properties props = new Properties();
	/**
	 * Base name for the classpath ResourceBundle. resolveKeystoreFilePath also searches classpath
	 * directories for this name plus ".properties".
	 */
	final String defaultpropsfile = "defaultquix";
	final String seperator = System.getProperty("file.separator");
	// PROPERTY FILE
	public final String servername = "server.name";
	public final String keystorefile = "keystore.file";
	public final String keystorepasswd = "keystore.passwd";
	public final String keyusername = "key.username";
	public final String keyuserpasswd = "key.userpasswd";
	public final String propertyfile = "property.file";

	/**
	 * Default Constructor
	 */
	public PropertiesUtility()
	{
		this.setProperties();
	}

    /**
     * Gets the configuration from the default "defaultquix" properties file,
     * the optional property file and the system properties.
     */
	private void setProperties()
	{
		// Sources are merged in a fixed order: default bundle, then the file named by
		// property.file, then system properties. Each later source overwrites keys set earlier, so
		// -Dkeystore.file wins over both files.
		try
		{
			//get properties from the default file
			try
			{
				ResourceBundle rb = ResourceBundle.getBundle(defaultpropsfile);
				for (Enumeration e = rb.getKeys(); e.hasMoreElements();)
				{
					String st = (String) e.nextElement();
					props.put(st, rb.getString(st));
				}
				
				// A keystore path from the bundle that does not exist relative to the working
				// directory is retried next to defaultquix.properties.
				if(props.getProperty(keystorefile) != null)
				{
					resolveKeystoreFilePath(props.getProperty(keystorefile));
				}
			}
			catch (MissingResourceException missingresourceexception)
			{
				//if there is no default properties file, that's ok.
			}
			catch (Exception e)
			{
				System.err.println(e.getMessage());
			}
			//get properties from the property file
			if (System.getProperty(propertyfile) != null)
			{
				try
				{
					File f = new File(System.getProperty(propertyfile));
					// An unreadable property.file stops the JVM with status 1. validateFile has
					// already printed the reason.
					if (this.validateFile(f) == 0)
					{
						FileInputStream in = new FileInputStream(f);
						props.load(in);
						in.close();
					}
					else
					{
						System.exit(1);
					}
					// A keystore path that does not exist as given is retried relative to the
					// property file's directory. If neither location exists, the value is left
					// unchanged.
					if(props.getProperty(keystorefile) != null)
					{
						File keystore = new File(props.getProperty(keystorefile));
						StringBuffer buf = new StringBuffer();
						if(!keystore.exists())
						{
							buf.append(f.getParent());
							buf.append(seperator);
							buf.append(props.getProperty(keystorefile));
							keystore = new File(buf.toString());
							
							if(keystore.exists())
							{
								props.setProperty(keystorefile, keystore.getAbsolutePath());
							}
						}
					}
					
				}
				catch (Exception e)
				{
					System.err.println(e.getMessage());
				}
			}
			//get properties from the system
			for (Enumeration e = systemprops.propertyNames(); e.hasMoreElements();)
			{
				String st = (String) e.nextElement();
				props.setProperty(st, systemprops.getProperty(st));
			}
		}
		catch (Exception e)
		{
			System.err.println(e.getMessage());
		}
	}

    /**
     * Determines if the default properties are valid.
     * @return 0 if the properties are valid; otherwise, 1
     */
	public int validateDefaultProperties()
	{
		// All checks run, not just the first failing one, so every missing setting is reported in
		// a single run.
		int rc = 0;
		
		if(props.getProperty(servername) == null)
		{
			rc = 1;
			System.err.println("Error: Please set the "+servername+" property. This is the name of the server that hosts QuIX web service layer.");
		}
		
		if(this.validateKeystoreFile() != 0)
		{
			rc = 1;
		}
		
		if(props.getProperty(keystorepasswd) == null)
		{
			rc = 1;
			System.err.println("Error: Please set the "+keystorepasswd+" property. This is the password used to open the keystore file.");
		}
		if(props.getProperty(keyusername) == null)
		{
			rc = 1;
			System.err.println("Error: Please set the "+keyusername+" property. This is the username associated with the key in the Java keystore.");
		}
		if(props.getProperty(keyuserpasswd) == null)
		{
			rc = 1;
			System.err.println("Error: Please set the "+keyuserpasswd+" property. This is the password used to open the key in the Java keystore.");
		}		
		
		return rc;
	}

    /**
     * Determines if the keystore file exists and can be read.
     * @return  0 if the keystore file exists and can be read; otherwise, 1
     */
	public int validateKeystoreFile()
	{
		int rc = 0;
		
		if(props.getProperty(keystorefile) == null)
		{
			rc = 1;
			System.err.println("Error: Please provide path to keystore file.");
		}
		else
		{
			File f = new File(props.getProperty(keystorefile));
			
			if(validateFile(f) == 1) rc = 1;
					
		}
		
		return rc;
	}

    /**
     * Determines if the specified file exists and can be read.
     * @param   f   The specified file.
     * @return  0 if the file exists and can be read; otherwise, 1
     */
	public int validateFile(File f)
	{
		int rc = 0;
		
		if(!f.exists())
		{
			rc = 1;
			System.err.println("Error: File "+f.getAbsolutePath()+" does not exist.");
		}
		else if(!f.canRead())
		{
			rc = 1;
			System.err.println("Error: Cannot read file defined at "+f.getAbsolutePath());
		}
		return rc;
	}

    /**
     * Determines if the specified file exists and can be read.
     * @param   filename    The name of the specified file.
     * @return  0 if the file exists and can be read; otherwise, 1
     */
	public int validateFile(String filename)
	{
		return validateFile(new File(filename));
	}
    
   /**
     * Gets the property identified by <b>key</b>.
     * @param key   The property key.
     * @return The property value, or null if it is not set.
     */
	public String getProperty(String key)
	{
		return props.getProperty(key);
	}

    /**
     * Sets the property identified by <b>key</b> to the associated <b>value</b>.
     * @param key   The property key.
     * @param value The property value.
     */
	public void setProperty(String key, String value)
	{
		props.setProperty(key, value);
	}
	
	/**
	 * Resolves the path to the keystore file specified in the default properties.
	 * If the keystore file is not found, then the properties object is not updated.
	 * @param   keystoreFile    Name of the keystore file as specified by the 
	 *                          default properties.
	 */
	private void resolveKeystoreFilePath(String keystoreFile)
	{
		// Reads the property rather than the parameter. The only caller passes that same value.
		File ks = new File(props.getProperty(keystorefile));
		if(!ks.exists())
		{
			// The class path's entries, as the java.class.path property lists them.
			String[] urls = System.getProperty("java.class.path").split(File.pathSeparator);
			StringBuffer buf = new StringBuffer();

			for( int i = 0; i < urls.length; i++ )
			{
				File root = new File(urls[i]);
				// Only directory entries are searched. Jar entries on the classpath are skipped.
				if(root.isDirectory())
				{
					buf.append(urls[i]);
					buf.append(seperator);
					buf.append(defaultpropsfile);
					buf.append(".properties");
					File defaultPropsFile = new File(buf.toString());
					buf.setLength(0);

					
					if(defaultPropsFile.exists())
					{
						buf.append(defaultPropsFile.getParent());
						buf.append(this.seperator);
						buf.append(props.getProperty(this.keystorefile));
						File f = new File(buf.toString());
						buf.setLength(0);
						if(f.exists())
						{
							props.setProperty(this.keystorefile, f.getAbsolutePath());
						}
						// The search stops at the first directory holding defaultquix.properties,
						// even if no keystore is found beside it.
						return;
					}
				}
			}
		}
	}	
	
	/**
	 * Overrides toString method.
	 */
	public String toString()
	{
		String s = "";
		for (Enumeration e = props.propertyNames(); e.hasMoreElements();)
		{
			String st = (String) e.nextElement();
			s += st+"="+props.getProperty(st)+"\n";
		}
		return s;
	}
	
	public static void main(String args[])
	{
		try
		{
			PropertiesUtility p =  new PropertiesUtility();
			System.out.println(p.toString());
		}
		catch (Exception e)
		{
			System.out.println(e.getMessage());
		}
	}
}
