package kd.fi.bcm.business.olap;

public class OlapSaveBuilder {
}
