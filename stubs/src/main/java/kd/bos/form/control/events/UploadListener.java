// Stand-in for the host platform's kd.bos.form.control.events.UploadListener: told when files are uploaded to a control.
package kd.bos.form.control.events;

public interface UploadListener {
    default void upload(UploadEvent evt) {
    }
}
