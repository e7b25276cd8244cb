package kd.fi.bcm.business.disclosure.calculate;

public class DataSetCalculateHelper {
}
