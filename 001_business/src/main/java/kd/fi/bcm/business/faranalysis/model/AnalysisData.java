package kd.fi.bcm.business.faranalysis.model;

public class AnalysisData {
}
