package com.hp.quix.client.parser;

import au.com.bytecode.opencsv.CSVReader;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.StringReader;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;

import javanet.staxutils.StAXSource;

import javax.xml.namespace.QName;
import javax.xml.stream.XMLStreamReader;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Source;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerException;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.stream.StreamResult;

import org.apache.axiom.om.OMAttribute;
import org.apache.axiom.om.OMElement;
import org.apache.axiom.om.xpath.AXIOMXPath;
import org.jaxen.JaxenException;

/**
 * ServiceMessage class deals with the parsing of the XML response received from the service and data transformation.
 * 
 */
public class ServiceMessage {

	/**
	 * This is the response root that every XPath query in this class runs against.
	 */
	protected OMElement OMResult = null;

	// Quixote XML format TAGs
	public static final String DEFAULT_DELIMETER = "\t";
	public static final String NEWLINE_CHARACTER = "\n";
	
	public static final String XPATH_SQLCOL = "//COL";
	public static final String XPATH_SQLROW = "//ROW";
	public static final String XPATH_RETURNCODE = "//RETURNCODE";
	public static final String XPATH_RETURNMSG = "//RETURNMSG";
	public static final String XPATH_QUIXITEMRETURNCODE = "//QUIXITEM/RETURNCODE";
	public static final String XPATH_QUIXITEM = "//QUIXITEM";
	public static final String QUIXID = "QUIXID";
	public static final String XPATH_QUIXITEMRETURNMSG = "//QUIXITEM/RETURNMSG";
	public static final String XPATH_PROCESSTIME = "//METADATA/PROCESSTIME";
	public static final String XPATH_MESSAGE = "//MESSAGE";
	
	public static final String COLATTR_NAME = "NAME"; 

	/**
	 * These two strings are the only values getServiceStatus returns.
	 */
	protected String fail = "Fail: Service request was unsuccessful.";
	protected String success = "Success: Service request was successful.";
	
	public ServiceMessage(OMElement om) {
		OMResult = om;
	}
	
	/**
	 * Returns the service status response from the server. Use this function to know whether the service call succeeded.
	 * @return String containing the service status
	 * @throws JaxenException
	 */
	public String getServiceStatus() throws JaxenException {
		String result = null;
		// The //RETURNCODE expression also matches RETURNCODE under QUIXITEM, and only the first
		// match in document order is used. Any text other than "0" yields the fail message, and
		// the method throws IndexOutOfBoundsException when no RETURNCODE is present.
		if(((OMElement)getNodeList(XPATH_RETURNCODE).get(0)).getText().equalsIgnoreCase("0")) {
			result = success;
		}
		else {
			result = fail;
		}
		return result;
	}

	public int getServiceReturnCode() throws JaxenException {
		int result = -1;
		// Integer.parseInt throws NumberFormatException on non-numeric text, so the initial -1 is
		// never returned.
		result = Integer.parseInt(((OMElement)getNodeList(XPATH_RETURNCODE).get(0)).getText());
		return result;
	}

	public String getServiceReturnMsg() throws JaxenException {
		String result = null;
		result = ((OMElement)getNodeList(XPATH_RETURNMSG).get(0)).getText();
		return result;
	}

	public int getQuixItemReturnCode() throws JaxenException {
		int result = -1;
		Object o = getNodeList(XPATH_QUIXITEMRETURNCODE).get(0);
		result = Integer.parseInt(((OMElement)o).getText());
		return result;
	}

	public String getQuixItemReturnMsg() throws JaxenException {
		String result = null;
		result = ((OMElement)getNodeList(XPATH_QUIXITEMRETURNMSG).get(0)).getText();
		return result;
	}

	/**
	 * Returns the service response message.
	 * @return String containing the response message from the server
	 * @throws JaxenException
	 */
	public String getMessage() throws JaxenException {
		String result = null;
		result = ((OMElement)getNodeList(XPATH_MESSAGE).get(0)).getText();
		return result;
	}
	
