/*
 * Performs note operations against a remote service, driven entirely by properties. The
 * constructor checks the default properties and ends the process if they fail.
 * processServiceOperation then reads the note.* properties and validates them for the requested
 * action. It builds an ordered argument list, sets signing from the keystore properties, and makes
 * one blocking call through QuixServiceClient. File helpers turn the note.content path into text,
 * and turn the list properties into one string per line.
 */
package com.hp.quix.client;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.Vector;

import org.apache.axiom.om.OMElement;

public class QuixNoteMaintain{
	/**
	 * Single source of every setting this class reads; the constructor and processServiceOperation
	 * both go through it.
	 */
	protected PropertiesUtility prop = null;	
	
	/**
	 * Exits with status 1 whenever validateDefaultProperties returns nonzero, so a constructed
	 * instance has passed that check.
	 */
	public QuixNoteMaintain(PropertiesUtility prop) {
		this.prop = prop;
		if (prop.validateDefaultProperties() != 0) {
			printUsage();
			System.exit(1);	
		}
	}

	/**
	 * params[0] is the service name and params[1] the action, which is matched case-insensitively
	 * and also becomes the remote operation name; returns the server reply, or null after printing
	 * usage for an unrecognised action.
	 */
	public OMElement processServiceOperation(String params[])
			throws Exception {
		OMElement output = null;
		String id = this.prop.getProperty("note.quix.id");
		String idlist = this.prop.getProperty("note.id.list");
		String name = this.prop.getProperty("note.name");
		String content = this.prop.getProperty("note.content");
		String notelist = this.prop.getProperty("note.note.list");
		String fieldlist = this.prop.getProperty("note.field.list");
		
		// The client is built before the action is checked, so an unrecognised action still
		// constructs it before returning null.
		QuixServiceClient client = new QuixServiceClient(prop.getProperty("server.name"), params[0], params[1]);
		
		// check the action and call method that will process that action
		ArrayList args = new ArrayList();
		String action = params[1];
		if (action.equalsIgnoreCase("getQuixNote")) {
			if (!validategetQuixNote(id,idlist,notelist,fieldlist)){
				printUsage();
				System.exit(1);					
			}
			
			// A single id wins; validation has already rejected setting both. With an id list file
			// holding the lines A and B, one String[] {"A","B"} is added as a single argument, not
			// two.
			if (id != null ) {
				args.add(id);
			}
			else if (idlist != null) {
				args.add(getFromFile(idlist));
			}
			
			// note.name takes precedence over note.note.list, and is wrapped as a one-element
			// array so both cases send the same type.
			String notenames[] = null;
			if (name != null) {
				notenames = new String[1];
				notenames[0] = name;
			}
			else if (notelist != null) {
				notenames = getFromFile(notelist);
			}
			
			String fieldnames[] = null;
			if (fieldlist != null) {
				fieldnames = getFromFile(fieldlist);
			}
			
			// A missing or empty list is sent as an empty string, so the name and field arguments
			// keep their second and third positions.
			if (notenames != null && notenames.length >= 1) {
				args.add(notenames);
			}
			else {
				args.add("");
			}
			if (fieldnames != null && fieldnames.length >= 1) {
				args.add(fieldnames);
			}
			else {
				args.add("");
			}
		}
		else if (action.equalsIgnoreCase("addQuixNote") || action.equalsIgnoreCase("replaceQuixNote") || 
				action.equalsIgnoreCase("appendQuixNote")) {
			// Add, replace and append share one validation and one argument order: id, name, then
			// the note text.
			if (!validateAddUpdateQuixNote(id, name, content)){
				printUsage();
				System.exit(1);					
			}
			
			args.add(id);
			args.add(name);
			// note.content holds a file path; the file's text is sent, not the path.
			args.add(getNoteContent(content));
		}
		else if (action.equalsIgnoreCase("deleteQuixNote")) {
			if (!validateDeleteQuixNote(id, name)){
				printUsage();
				System.exit(1);					
			}
			
			args.add(id);
			args.add(name);
		}
		else {
			printUsage();
			return output;
		} 
		
		
		// Security is attached after the arguments are built and immediately before the call that
		// needs it.
		client.setQuIXSecurity(this.prop.getProperty("keystore.file"),this.prop.getProperty("keystore.passwd"),
				this.prop.getProperty("key.username"),this.prop.getProperty("key.userpasswd"));
		OMElement result = client.send(args);
		return result;		
	}

