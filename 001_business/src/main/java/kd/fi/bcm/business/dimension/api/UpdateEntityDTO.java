package kd.fi.bcm.business.dimension.api;

public class UpdateEntityDTO {
}
