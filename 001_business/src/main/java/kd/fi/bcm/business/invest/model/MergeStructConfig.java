package kd.fi.bcm.business.invest.model;

public class MergeStructConfig {
}
