/*
 * Builds a fresh SQLite database for the ETL code: it deletes any existing file at the given path,
 * creates a fixed set of tables from a script held in a string constant, and fills three DATASET
 * rows and their column definitions from a second constant. It then adds one DATASOURCE row for
 * the caller's source id. init must run first, since it creates the SQLiteHelper that
 * getDatabaseConnection and closeConnection both read. After closeConnection, or after init fails,
 * the helper field is null and getDatabaseConnection returns null until init runs again.
 */
package com.lorvitec.scheduler.task.service.saver;

import com.lorvitec.common.remote.SQLiteHelper;
import com.lorvitec.cpit.logger.ILogger;

import java.io.File;
import java.io.Reader;
import java.io.StringReader;
import java.sql.Connection;
import java.util.Properties;

/**
 *  This is a dummy (test) handler which populate the sqlite database with the minimum set of data required by the ETLProcess
 */
public class DummyLocalSchemaHandler implements LocalSchemaHandlerInterface {

    // Statements are separated by lines containing "/"
    public static final String ETL_LOCAL_DB_SCHEMA =
                                                        "create table DATASOURCE (srcid INTEGER NOT NULL PRIMARY KEY, dstypeid INTEGER, srcidsharelookup VARCHAR)\n"
                                                        + "/ \n"
                                                        + "create table DATASET (datasetid INTEGER NOT NULL PRIMARY KEY, datasetcode VARCHAR, name VARCHAR, description VARCHAR,label VARCHAR,structureid VARCHAR)\n"
                                                        + "/\n"
                                                        + "create table DATASET_ADD_COLS (datasetid INTEGER, colname VARCHAR, mandatory INTEGER, name VARCHAR, description VARCHAR, ownership INTEGER, relevance INTEGER, PRIMARY KEY(datasetid, colname))\n"
                                                        + "/\n"
                                                        + "create table RESOURCE_COUNTER (resname VARCHAR NOT NULL PRIMARY KEY, name VARCHAR, description VARCHAR, valtypeid INTEGER, datasetid INTEGER, relevance INTEGER, unit VARCHAR, ownership INTEGER)\n"
                                                        + "/\n"
                                                        + "create table RESOURCE_COUNTER_ALIAS (datasetid INTEGER, resname VARCHAR, resalias VARCHAR, PRIMARY KEY(resname, resalias))\n"
                                                        + "/\n"
                                                        + "create table VAL_TYPE (valtypeid INTEGER NOT NULL PRIMARY KEY, name VARCHAR)\n"
                                                        + "/\n"
                                                        + "create table CONF_PROPS (name VARCHAR, value VARCHAR, PRIMARY KEY(name))\n"
                                                        + "/\n"
                                                        + "create table SYS_TYPE (systypeid INTEGER, enttypenm VARCHAR, PRIMARY KEY(systypeid))\n"
                                                        + "/\n"
                                                        + "create table WKLD_TYPE (wkldtypeid INTEGER, enttypenm VARCHAR, PRIMARY KEY(wkldtypeid))\n"
                                                        + "/\n"
                                                        + "create table APPL_TYPE (appltypeid INTEGER, enttypenm VARCHAR, PRIMARY KEY(appltypeid))\n"
                                                        + "/\n"
                                                        + "create table METRIC_PROFILE_ENT_TYPE (metricprofileid INTEGER, structureid VARCHAR, enttypeid INTEGER, resname VARCHAR, metriclevel INTEGER, PRIMARY KEY(metricprofileid, structureid, enttypeid, resname))\n"
                                                        + "/\n"
                                                        + "create table METRIC_PROFILE_AGING (metricprofileid INTEGER, metriclevel INTEGER, agingclassid INTEGER, PRIMARY KEY(metricprofileid, metriclevel))\n"
                                                        + "/\n";

