package kd.fi.bcm.business.integrationnew.output;

public class OlapOutput {
}
