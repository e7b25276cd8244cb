package kd.fi.bcm.business.bizstatus.access;

public abstract class AbstractBizStatusAccess {
}
