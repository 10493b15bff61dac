package com.hp.quix.client;

import java.util.Hashtable;

import org.apache.axiom.om.OMElement;

/**
 *  Abstract class that provides the core services for dispatching a QuixWeb service request.
 */
public abstract class AbstractQuixServiceClient {
	
	/**
	 * Runs as a field initializer, before the constructor body. Every key is lowercase, so lookups
	 * must lowercase the requested name first.
	 */
	protected Hashtable		serviceoperations = populateOperationNames();
	protected PropertiesUtility	prop = new PropertiesUtility(); 
	private String			opername = "";
	/**
	 * Holds {service name, operation name}. processQuixService assigns it before calling any
	 * handler, and every handler reads it, so a handler must never run before that assignment.
	 */
	private String[]		operservice = new String[2];
 
	
	/**
	 *  The default constructor for AbstractQuixServiceClient.
	 */
	public AbstractQuixServiceClient() {
		
	}
	
	/**
	 *  The processing method for running the QuixWeb service operation.
	 *  @return OMElement - result of the defined service operation, or null if the operation is unknown
	 */
	public OMElement processQuixService() throws Exception {
		OMElement		returnvalue = null;
		
		// Read again on every call, so a changed "operation" property takes effect on the next
		// call. A null result means the property is unset and the method returns null.
		opername = prop.getProperty("operation");
		
		if ( opername == null ) {
			System.err.println("Error: Please set operation system property (e.g., -Doperation=dumpQuixItem).");
			return returnvalue;
		}
		
		// Lowercasing makes the lookup ignore case, so "DumpQuixItem" and "dumpquixitem" pick the
		// same entry.
		if ( serviceoperations.containsKey(opername.toLowerCase()) ) {
			// The entry's second element holds the camelCase name, so the handlers and the server
			// see that spelling, not the user's.
			operservice = (String[]) serviceoperations.get(opername.toLowerCase());
			
			// A service name that matches none of these branches falls through and the method
			// returns null without printing anything.
			if ( operservice[0].equalsIgnoreCase("QuixService") ) {
				return handlerQuixService();
			}
			else if ( operservice[0].equalsIgnoreCase("QuixItemService") ) {
				return handlerQuixItemService();
			}
			else if ( operservice[0].equalsIgnoreCase("QuixNoteService") ) {
				return handlerQuixNoteService();
			}
			else if ( operservice[0].equalsIgnoreCase("QuixAttachmentService") ) {
				return handlerQuixAttachmentService();
			}
			else if ( operservice[0].equalsIgnoreCase("QuixSQLService") ) {
				return handlerQuixSQLService();
			}
		}
		else {
			System.err.println("Error: Invalid operation name " + opername);
		}

		return returnvalue;
	}
		
	/**
	 *  Handles processing for the QuixService (e.g., getVersion).
	 *  @return OMElement returned by the defined service operation
	 */
	private OMElement handlerQuixService() throws Exception {
		OMElement returnObj = null;
		
		if ( operservice[1].equalsIgnoreCase("getVersion") ) {
			GetVersion quix_version = new GetVersion(prop);
			returnObj = quix_version.processServiceOperation(operservice);
		}
		
		return returnObj;
	}
	
	
	/**
	 *  Handles processing for the QuixItemService (e.g., dumpQuixItem, getQuixItem, submitQuixItem, 
	 *  transitionQuixItem, updateQuixItem, and getQuixItemNotReplicated).
	 *  @return OMElement returned by the defined service operation
	 */
	private OMElement handlerQuixItemService() throws Exception {
		OMElement returnObj = null;
		
		if ( operservice[1].equalsIgnoreCase("dumpQuixItem") ) {
			QuixItemDump quix_dump = new QuixItemDump(prop);
			returnObj = quix_dump.processServiceOperation(operservice);
		}
		
		else if ( operservice[1].equalsIgnoreCase("getQuixItem") ) {
			QuixItemGet quix_get = new QuixItemGet(prop);
			returnObj = quix_get.processServiceOperation(operservice);
		}
		
		else if ( operservice[1].equalsIgnoreCase("submitQuixItem") ) {
			QuixItemSubmit quix_submit = new QuixItemSubmit(prop);
			returnObj = quix_submit.processServiceOperation(operservice);
		}
		
		else if ( operservice[1].equalsIgnoreCase("transitionQuixItem") ) {
			QuixItemTransition quix_transition = new QuixItemTransition(prop);
			returnObj = quix_transition.processServiceOperation(operservice);
		}
		else if ( operservice[1].equalsIgnoreCase("updateQuixItem") ) {
			QuixItemUpdate quix_update = new QuixItemUpdate(prop);
			returnObj = quix_update.processServiceOperation(operservice);
		}

		else if ( operservice[1].equalsIgnoreCase("getQuixItemNotReplicated") ) {
			QuixItemNotReplicated quix_notreplicated = new QuixItemNotReplicated(prop);
			returnObj = quix_notreplicated.processServiceOperation(operservice);
		}
		
		return returnObj;
	}

