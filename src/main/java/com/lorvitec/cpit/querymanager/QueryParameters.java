package com.lorvitec.cpit.querymanager;

import java.util.ArrayList;

/**
 * Values bound to the positional parameters of a query, in order; null is a valid value.
 */
public class QueryParameters extends ArrayList<Object> {

    private static final long serialVersionUID = 1L;
}
