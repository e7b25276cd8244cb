package kd.fi.bcm.business.lockdata.handle;

public interface IComboHandle {
}
