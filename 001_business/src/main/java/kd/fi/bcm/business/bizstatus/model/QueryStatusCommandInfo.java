package kd.fi.bcm.business.bizstatus.model;

public class QueryStatusCommandInfo {
}
