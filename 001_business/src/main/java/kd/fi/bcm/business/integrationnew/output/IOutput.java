package kd.fi.bcm.business.integrationnew.output;

public interface IOutput {
}
