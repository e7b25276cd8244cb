package kd.fi.bcm.business.lockdata.handle;

public class BuildComboParam {
}
