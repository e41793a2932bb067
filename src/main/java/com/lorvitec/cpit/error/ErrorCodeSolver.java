package com.lorvitec.cpit.error;

/**
 * Derives an error code from log or stack trace text.
 */
public class ErrorCodeSolver {

    /** Java errors recognised in text, each with the code suffix it maps to. */
    public enum JavaError {
        OUT_OF_MEMORY("java.lang.OutOfMemoryError", "F100");

        private final String inString;
        private final String suffix;

        JavaError(String inString, String suffix) {
            this.inString = inString;
            this.suffix = suffix;
        }

        /** @return the text that marks this error in logs */
        public String getInString() {
            return inString;
        }
    }

    /**
     * Returns the code of the first known Java error found in the text for the given component,
     * else the component's generic (non-failure) code. Never null.
     */
    public static ErrorCode getErrorCodeFromMessage(ErrorCode.ErrCodeComps comp, String text) {
        if (text != null) {
            for (JavaError e : JavaError.values()) {
                if (text.contains(e.inString)) {
                    return new ErrorCode("BCO_" + comp + "_" + e.suffix);
                }
            }
        }
        return new ErrorCode("BCO_" + comp + "_" + ErrorCode.SUFFIX_GENERIC_ERROR);
    }
}
