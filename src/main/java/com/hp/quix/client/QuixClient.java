/*
 * Runs the service call inherited from AbstractQuixServiceClient and prints the reply as formatted
 * by ServiceMessage; any exception is passed to ErrorHandler and the process exits with status 1.
 */
package com.hp.quix.client;

import com.hp.quix.client.parser.ServiceMessage;

import org.apache.axiom.om.OMElement;
import org.apache.axis2.AxisFault;

public class QuixClient extends AbstractQuixServiceClient
{
	ErrorHandler eh = null;
	
	private OMElement processOperation() throws Exception
	{
		OMElement res = null;
		
		try
		{
			res = processQuixService();
		}
		catch(AxisFault e)
		{
			eh = new ErrorHandler(e);
			eh.handleAxisFault();
			System.exit(1);
		}
		catch(Exception ge)
		{
			eh = new ErrorHandler(ge);
			eh.handleException();
			System.exit(1);
		}
		
		return res;
	}    
    
	public static void main(java.lang.String[] args) throws Exception
	{
		QuixClient r = new QuixClient();
		// Returns only on success, since both failure paths exit; res is null only if
		// processQuixService itself returned null.
		OMElement res = r.processOperation();
		if(res != null)
		{
			ServiceMessage msg = new ServiceMessage(res);
			System.out.println(msg.formatMessage());
		}
	}
}
