package kd.fi.bcm.business.upgrade;

public class DimProcessEntity {
}
