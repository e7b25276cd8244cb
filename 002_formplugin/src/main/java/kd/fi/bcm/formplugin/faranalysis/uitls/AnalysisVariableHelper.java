package kd.fi.bcm.formplugin.faranalysis.uitls;

public class AnalysisVariableHelper {

}