    /**
     * Depends on the tables from ETL_LOCAL_DB_SCHEMA already existing, and uses the same "/"
     * separator lines, each written as "/ " with a trailing space. DATASET rows are positional
     * over its six columns, so for (7, '07', 'SYSDAT', 'Server Solution', 'System data (vertical
     * format)', 'SYS') the value 'SYSDAT' goes to name, 'Server Solution' to description, the long
     * text to label and 'SYS' to structureid. Datasets 59 and 7 give all seven DATASET_ADD_COLS
     * values. Dataset 26 names its columns, and rows that leave out MANDATORY store NULL there.
     */
    public static final String POPULATE_SCHEMA = "Insert Or Replace into DATASET Values (7, '07', 'SYSDAT', 'Server Solution', 'System data (vertical format)', 'SYS')\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET Values (26, '0Q', 'EVDAT', 'Server Solution', 'Event data', '')\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET Values (59, '1N', 'OBJREL', 'Server Solution', 'Object relationships', '')\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'CHANGETYPE', 3, 'Type of the change', 'The type of the change, either ASSERT or CHANGE', 0, 2)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'DESCRIPTION', 0, 'Description', 'Description', 0, 9)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'DS_ENTNM', 3, 'Child Resource name in the Datasource', 'The name of the child resource, as in the Datasource', 0, 5)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'DS_ENTNMPARENT', 3, 'Parent Resource name in the Datasource', 'The name of the parent resource, as in the Datasource', 0, 7)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'ENTCATNM', 3, 'Child entity type', 'The category of the child entity. Valid values: APP, WKLD, SYS', 0, 3)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'ENTCATNMPARENT', 3, 'Parent entity type', 'The type of the parent entity. Valid values: APP, WKLD, SYS', 0, 6)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'ENTNM', 3, 'Child Resource name', 'The name of the child resource', 0, 4)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'ENTTYPENM', 0, 'Type definition', 'The definition of system, application, workload type', 0, 8)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'LOCATIONNM', 0, 'Location Name', 'Physical location of the measured object; if absent, assumed UNKNOWN', 0, 12)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'RELATIONMODE', 0, 'Relation mode', 'Relation mode. Default value is 0.', 0, 11)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'RELATIONTYPE', 0, 'Relation type', 'The type of the relation', 0, 10)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'STRONGLOOKUPFIELDS', 0, 'Strong lookup fields', 'Strong lookup fields used to perform lookup', 0, 13)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'SUBSETID', 0, 'Transaction subset', 'Transaction subset', 0, 17)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'TS', 1, 'Change timestamp', 'Timestamp of the change [YYYY-MM-DD HH:MI:SS]', 0, 1)\n"
                                           + "/ \n"
                                           + "Insert Or Replace into DATASET_ADD_COLS Values (59, 'WEAKLOOKUPFIELDS', 0, 'Weak lookup fields', 'Weak lookup fields used to perform lookup', 0, 14)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'DS_SUBOBJNM', 0, 'Sub-resource Name in the Datasource', 'The name of network interface (NIC) as in the Datasource (for lookup); if absent, the SUBOBJNM is used', 0, 104)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'DS_SYSNM', 2, 'System name in the Datasource', 'The name of the system as in the Datasource (for lookup)', 0, 3)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'DURATION', 1, 'Duration', 'Duration of the sample', 0, 2)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'GOLEVELS', 0, 'Grouping Object Levels', 'Levels for populating a grouping object, colon separated', 0, 103)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'LOCATIONNM', 3, 'Location Name', 'Physical location of the measured object; if absent, assumed UNKNOWN', 0, 20)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'OBJNM', 1, 'Resource Name', 'Resource (Object) Name', 0, 5)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'STATNM', 0, 'Statistics name', 'Statistics identifier', 0, 106)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'STRONGLOOKUPFIELDS', 0, 'Strong lookup fields', 'Strong lookup fields used to perform multiple lookup', 0, 107)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'SUBOBJNM', 3, 'SubResource Name', 'SubResource (SubObject) Name; if absent, assumed GLOBAL', 0, 102)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'SYSNM', 0, 'System name', 'The name of the system proposed for identification in BMC Capacity Optimization; if absent, the DS_SYSNM is used', 0, 4)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS  Values (7, 'SYSTYPENM', 0, 'Object type', 'Object type name', 0, 10)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'TS', 1, 'Timestamp', 'Start timestamp of the sample [YYYY-MM-DD HH:MI:SS]', 0, 1)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'VALUE', 0, 'Value', 'The value of the sample', 0, 105)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'WEAKLOOKUPFIELDS', 0, 'Weak lookup fields', 'Weak lookup fields used to perform multiple lookup', 0, 108)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS Values (7, 'WEIGHT', 0, 'Weight', 'The weight of the sample', 0, 101)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'CNTOCC', 'Count of occurrencies', 'Count of occurrencies', 0, 116)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'DESCRIPTION', 'Description', 'Description', 0, 117)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, MANDATORY, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'DS_EVENTID', 1, 'Event identifier in the Datasource', 'Event unique identifier in the Datasource', 0, 115)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, MANDATORY, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'DS_LOCNM', 3, 'Location name in the Datasource', 'The name of the location to which the event is associated, as in the Datasource', 0, 114)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, MANDATORY, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'DS_OBJNM', 3, 'Resource name in the Datasource', 'The name of the resource to which the event is associated, as in the Datasource', 0, 113)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, MANDATORY, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'DS_SUBOBJNM', 3, 'Sub-resource name in the Datasource', 'The name of the sub-resource to which the event is associated, as in the Datasource', 0, 112)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, MANDATORY, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'DS_SYSNM', 2, 'System name in the Datasource', 'The name of the system to which the event is associated, as in the Datasource', 0, 5)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, MANDATORY, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'DS_WKLDNM', 2, 'Workload name in the Datasource', 'The name of the workload to which the event is associated, as in the Datasource', 0, 4)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, MANDATORY, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'EVENTTS', 1, 'Event start timestamp', 'Start timestamp of the event [YYYY-MM-DD HH:MI:SS]', 0, 3)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'EVENTTYPEID', 'Event type', 'Type of the event: 1=Not planned incident; 2=Planned generic; 3=Planned maintenance; 4=Planned change; 5=Not planned problem; 6=Not planned error; 7=Unknown', 0, 111)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'INTERVENTTS', 'Event intervent timestamp', 'Intervent timestamp of the event [YYYY-MM-DD HH:MI:SS]', 0, 1)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'INTTM', 'Event intervent time', 'Event intervent time, in milliseconds', 0, 110)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'NAME', 'Name ', 'Name ', 0, 100)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'NOTE', 'Note', 'Notes', 0, 101)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'PENDINGTS', 'Event pending timestamp', 'Pending timestamp of the event [YYYY-MM-DD HH:MI:SS]', 0, 1)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'PENDTM', 'Event pending time', 'Event pending time, in milliseconds', 0, 102)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'RESOLUTIONTS', 'Event resolution timestamp', 'Resolution timestamp of the event [YYYY-MM-DD HH:MI:SS]', 0, 2)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'RESOTM', 'Event resolution time', 'Event resolution time, in milliseconds', 0, 103)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'SEVERITY', 'Severity', 'Severity', 0, 104)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'SRCCLASS', 'Event class as classified in the Datasource', 'A classification label used in the Datasource to classify the event; can be more detailed compared to the Event type', 0, 105)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'SRVUNAV', 'Service unavailability', 'A measurement of the service unavailability caused by this event; e.g., 100% means that the incident has caused a total unavailability', 0, 106)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'STRONGLOOKUPFIELDS', 'Strong lookup fields', 'Strong lookup fields used to perform lookup', 0, 201)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'STTRSTA', 'State transition status', 'State transition status', 0, 107)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'STTRTS', 'State transition timestamp', 'State transition time of the event [YYYY-MM-DD HH:MI:SS]', 0, 108)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'TRCTYP', 'Tracing type', 'Automatic column; valid values are STATELESS if the row has only EVENTTS, STATESUMMARY if the row has both EVENTTS and RESOLUTIONTS, STATETRANSITION if the row has STTRTS ', 0, 109)\n"
                                           + "/ \n"
                                           + "Insert into DATASET_ADD_COLS (DATASETID, COLNAME, NAME, DESCRIPTION, OWNERSHIP, RELEVANCE) Values (26, 'WEAKLOOKUPFIELDS', 'Weak lookup fields', 'Weak lookup fields used to perform lookup', 0, 202)\n"
                                           + "/ \n";

