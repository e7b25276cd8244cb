package kd.fi.bcm.business.faranalysis.dataset;

public class DataSetCalculate {
}
