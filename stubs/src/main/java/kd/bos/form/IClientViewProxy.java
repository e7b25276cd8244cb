// Stand-in for the host platform's kd.bos.form.IClientViewProxy: client commands sent by a view.
package kd.bos.form;

public interface IClientViewProxy {
    void addAction(String action, Object param);
}
