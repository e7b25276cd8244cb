package kd.fi.bcm.common.util;

public class BcmTransferException extends RuntimeException {

}
