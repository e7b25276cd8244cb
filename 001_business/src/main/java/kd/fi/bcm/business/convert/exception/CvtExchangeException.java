package kd.fi.bcm.business.convert.exception;

public class CvtExchangeException {
}
