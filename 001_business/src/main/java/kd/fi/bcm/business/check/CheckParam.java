package kd.fi.bcm.business.check;

public class CheckParam {
}
