package kd.fi.bcm.business.innertrade.model;

public class IntrTable {
}
