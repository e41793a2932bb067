package com.lorvitec.scheduler.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Defines the Scheduler exception that causes the WebService to send an UNKNOWN command answer.
 *
 */
public class UnknownCommandException extends WebApplicationException {

		/**
	 * Creates an WebApplicationException with GONE 410 advice for the resource.
	 * @param szMessage The Exception message.
	 */
	public UnknownCommandException(String szMessage) {
	    // Responds with HTTP 410 GONE. The message is the body, declared as application/xml.
	    super(Response.status(Response.Status.GONE)
	    			.entity(szMessage)
	    			.type("application/xml").build());
	  }

	private static final long serialVersionUID = 1222240055349642888L;

}
