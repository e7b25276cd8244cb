// Stand-in for the host platform's kd.bos.audit.Auditable: an audited span; closing it logs how long the audited call took.
package kd.bos.audit;

public interface Auditable extends AutoCloseable {
    @Override
    void close();
}