	/**
	 * Returns the service response in XML format as a ByteArrayOutputStream.
	 * @return ByteArrayOutputStream containing the service response in XML format  
	 * @throws UnsupportedEncodingException
	 * @throws TransformerException
	 */
	public ByteArrayOutputStream formatMessage() 
			throws UnsupportedEncodingException, TransformerException {

		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		XMLStreamReader reader = this.OMResult.getXMLStreamReader();

		Source s = new StAXSource(reader);
		Transformer transformer = TransformerFactory.newInstance().newTransformer();
		transformer.setOutputProperty(OutputKeys.OMIT_XML_DECLARATION,"yes");
		transformer.setOutputProperty(OutputKeys.INDENT, "yes");
		transformer.setOutputProperty(OutputKeys.METHOD, "xml");
		transformer.setOutputProperty(OutputKeys.ENCODING, "UTF-8");
		// This key is read by Apache-based transformers and sets one space per nesting level when
		// INDENT is on.
		transformer.setOutputProperty("{http://xml.apache.org/xslt}indent-amount", "1");
		transformer.transform(s, new StreamResult(new OutputStreamWriter(baos,"UTF-8")));
		
		return baos;
	}

	/**
	 * Get all the nodes using the XPATH expression.
	 * @param nodepath String containing the XPATH expression that should be used for applying the filter.
	 * @return List containing all the XML nodes that matches the XPATH filter.
	 * @throws JaxenException
	 */
	public List getNodeList(String nodepath) throws JaxenException {
		
		// The expression is compiled on every call and evaluated against OMResult.
		AXIOMXPath xpathExpr = new AXIOMXPath(nodepath);
		return xpathExpr.selectNodes(OMResult);
	}
	

	/* 
	 * DATA transformation operations
	 */
	
	public String[] getQuixIDAttribute() throws JaxenException {
		List xmlnodes = getNodeList(ServiceMessage.XPATH_QUIXITEM);
		ArrayList attrList = new ArrayList();
		for(int i=0;i<xmlnodes.size();i++) {
			// Every QUIXITEM must carry a QUIXID attribute, and the array keeps document order.
			OMAttribute oma = ((OMElement)xmlnodes.get(i)).getAttribute(new QName(QUIXID));
			attrList.add(oma.getAttributeValue());
		}
		String[] quixidList = new String[attrList.size()];
		attrList.toArray(quixidList);
		return quixidList;
	}
	
