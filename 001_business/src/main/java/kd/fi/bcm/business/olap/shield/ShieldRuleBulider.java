package kd.fi.bcm.business.olap.shield;

public class ShieldRuleBulider {
}