	/**
	 *  Handles processing for the QuixNoteService (e.g., addQuixNote, appendQuixNote, replaceQuixNote,
	 *  deleteQuixNote, and getQuixNote).
	 *  @return OMElement returned by the service operation
	 */
	private OMElement handlerQuixNoteService() throws Exception {
		OMElement returnObj = null;
		
		// All five note operations share one class. The operation name in operservice[1] tells it
		// which one to perform.
		if ( operservice[1].equalsIgnoreCase("addQuixNote") 		|| 
			 operservice[1].equalsIgnoreCase("appendQuixNote") 		|| 
			 operservice[1].equalsIgnoreCase("replaceQuixNote") 	|| 
			 operservice[1].equalsIgnoreCase("deleteQuixNote") 		|| 
			 operservice[1].equalsIgnoreCase("getQuixNote") ) {
	
			QuixNoteMaintain quix_maintainnote = new QuixNoteMaintain(prop);
			returnObj = quix_maintainnote.processServiceOperation(operservice);
		}
		
		return returnObj;
	}
	
	/**
	 *  Handles processing for the QuixAttachmentService (e.g., getAttachment, addAttachment, 
	 *  replaceAttachment, and deleteAttachment).
	 *  @return OMElement returned by the service operation
	 */
	private OMElement handlerQuixAttachmentService() throws Exception {
		OMElement returnObj = null;
		
		if ( operservice[1].equalsIgnoreCase("getAttachment") ) {
			AttachmentGet attach_get = new AttachmentGet(prop);
			returnObj = attach_get.processServiceOperation(operservice);
		}
		else if ( operservice[1].equalsIgnoreCase("addAttachment") 		|| 
			 	  operservice[1].equalsIgnoreCase("replaceAttachment") 	|| 
			 	  operservice[1].equalsIgnoreCase("deleteAttachment") ) {
			
			// Add, replace and delete share this class. Get is handled separately by
			// AttachmentGet.
			AttchachmentMaintain attach_maintainment = new AttchachmentMaintain(prop);
			returnObj = attach_maintainment.processServiceOperation(operservice);
		}
		
		return returnObj;
	}
	
	/**
	 *  Handles processing for the QuixSQLService (e.g., getSQLResults).
	 *  @return always null; the result of the SQL operation is not returned
	 */
	private OMElement handlerQuixSQLService() throws Exception {
		OMElement returnObj = null;
		
		if ( operservice[1].equalsIgnoreCase("getSQLResults")) {
			QuixSQL sql = new QuixSQL(prop);
			sql.processServiceOperation(operservice);
		}
		
		return returnObj;
	}
	
