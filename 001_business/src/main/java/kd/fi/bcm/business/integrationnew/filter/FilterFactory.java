package kd.fi.bcm.business.integrationnew.filter;

public class FilterFactory {
}
