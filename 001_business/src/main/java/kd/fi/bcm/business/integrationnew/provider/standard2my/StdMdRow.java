package kd.fi.bcm.business.integrationnew.provider.standard2my;

public class StdMdRow {
}
