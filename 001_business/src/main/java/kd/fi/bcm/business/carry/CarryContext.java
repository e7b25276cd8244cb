package kd.fi.bcm.business.carry;

public class CarryContext {
}
