package kd.fi.bcm.business.bizstatus.access;

public class BizStatusAccessFactory {
}
