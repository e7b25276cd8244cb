package kd.fi.bcm.formplugin.faranalysis.components;

public class CompomentsFactory {

}
