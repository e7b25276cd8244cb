package kd.fi.bcm.business.dimension.struct;

public class ShareNodeStructSyncHelper {
}
