/*
 * WSS4J Merlin crypto provider whose properties come from QuixServiceClient.getMerlinProperties();
 * the props argument is not passed on.
 */
package com.hp.quix.client;

import java.io.IOException;
import java.util.Properties;

import org.apache.ws.security.components.crypto.CredentialException;
import org.apache.ws.security.components.crypto.Merlin;

public class QuixMerlin extends Merlin {

	public QuixMerlin(Properties props, ClassLoader cl)
			throws CredentialException, IOException {
		super(QuixServiceClient.getMerlinProperties(), cl);		
	}
	
}
