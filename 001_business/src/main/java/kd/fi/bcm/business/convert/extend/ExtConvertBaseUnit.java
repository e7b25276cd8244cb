package kd.fi.bcm.business.convert.extend;

public class ExtConvertBaseUnit {
}