	/**
	 * Reads the whole file in the default charset and appends the platform line separator after
	 * every line, so "a\nb" becomes "a"+sep+"b"+sep even without a final newline.
	 */
	private String getNoteContent(String note) throws Exception {
		File f = new File(note);
		StringBuffer fileData = new StringBuffer();
		BufferedReader reader = null;

		FileInputStream KeyFIS = new FileInputStream(f.getAbsoluteFile());
		InputStreamReader KeyISR = new InputStreamReader(KeyFIS);
		reader = new BufferedReader(KeyISR);
		String line = reader.readLine(); 
		while( line != null) {
			fileData.append(line);
			fileData.append(System.getProperty("line.separator"));
			line = reader.readLine();
		}
		reader.close();	
		
		return fileData.toString();
	}
	
	/**
	 * Returns one array element per line, empty lines included, or null if any exception occurs
	 * while reading.
	 */
	private String[] getFromFile(String noteIDs) {
		try {
			Vector v = new Vector();
			File inputfile = new File(noteIDs);
			BufferedReader br = new BufferedReader(new FileReader(inputfile));
			String st = null;
			while ((st = br.readLine()) != null) {
				v.addElement(st);
			}
			br.close();
			br = null;
			String ret[] = new String[v.size()];
			v.toArray(ret);
			return ret;
		}
		catch (Exception e) {
			return null;
		}
	}
	
	/**
	 * Checks existence, then readability, then a length of at least one byte; only the first
	 * failing check is reported to stderr.
	 */
	public boolean validateFile(String filename) {
		boolean ret  = true;
		File f = new File(filename);
		if (!f.exists()){
			ret = false;
			System.err.println("Error: File " + f.getAbsolutePath() + " does not exist.");
		}
		else if (!f.canRead()) {
			ret = false;
			System.err.println("Error: Cannot read file defined at " + f.getAbsolutePath());
		}
		else if (f.length() < 1) {
			ret = false;
			System.err.println("Error: File " + f.getAbsolutePath() + " is 0 bytes in size.");
		}
		
		return ret;
	}
	
	/**
	 * A value of only whitespace counts as unset because it is trimmed before the length test.
	 */
	private boolean validateID(String id) throws Exception{
		boolean ret = true;
		
		if (id == null || id.trim().length() < 1){
			ret = false;
			System.err.println("Error: note.quix.id property is not set.");
		}
		
		return ret;
	}
	
	
	/**
	 * Exactly one of id and id list must be set; every check still runs, so one call can print
	 * several errors.
	 */
	private boolean validategetQuixNote(String id, String idlist, String notelist, String fieldlist) throws Exception{
		boolean ret = true;
		
		if (id != null && idlist != null){
			ret = false;
			System.err.println("Error: You cannot set both note.quix.id and note.id.list property. \n" + 
					"Please use one or the other.");
		}
		else if (id != null) {
			if (!validateID(id)){
				ret = false;
			}
		}
		else if (idlist != null){
			if (!validateFile(idlist)) {
				ret = false;	
			}
		}
		else {
			ret = false;
			System.err.println("Error: Please set either note.quix.id or note.id.list property.");
		}
		
		if (notelist != null){
			if (!validateFile(notelist)){
				ret = false;
			}
		}
		
		if (fieldlist != null){
			if (!validateFile(fieldlist)){
				ret = false;
			}
		}
		
		return ret;
	}
	
