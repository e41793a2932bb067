package com.lorvitec.cpit.etl.loader;

/**
 * The JDBC loader under the name that makes ServiceDataSaver run in local mode: the rows go into
 * the service's local SQLite database (../localdb/local_&lt;taskid&gt;.db).
 */
public class SeriesMessageLoader extends JDBCLoader {
}
