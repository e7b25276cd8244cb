package kd.fi.bcm.formplugin.adjust.model;

public class AreaPositionManger {

}
