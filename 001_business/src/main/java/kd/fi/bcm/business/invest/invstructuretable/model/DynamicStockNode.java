package kd.fi.bcm.business.invest.invstructuretable.model;

public class DynamicStockNode {
}