	/**
	 * Returns the ROW elements as an ArrayList of Strings. Each element of ArrayList contains a ROW formatted as String using the delimiter passed.
	 * @return ArrayList containing the rows in the al object in String format.
	 * @throws IOException
	 * @throws JaxenException
	 */
	public ArrayList getSQLRowCSV(String delimiter) throws IOException, JaxenException {
		List xmlRow = getNodeList(XPATH_SQLROW);
		ArrayList al = new ArrayList();
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<xmlRow.size();i++) {
			OMElement om = (OMElement)xmlRow.get(i);
			StringReader sr = new StringReader(om.getText());
			CSVReader reader = new CSVReader(sr);
			String [] nextLine;
			// need to handle the case CSVReader fails to parse
			nextLine = reader.readNext(); 
			// An empty ROW text is one empty field, for instance a single NULL column.
			if (nextLine == null) {
				nextLine = new String[] { "" };
			}
			// Only the first CSV line of the ROW text is read, and any further lines are ignored.
			for(int j=0;j<nextLine.length;j++) {
				sb.append(nextLine[j]);
				// The delimiter goes only between fields, so fields a, b, c with a tab give
				// "a\tb\tc\n".
				if(j < nextLine.length-1) {
					sb.append(delimiter);
				}
			}
			sb.append(NEWLINE_CHARACTER);
			al.add(sb.toString());
			// Resetting the buffer makes each list entry hold exactly one row.
			sb.setLength(0); // reset sb
		}
		return al;
	}
	
	/**
	 * Returns the ROW elements as an ArrayList of Strings. Each element of ArrayList contains a ROW formatted as String using <Tab> as the delimiter.
	 * @return ArrayList containing the rows in the al object in String format.
	 * @throws IOException
	 * @throws JaxenException
	 */
	public ArrayList getSQLRowCSV() throws JaxenException, IOException {
		return getSQLRowCSV(DEFAULT_DELIMETER);
	}
	
	/**
	 * Get the column names separated by the given delimiter as a single string
	 * @param delimiter String placed between the column names
	 * @return String containing the column names, terminated by a newline
	 * @throws JaxenException
	 */
	
	public String getSQLColumns(String delimiter) throws JaxenException {
		List cols = getNodeList(ServiceMessage.XPATH_SQLCOL);
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<cols.size();i++) {
			
			String name = ((OMElement)cols.get(i)).getAttributeValue(new QName(COLATTR_NAME));
			sb.append(name);
			if(i<cols.size()-1) {
				sb.append(delimiter);
			}
		}
		// The newline is always appended, so no COL elements gives "\n".
		sb.append(NEWLINE_CHARACTER);
		return sb.toString();
	}

	/**
	 * Get the column names separated by the <Tab> as delimiter.
	 * @return String containing the column names separated by the <Tab> as delimiter
	 * @throws JaxenException
	 */
	public String getSQLColumns() throws JaxenException {
		return getSQLColumns(DEFAULT_DELIMETER);
	}

	public String getSQLProcessTime() throws JaxenException {
		List nodeList = getNodeList(XPATH_PROCESSTIME);
		return ((OMElement)nodeList.get(0)).getText();
	}

	public ArrayList getSQLColumnMetadata() throws JaxenException {
		ArrayList arl = new ArrayList();
		HashMap md = new HashMap();
		List cols = getNodeList(XPATH_SQLCOL);
		for(int i=0;i<cols.size();i++) {
			OMElement el = (OMElement)cols.get(i);
			Iterator attrs = el.getAllAttributes();
			while(attrs.hasNext()) {
				OMAttribute attr = (OMAttribute) attrs.next();
				// Attributes are keyed by local name only, so two attributes with the same local
				// name in different namespaces keep just the later value.
				md.put(attr.getLocalName(), attr.getAttributeValue());
			}
			// A copy is stored because md is cleared for the next COL; without it every entry
			// would be the same empty map.
			arl.add(new HashMap(md));
			md.clear();
		}
		return arl;
	}
	
	
	public String[] getSQLColumnValue(String attribName) throws JaxenException {
		List cols = getNodeList(XPATH_SQLCOL);
		String[] colnames = new String[cols.size()];
		for(int i=0;i<cols.size();i++) {
			OMElement el = (OMElement)cols.get(i);
			// Every COL must carry the named attribute, and results follow COL document order.
			OMAttribute attr = el.getAttribute(new QName(attribName));
			colnames[i] =  attr.getAttributeValue();
		}
		return colnames;
	}
	
	/**
	 * Get the ROW elements as maps from column name to value.
	 * @return ArrayList containing one LinkedHashMap per ROW
	 * @throws IOException
	 * @throws JaxenException
	 */
	public ArrayList getSQLColumnRowCSV() throws IOException,JaxenException {
		ArrayList arl = new ArrayList();
		List xmlRow = getNodeList(ServiceMessage.XPATH_SQLROW);
		// Column names are read once in document order and serve as the keys for every ROW.
		String[] columns = getSQLColumnValue(COLATTR_NAME);
		LinkedHashMap lm = new LinkedHashMap();

		for(int i=0;i<xmlRow.size();i++) {
			OMElement om = (OMElement)xmlRow.get(i);
			StringReader sr = new StringReader(om.getText());
			CSVReader reader = new CSVReader(sr);
			String [] nextLine;
			// need to handle the case CSVReader fails to parse
			nextLine = reader.readNext(); 
			if (nextLine == null) {
				nextLine = new String[] { "" };
			}
			for(int j=0;j<nextLine.length;j++) {
				// The j-th CSV field is paired with the j-th COL name, so a ROW with more fields
				// than COL elements throws ArrayIndexOutOfBoundsException. If two columns share a
				// name, the later value replaces the earlier one and keeps the first key's
				// position.
				lm.put(columns[j], nextLine[j]);
			}
			// A copy is stored because lm is cleared and reused for the next ROW; storing lm
			// itself would leave every list entry pointing at one emptied map.
			arl.add(new LinkedHashMap(lm));
			lm.clear();
		}
		return arl;
	}
}
