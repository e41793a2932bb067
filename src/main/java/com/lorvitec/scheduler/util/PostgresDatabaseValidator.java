/*
 * Registers four implicit inout casts in a PostgreSQL database through the given QueryManager.
 * These let varchar and untyped literal values convert implicitly to numeric, text or integer.
 */
package com.lorvitec.scheduler.util;

import com.lorvitec.cpit.querymanager.QueryManager;

public class PostgresDatabaseValidator {

    public static void validatePostgresAdditionalCast(QueryManager qm) {
        // add aditional casts for postgres database
        try {
            qm.executeDynamicQuery("create cast (varchar as numeric) with inout as implicit");
        }
        catch (Exception e) {
            // Duplicate cast
        }
        try {
            qm.executeDynamicQuery("create cast (unknown as numeric) with inout as implicit");
        }
        catch (Exception e) {
            // Duplicate cast
        }
        try {
            qm.executeDynamicQuery("create cast (unknown as text) with inout as implicit");
        }
        catch (Exception e) {
            // Duplicate cast
        }
        try {
            qm.executeDynamicQuery("create cast (unknown as integer) with inout as implicit");
        }
        catch (Exception e) {
            // Duplicate cast
        }
    }
}
