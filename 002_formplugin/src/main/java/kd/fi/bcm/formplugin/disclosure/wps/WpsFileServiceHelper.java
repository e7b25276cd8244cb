package kd.fi.bcm.formplugin.disclosure.wps;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.TempFileCache;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileServiceFactory;
import kd.fi.bcm.common.util.GlobalIdUtil;
import kd.fi.bcm.formplugin.disclosure.base.DisclosureFileHelper;

/**
 * Files exchanged with the WPS editor: the editor works on a temporary copy under a document id;
 * a saved copy is stored back as the chapter's attachment.
 */
public class WpsFileServiceHelper {

    /**
     * Stores the edited copy (a temporary file, or a stored attachment) as an attachment of the
     * form's record and returns its address.
     */
    public static String uploadFile(String tempUrl, String formId, String docId, String fileName) {
        TempFileCache temp = CacheFactory.getCommonCacheFactory().getTempFileCache();
        // Drops the query string so the address matches the stored key. For example,
        // "a/b.docx?t=1" is looked up as "a/b.docx".
        String url = tempUrl.contains("?") ? tempUrl.substring(0, tempUrl.indexOf('?')) : tempUrl;
        InputStream source;
        try {
            source = temp.getInputStream(url);
        } catch (IllegalArgumentException notTemp) {
            // An address the temporary cache rejects with IllegalArgumentException is read as a
            // stored attachment instead.
            source = FileServiceFactory.getAttachmentFileService().getInputStream(url);
        }
        // The stream is closed whichever source it came from. Read failures reach the caller as
        // KDBizException.
        try (InputStream in = source) {
            // docId must be numeric text, otherwise Long.valueOf throws NumberFormatException.
            return DisclosureFileHelper.saveAsNew(in, "fidm", formId, Long.valueOf(docId), fileName);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * A temporary copy of the chapter document for the editor ("url"), under a new document id
     * ("docId"); a blank document when the chapter has none yet. Read-only copies carry no token.
     */
    public static Map<String, String> createDocTempUrl(Long dmModelId, Long chapterId, String url, boolean isRead) {
        // Each call takes a new global id, so every editor session gets its own file. The file
        // name is that id plus ".docx".
        String docId = String.valueOf(GlobalIdUtil.genGlobalLongId());
        String fileName = docId + ".docx";
        Map<String, String> result = new HashMap<>(4);
        result.put("docId", docId);
        // A null or empty url gives a blank document. The last argument is true only when the copy
        // is editable.
        result.put("url", url == null || url.isEmpty() ? DisclosureFileHelper.uploadEmptyTempFile(fileName, !isRead)
                : DisclosureFileHelper.uploadTempFile(url, fileName, !isRead));
        return result;
    }
}
