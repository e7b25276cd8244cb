package kd.fi.bcm.business.convert.factor;

public class CvtFactorParser {
}