	/**
	 * The id, a non-empty name and a content path are required. The content must be a readable
	 * non-empty file.
	 */
	private boolean validateAddUpdateQuixNote(String id, String name, String file) throws Exception{
		boolean ret  = true;
		if (!validateID(id)){
			ret = false;
		}
		
		// Unlike the id, the name is not trimmed, so a name of spaces passes.
		if (name == null || name.equalsIgnoreCase("")){
			ret = false;
			System.err.println("Error: note.name property is not set.");
		}
		
		if (file != null) {
			if (!validateFile(file)) {
				ret = false;
			}
		}
		else {
			ret = false;
			System.err.println("Error: note.content property is not set.");
		}
		return ret;
	}
	/**
	 * Delete needs only the id and the name; note.content is not consulted.
	 */
	private boolean validateDeleteQuixNote(String id, String name) throws Exception{
		boolean ret  = true;
		if (!validateID(id)){
			ret = false;
		}
		
		if (name == null || name.equalsIgnoreCase("")){
			ret = false;
			System.err.println("Error: note.name property is not set.");
		}
		
		return ret;
	}
	
	private static void printUsage() {
		System.out.println("\n" +
				"Invalid Usage for maintaining a Quix Note" + "\n" +
				"\nUsage: [-Dserver.name= -Dkeystore.file= -Dkeystore.passwd= -Dkey.username= -Dkey.userpasswd=] \n" +
				"\t<-Doperation=> <-Dnote.quix.id=> <-Dnote.name=> <-Dnote.content=>  \n" +
				"\tcom.hp.quix.client.QuixClient" + "\n" +
				"\nExample1: getQuixNote" + "\n" +
				"\t-Doperation=getQuixNote -Dnote.quix.id=1000343559 \n" +
				"\tcom.hp.quix.client.QuixClient" + "\n" +
				"\nExample2: addQuixNote" + "\n" +
				"\t-Doperation=addQuixNote -Dnote.quix.id=1000343559 \n" +
				"\t-Dnote.name=\"Submit text Note\" -Dnote.content=\"../sampledata/quixnote/QuixNoteContent.txt\" \n" +
				"\tcom.hp.quix.client.QuixClient" + "\n" +
				"\nExample3: appendQuixNote" + "\n" +
				"\t-Doperation=appendQuixNote -Dnote.quix.id=1000343559  \n" +
				"\t-Dnote.name=\"Submit text Note\" -Dnote.content=\"../sampledata/quixnote/updatequixnotecontent.txt\" \n" +
				"\tcom.hp.quix.client.QuixClient" + "\n" +
				"\nExample4: replaceQuixNote" + "\n" +
				"\t-Doperation=replaceQuixNote -Dnote.quix.id=1000343559  \n" +
				"\t-Dnote.name=\"Submit text Note\" -Dnote.content=\"../sampledata/quixnote/updatequixnotecontent.txt\" \n" +
				"\tcom.hp.quix.client.QuixClient" + "\n" +
				"\nExample5: deleteQuixNote" + "\n" +
				"\t-Doperation=deleteQuixNote -Dnote.quix.id=1000343559  \n" +
				"\t-Dnote.name=\"Submit text Note\" \n" +
				"\tcom.hp.quix.client.QuixClient" + "\n"
				);
	}

	/**
	 * Runs getQuixNote on QuixNoteService with properties from a default PropertiesUtility, and
	 * prints the reply, which may be null.
	 */
	public static void main(String[] args) throws Exception {
		String args2[] = new String[2]; 

		args2[0] = "QuixNoteService";
		args2[1] = "getQuixNote";
	
		PropertiesUtility p = new PropertiesUtility();
		QuixNoteMaintain m = new QuixNoteMaintain(p);
		
		OMElement out = m.processServiceOperation(args2);
		System.out.println(out);
	}

}
