package kd.fi.bcm.formplugin.faranalysis.components;

public abstract class AbstractCompoments {

}
