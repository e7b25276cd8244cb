package kd.fi.bcm.business.integrationnew.model;

public class DataTraceFrom {
}