	/**
	 * This method stores a collection of valid operation names in a Hashtable, keyed by the lowercase
	 * operation name. Each entry holds the service name and the operation name used to dispatch the request.
	 * 
	 * @return Hashtable - list of valid operation names and their respective services
	 */
	private Hashtable populateOperationNames()
	{
		// Every operation must be listed here and also matched in its handler. Without an entry it
		// is rejected as invalid. Putting the same key twice keeps only the later entry.
		Hashtable classoperations = new Hashtable();
		
		classoperations.put(lcase("getVersion"), setQuIXServicesDetail("getVersion", "QuixService"));
		classoperations.put(lcase("getQuixNote"), setQuIXServicesDetail("getQuixNote", "QuixNoteService"));
		classoperations.put(lcase("addQuixNote"), setQuIXServicesDetail("addQuixNote", "QuixNoteService"));
		classoperations.put(lcase("appendQuixNote"), setQuIXServicesDetail("appendQuixNote", "QuixNoteService"));
		classoperations.put(lcase("replaceQuixNote"), setQuIXServicesDetail("replaceQuixNote", "QuixNoteService"));
		classoperations.put(lcase("deleteQuixNote"), setQuIXServicesDetail("deleteQuixNote", "QuixNoteService"));
		classoperations.put(lcase("getAttachment"), setQuIXServicesDetail("getAttachment", "QuixAttachmentService"));
		classoperations.put(lcase("addAttachment"), setQuIXServicesDetail("addAttachment", "QuixAttachmentService"));
		classoperations.put(lcase("replaceAttachment"), setQuIXServicesDetail("replaceAttachment", "QuixAttachmentService"));
		classoperations.put(lcase("deleteAttachment"), setQuIXServicesDetail("deleteAttachment", "QuixAttachmentService"));
		classoperations.put(lcase("getQuixItem"), setQuIXServicesDetail("getQuixItem", "QuixItemService"));
		classoperations.put(lcase("getQuixItemNotReplicated"), setQuIXServicesDetail("getQuixItemNotReplicated", "QuixItemService"));
		classoperations.put(lcase("updateQuixItem"), setQuIXServicesDetail("updateQuixItem", "QuixItemService"));
		classoperations.put(lcase("transitionQuixItem"), setQuIXServicesDetail("transitionQuixItem", "QuixItemService"));
		classoperations.put(lcase("submitQuixItem"), setQuIXServicesDetail("submitQuixItem", "QuixItemService"));
		classoperations.put(lcase("dumpQuixItem"), setQuIXServicesDetail("dumpQuixItem", "QuixItemService"));
		classoperations.put(lcase("getSQLResults"), setQuIXServicesDetail("getSQLResults", "QuixSQLService"));
		
		return classoperations;
	}
	
	/**
	 * The parameter order is (operation, service), but the array order is reversed. For example,
	 * ("getVersion", "QuixService") gives {"QuixService", "getVersion"}.
	 */
	private String[] setQuIXServicesDetail(String pOperationName, String pServiceName) {
		
		String[] vDetail = new String[2];
		
		vDetail[0] = pServiceName;
		vDetail[1] = pOperationName;
		
		return vDetail;
	}
	
	/**
	 * This method is a shortcut that converts a string to lowercase. 
	 * 
	 * @param text - text to be converted to lowercase
	 * @return String lowercase converted text
	 */
	private String lcase(String text) {
		// Keys and lookups both go through String.toLowerCase() with the default locale, so they
		// stay consistent with each other.
		return text.toLowerCase();
	}
	
	/**
	 * This method checks to see if the value parameter provided by the caller has a null or empty value.
	 * @param value - string value to check for null or empty
	 * @return boolean - TRUE=the value is null or empty, FALSE=the value is not null or empty
	 */
	private boolean isValueEmpty(String value){
		boolean empty = false; 
		// Appending "" turns null into "null", so null, blanks and the literal text "null" in any
		// case all count as empty. For example, " NULL " trims to "NULL" and returns true.
		String temp = value +"";
		temp = temp.trim();
		
		if (temp.equals("") || temp.equalsIgnoreCase("null")) {
			empty = true;
		}
		return empty;
	}
	
}
