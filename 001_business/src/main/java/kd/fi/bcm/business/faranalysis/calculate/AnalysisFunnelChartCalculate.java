package kd.fi.bcm.business.faranalysis.calculate;

public class AnalysisFunnelChartCalculate {
}