    /**
     * Set by init and cleared by closeConnection. Null means there is no open database, and the
     * two connection methods test for that.
     */
    protected SQLiteHelper sqh;

    /**
     * Assigned as the first step of init so that init's catch block can use it. It is not read
     * anywhere else in this class.
     */
    private ILogger logger;

    /**
     * Rebuilds the local database from scratch on every call: delete the file, create the tables,
     * then insert the fixed rows and the DATASOURCE row. A failure is logged, the connection closed,
     * and rethrown as an IllegalStateException. serviceid and props are accepted but not read here.
     */
    @Override
    public void init(String folder,
                     String fileName,
                     ILogger log,
                     String srcid,
                     String serviceid,
                     Properties props) {
        // Every step from here to the end of the inserts is in one try, so a failure at any point
        // ends in the same log, close and rethrow path.
        try {
            // This comes before any step that can throw, because the catch block logs through this
            // field.
            this.logger = log;

            // start from an empty database file
            File f = new File(folder + fileName);

            // The path is plain string concatenation, so folder must end with a separator. For
            // example, "/data/" + "etl.db" gives "/data/etl.db", but "/data" + "etl.db" gives
            // "/dataetl.db". The result of delete() is not checked.
            if (f.exists()) {
                f.delete();
            }

            // Opening the helper is what creates the database file again after the delete above.
            // The helper is stored in the field so the populate step and the connection methods
            // share the same connection.
            sqh = new SQLiteHelper(folder + fileName, true);

            // getETLSchemaReader returns a new reader on each call, so the schema script is read
            // from its start every time init runs.
            Reader sqlSchema = getETLSchemaReader();

            // Tables must exist before populateSchema runs, since every statement there inserts
            // into DATASET, DATASET_ADD_COLS or DATASOURCE.
            sqh.executeScript(sqlSchema);

            // The fixed rows go in first, and then the DATASOURCE row built from srcid.
            populateSchema(srcid);

        } catch (Exception e) {
            // The exception is logged and reaches the caller, which gets no half-built database.
            logger.error(e, "Error initializating localschemahandler");
            // This closes whatever part of the database was opened and sets sqh to null, so a
            // later getDatabaseConnection returns null and does not hand out a half-built
            // database.
            closeConnection();
            // The original exception is kept as the cause, so the caller sees both the wrapper
            // message and the underlying SQL or IO error.
            throw new IllegalStateException("Error initializating localschemahandler", e);
        }
    }

