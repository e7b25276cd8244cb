package kd.fi.bcm.business.adjust.model;

/**
 * Carries the sign of the operation that started a chain of operations.
 */
public interface IOriginalSign {

    String getOriginalSign();

    void setOriginalSign(String originalSign);
}
