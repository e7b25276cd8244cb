package kd.fi.bcm.business.bizrule.extendscript.util;

public class ExtendService {
}
