package kd.fi.bcm.business.integrationnew.provider.gl;

public class GLDataSet {
}
