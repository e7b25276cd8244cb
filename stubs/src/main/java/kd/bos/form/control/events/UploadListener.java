// Stand-in for the host platform's kd.bos.form.control.events.UploadListener: marks a plugin that takes uploads (none of
// the module's plugins handles one).
package kd.bos.form.control.events;

public interface UploadListener {
}
