/*
 * Relativity12RestV1Client adds nothing to RelativityRestV1Client except a protected constructor
 * that passes the endpoint type, hostname and credentials to the parent, so its behaviour comes
 * entirely from that parent.
 */
package com.selmevik.workflow.core.utils.relativity;

import com.selmevik.automate.utils.utils.logging.LogManagerUtils;
import com.selmevik.automate.utils.utils.logging.LoggerWrapper;
import com.selmevik.workflow.core.execution.options.legalexport.EndpointType;

public class Relativity12RestV1Client extends RelativityRestV1Client {

	private final static LoggerWrapper LOGGER = LogManagerUtils.getLogger(Relativity12RestV1Client.class);
	
	protected Relativity12RestV1Client(EndpointType endpointType, String hostname, String username, String password) {
		super(endpointType,hostname,username,password);
	}

}
