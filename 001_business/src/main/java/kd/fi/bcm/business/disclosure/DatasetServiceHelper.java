package kd.fi.bcm.business.disclosure;

public class DatasetServiceHelper {
}
