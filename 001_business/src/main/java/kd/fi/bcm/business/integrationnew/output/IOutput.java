package kd.fi.bcm.business.integrationnew.output;

/**
 * Writes the values an integration produced.
 */
public interface IOutput {

    /**
     * OlapOutput returns without saving when there are no values.
     */
    void output();
}
