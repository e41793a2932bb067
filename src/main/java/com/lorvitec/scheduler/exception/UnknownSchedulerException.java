package com.lorvitec.scheduler.exception;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Defines the Scheduler exception that causes the WebService to send an UNKNOWN scheduler answer.
 *
 */
public class UnknownSchedulerException  extends WebApplicationException {

	/**
	 * Creates an WebApplicationException with 404 advice for the resource.
	 * @param szMessage The Exception message.
	 */
	public UnknownSchedulerException(String szMessage) {
	    // Responds with HTTP 404 NOT_FOUND. The message is the body, declared as application/xml.
	    super(Response.status(Response.Status.NOT_FOUND)
	    			.entity(szMessage)
	    			.type("application/xml").build());
	  }

	private static final long serialVersionUID = -9209714757387000043L;

}
