package kd.fi.bcm.business.invest.service;

public class InvShareholdingValidator {
}
