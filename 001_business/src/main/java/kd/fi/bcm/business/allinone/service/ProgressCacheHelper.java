package kd.fi.bcm.business.allinone.service;

public class ProgressCacheHelper {
}
