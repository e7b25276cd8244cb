package kd.fi.bcm.business.invest.elimination.model;

public class RelaModel {
}
