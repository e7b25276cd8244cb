package kd.fi.bcm.business.script;

public class MultiDimAggCommandBuilder {
}
