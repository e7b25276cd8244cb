package kd.fi.bcm.business.template.model;

public class AreaRangeEntry {
}
