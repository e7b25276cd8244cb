// Stand-in for the host platform's kd.bos.exception.BosErrorCode: the platform's own error codes.
package kd.bos.exception;

public class BosErrorCode {
    public static final ErrorCode fulltextException = new ErrorCode("bos.fulltextException", "%s");
}
