package kd.fi.bcm.business.convert.convertor;

import java.util.Set;

/**
 * A currency conversion in three steps; the convert steps return the error messages met.
 */
public interface IConvertor {

    void beforeConvert();

    /**
     * The errors come back as a set, so a repeated message appears once.
     */
    Set<String> doConvert();

    Set<String> afterConvert();
}
