package kd.fi.bcm.common.exception;

public class BizRuleException extends RuntimeException {

}
