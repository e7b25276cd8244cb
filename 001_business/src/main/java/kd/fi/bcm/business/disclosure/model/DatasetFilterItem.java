package kd.fi.bcm.business.disclosure.model;

public class DatasetFilterItem {
}
