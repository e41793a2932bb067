package com.lorvitec.cpit.querymanager;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Rows of a query result. Columns are found by name ignoring case, or by 0-based index; every
 * number is returned as BigDecimal and every timestamp as a java.util.Date (java.sql.Timestamp).
 */
public class ExtractedData {

    private final Map<String, Integer> columns = new HashMap<String, Integer>();
    private final List<Object[]> rows = new ArrayList<Object[]>();

    /**
     * Reads all rows of the result set.
     */
    public ExtractedData(ResultSet rs) throws SQLException {
        ResultSetMetaData md = rs.getMetaData();
        int count = md.getColumnCount();
        for (int i = count; i >= 1; i--)
            columns.put(md.getColumnLabel(i).toUpperCase(Locale.ROOT), i - 1);
        while (rs.next()) {
            Object[] row = new Object[count];
            for (int i = 0; i < count; i++)
                row[i] = normalise(rs.getObject(i + 1));
            rows.add(row);
        }
    }

    private static Object normalise(Object value) {
        if (value instanceof BigDecimal || !(value instanceof Number))
            return value;
        if (value instanceof BigInteger)
            return new BigDecimal((BigInteger) value);
        if (value instanceof Double || value instanceof Float)
            return new BigDecimal(value.toString());
        return BigDecimal.valueOf(((Number) value).longValue());
    }

    /**
     * Returns the number of rows.
     */
    public int getLoadedRows() {
        return rows.size();
    }

    /**
     * Returns the value of a column (name in any case) of a row; fails when the row or the column
     * does not exist.
     */
    public Object getCell(int row, String column) {
        Integer index = columns.get(column.toUpperCase(Locale.ROOT));
        if (index == null)
            throw new IllegalArgumentException("No column " + column + " in the result");
        return rows.get(row)[index];
    }

    /**
     * Returns the value of the 0-based column of a row.
     */
    public Object getCell(int row, int colIndex) {
        return rows.get(row)[colIndex];
    }
}
