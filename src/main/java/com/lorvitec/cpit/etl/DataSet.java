package com.lorvitec.cpit.etl;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A named table of data produced by a service's collect step (e.g. SYSDAT, EVDAT, OBJREL): a fixed
 * list of column names and the rows, each row holding one value per column.
 */
public class DataSet {

    /** Folder for the temporary files of the ETL engine. */
    private static String tempDir;

    private final String name;

    private final List<String> columns;

    private final List<Object[]> rows = new ArrayList<Object[]>();

    /**
     * Creates an empty dataset with the given name and columns.
     */
    public DataSet(String name, String... columns) {
        this.name = name;
        this.columns = Collections.unmodifiableList(Arrays.asList(columns.clone()));
    }

    /**
     * Sets the folder for the temporary files of the ETL engine.
     */
    public static void setTempDir(String dir) {
        tempDir = dir;
    }

    /**
     * Returns the folder for the temporary files of the ETL engine, or null if none was set.
     */
    public static String getTempDir() {
        return tempDir;
    }

    /**
     * Returns the dataset name, e.g. "SYSDAT"; may be null.
     */
    public String getName() {
        return name;
    }

    /**
     * Returns the column names, in row order.
     */
    public List<String> getColumnNames() {
        return columns;
    }

    /**
     * Appends a row; it must hold one value per column.
     */
    public void addRow(Object... values) {
        if (values.length != columns.size()) {
            throw new IllegalArgumentException("Dataset " + name + " has " + columns.size() + " columns, row has " + values.length + " values");
        }
        rows.add(values.clone());
    }

    /**
     * Returns the number of rows.
     */
    public int getRowCount() {
        return rows.size();
    }

    /**
     * Returns the values of row i (0-based), in column order.
     */
    public Object[] getRow(int i) {
        return rows.get(i);
    }

    /**
     * Removes all rows.
     */
    public void clear() {
        rows.clear();
    }
}
