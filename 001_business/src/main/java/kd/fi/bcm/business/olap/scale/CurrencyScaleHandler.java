package kd.fi.bcm.business.olap.scale;

public class CurrencyScaleHandler {
}
