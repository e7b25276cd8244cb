// Stand-in for the host platform's kd.bos.login.utils.ErrorCodeUtils: builds the platform's system error code.
package kd.bos.login.utils;

import kd.bos.exception.ErrorCode;

public class ErrorCodeUtils {
    public static ErrorCode getSystemErrorCode(String message) {
        return new ErrorCode("bos.systemError", message);
    }
}
