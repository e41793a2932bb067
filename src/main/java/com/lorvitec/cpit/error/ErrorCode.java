package com.lorvitec.cpit.error;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * An error code of the form <code>BCO_&lt;component&gt;_&lt;kind&gt;&lt;nnn&gt;</code>, e.g. BCO_ETL_E001.
 * The component is an {@link ErrCodeComps} name; kind F marks a failure, kind E a plain error.
 */
public class ErrorCode implements Serializable {

    private static final long serialVersionUID = 1L;

    /** Group 1 is the kind letter. */
    private static final Pattern FORMAT = Pattern.compile("BCO_[A-Z_]+_([EF])\\d{3}");

    /** Suffix of the generic (non-failure) code of a component: BCO_&lt;component&gt;_E000. */
    public static final String SUFFIX_GENERIC_ERROR = "E000";

    /** The components that raise error codes. */
    public enum ErrCodeComps {
        ETL, SYSTEM_TASK, SCHEDULER
    }

    public static final ErrorCode ETL_EXECUTION_TOO_LONG = new ErrorCode("BCO_ETL_E001");
    public static final ErrorCode ETL_SERVICE_DATA_EXTRACTION_ERROR = new ErrorCode("BCO_ETL_E002");
    public static final ErrorCode ETL_SERVICE_DATA_LOAD_ERROR = new ErrorCode("BCO_ETL_E003");
    public static final ErrorCode TASK_EXECUTION_TOO_LONG = new ErrorCode("BCO_SYSTEM_TASK_E001");
    public static final ErrorCode TASK_EXECUTION_TOO_LONG_FAILURE = new ErrorCode("BCO_SYSTEM_TASK_F001");
    public static final ErrorCode TASK_CHAIN_FAILURE = new ErrorCode("BCO_SYSTEM_TASK_F002");
    public static final ErrorCode SCHEDULER_GENERIC_ERROR = new ErrorCode("BCO_SCHEDULER_" + SUFFIX_GENERIC_ERROR);
    public static final ErrorCode FAIL_DUE_UNKNOWN_PROBLEM = new ErrorCode("BCO_SCHEDULER_F000");
    public static final ErrorCode SCHEDULER_LINKAGE_ERROR = new ErrorCode("BCO_SCHEDULER_E001");
    public static final ErrorCode SCHEDULER_NO_SPACE_LEFT = new ErrorCode("BCO_SCHEDULER_E002");

    private final String code;

    /**
     * @param code the code text
     * @throws IllegalArgumentException when the text is not a valid error code
     */
    public ErrorCode(String code) {
        if (code == null || !FORMAT.matcher(code).matches()) {
            throw new IllegalArgumentException("Invalid error code: " + code);
        }
        this.code = code;
    }

    /** @return the full code text */
    public String getErrorCode() {
        return code;
    }

    /** @return true for a failure (kind F) code */
    public boolean isFailure() {
        return isFailure(code);
    }

    private static boolean isFailure(String code) {
        Matcher m = FORMAT.matcher(code);
        return m.matches() && "F".equals(m.group(1));
    }

    /**
     * Returns the codes sorted failures first, then by text. Texts that are not valid codes count
     * as non-failures.
     */
    public static List<String> sortAsString(List<String> codes) {
        List<String> sorted = new ArrayList<String>(codes);
        sorted.sort(Comparator.comparing((String c) -> !isFailure(c)).thenComparing(Comparator.naturalOrder()));
        return sorted;
    }

    @Override
    public String toString() {
        return code;
    }
}
