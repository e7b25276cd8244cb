package kd.fi.bcm.common;

/** A value a lambda can change: what it records is read after the lambda has run. */
public class Recorder<T> {
    /**
     * Not synchronized; share it only among lambdas run on one thread.
     */
    private T record;

    public Recorder(T record) {
        this.record = record;
    }

    public T getRecord() {
        return record;
    }

    public void setRecord(T record) {
        this.record = record;
    }
}
