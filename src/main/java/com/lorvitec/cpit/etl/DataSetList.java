package com.lorvitec.cpit.etl;

import java.util.ArrayList;

/**
 * The datasets produced by one run of a service's collect step.
 */
public class DataSetList extends ArrayList<DataSet> {

    private static final long serialVersionUID = 1L;
}
