package kd.fi.bcm.business.papertemplate;

public class ExtDimHelper {
}
