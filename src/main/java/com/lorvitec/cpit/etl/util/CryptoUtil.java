package com.lorvitec.cpit.etl.util;

/**
 * Cryptographic helper of an ETL run's configuration.
 */
public class CryptoUtil {
}
