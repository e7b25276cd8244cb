// Stand-in for the host platform's kd.bos.fileservice.FileServiceFactory: the attachment service over a local folder.
package kd.bos.fileservice;

import java.io.File;

public class FileServiceFactory {
    private static final FileService ATTACHMENTS = new FileService(new File(rootFolder(), "attachment"));

    /** System property "kd.fileservice.root", else "kd-fileservice" in the temp folder. */
    public static File rootFolder() {
        String root = System.getProperty("kd.fileservice.root");
        return root != null ? new File(root) : new File(System.getProperty("java.io.tmpdir"), "kd-fileservice");
    }

    public static FileService getAttachmentFileService() {
        return ATTACHMENTS;
    }
}
