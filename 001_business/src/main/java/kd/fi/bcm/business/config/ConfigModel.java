package kd.fi.bcm.business.config;

public class ConfigModel {
}
