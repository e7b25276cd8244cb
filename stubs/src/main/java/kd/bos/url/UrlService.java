// Stand-in for the host platform's kd.bos.url.UrlService: the full address of a stored attachment (its local file URI).
package kd.bos.url;

import kd.bos.fileservice.FileServiceFactory;

public class UrlService {
    public static String getAttachmentFullUrl(String url) {
        if (url == null || url.isEmpty() || url.contains("://")) {
            return url;
        }
        return FileServiceFactory.getAttachmentFileService().getFile(url).toURI().toString();
    }
}
