// Stand-in for the host platform's kd.bos.util.FileNameUtils: the storage path of an attachment.
package kd.bos.util;

public class FileNameUtils {
    /** "tenant/account/app/form/pk/file": the path the attachment service keeps the file under. */
    public static String getAttachmentFileName(String tenantId, String accountId, String appId, String formId, Object pkId, String fileName) {
        return String.join("/", String.valueOf(tenantId), String.valueOf(accountId), String.valueOf(appId), String.valueOf(formId),
                String.valueOf(pkId), fileName);
    }
}
