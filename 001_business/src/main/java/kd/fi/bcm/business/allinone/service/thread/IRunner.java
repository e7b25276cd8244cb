package kd.fi.bcm.business.allinone.service.thread;

/**
 * A unit of work handed to a thread pool.
 */
@FunctionalInterface
public interface IRunner {

    /**
     * Declares no checked exceptions, so any must be handled inside doRun.
     */
    void doRun();
}
