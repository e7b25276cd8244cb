package kd.fi.bcm.business.convert.query;

public class RateModel {
}
