package kd.fi.bcm.business.bizstatus;

public class BizStatusServer {
}