    /**
     * Runs two scripts in order on the connection opened by init. The first is the fixed
     * POPULATE_SCHEMA rows and the second is one generated DATASOURCE insert. Any exception goes
     * up to init's catch block.
     */
    private void populateSchema(String srcid) throws Exception {
        // A new StringReader is made for the constant on each call, because a reader that has
        // already been read cannot be read again.
        Reader rd = new StringReader(POPULATE_SCHEMA);
        // Datasets 7 and 26 use plain Insert, not Insert Or Replace. They rely on the tables
        // having just been created, because the (datasetid, colname) primary key of
        // DATASET_ADD_COLS rejects a second row with the same pair.
        sqh.executeScript(rd);
        // srcid is pasted into the statement text as it is, so it must be the text of an integer.
        // For example, "12" gives "insert into DATASOURCE (srcid, dstypeid) values (12,2)".
        // dstypeid is always the fixed value 2, and srcidsharelookup is left NULL. The trailing
        // "/" line ends the statement in the same way as the separators in the constant scripts.
        String insertDs = "insert into DATASOURCE (srcid, dstypeid) values (" + srcid + ",2)\n / \n";
        sqh.executeScript(new StringReader(insertDs));
    }

    /**
     * Returns the connection of the current helper without opening a new one. It gives null before
     * init, after closeConnection, and after a failed init. Callers must check for null.
     */
    @Override
    public Connection getDatabaseConnection() {
        if (sqh != null) {
            return sqh.getConnection();
        }
        return null;
    }

    /**
     * Closes the connection and sets the field to null, so a second call does nothing. The helper
     * is not created again until the next init.
     */
    @Override
    public void closeConnection() {
        if (sqh != null) {
            sqh.closeConnection();
            sqh = null;
        }
    }

    /**
     * Wraps the schema constant in a new StringReader each time it is called. init gives this
     * reader to executeScript, which reads it once, so the reader cannot be reused.
     */
    public Reader getETLSchemaReader() {
        Reader rd = new StringReader(ETL_LOCAL_DB_SCHEMA);
        return rd;
    }
}
