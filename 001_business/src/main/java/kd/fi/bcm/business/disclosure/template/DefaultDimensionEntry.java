package kd.fi.bcm.business.disclosure.template;

public class DefaultDimensionEntry {
}
