package com.rd.recorder;

/**
 * One row of the encoder's error table: native error number, result for the caller, message.
 */
class ErrorInfo {
    final int errorNo;
    final int result;
    final String message;
    final int line;

    ErrorInfo(int errorNo, int result, String message) {
        // line is 0 when it is not given.
        this(errorNo, result, message, 0);
    }

    ErrorInfo(int errorNo, int result, String message, int line) {
        this.errorNo = errorNo;
        this.result = result;
        this.message = message;
        this.line = line;
    }
}
