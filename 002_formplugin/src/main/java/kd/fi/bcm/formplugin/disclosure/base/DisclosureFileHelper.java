/*
 * Stored writes all end in store, which builds the path with getAttachmentFileName and uploads the
 * stream to the attachment file service. Temporary copies end in temp, which saves them to the
 * temp-file cache and may append an access_token. The copying methods turn an IOException into
 * KDBizException, while the image readers return null instead.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Base64;
import java.util.Map;
import java.util.UUID;

import org.apache.commons.io.IOUtils;
import org.apache.poi.xwpf.usermodel.XWPFDocument;

import kd.bos.cache.CacheFactory;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.url.UrlService;

/**
 * Files of the disclosure documents: stored attachments under appId/formId/pkId, temporary copies
 * for the online editors, and image data given inline or by address.
 */
public class DisclosureFileHelper {

    private static final String DOCX = ".docx";
    /**
     * Lifetime handed to the temp-file cache for each temporary copy made through temp.
     */
    private static final int TEMP_TIMEOUT = 7200;

    public static String getAttachmentFileName(String appId, String formId, Object pkId, String fileName) {
        // For example, appId "fidm", formId "doc", pkId 42 and "a.docx" give
        // "/fidm/doc/42/a.docx"; the file name is both the last segment and the item's name.
        return "/" + appId + "/" + formId + "/" + pkId + "/" + fileName;
    }

    /**
     * Stores a Word document given as base64 text for the record and returns its address.
     */
    public static String upload(String formId, long pkId, String docName, String docBytes) {
        return uploadGenealFile(formId, pkId, docName + DOCX, docBytes, true);
    }

    public static String uploadGenealFile(String formId, long pkId, String fileName, String base64, boolean createNew) {
        // A data URI is decoded first; any other text, or a data URI that fails to decode, is read
        // as plain base64, where bad input throws IllegalArgumentException from the decoder.
        byte[] data = base64ConvertToBytes(base64);
        if (data == null) {
            data = Base64.getDecoder().decode(base64);
        }
        return store(new ByteArrayInputStream(data), "fidm", formId, pkId, fileName, createNew);
    }

    public static String saveAsNew(InputStream in, String appId, String formId, Long pkId, String fileName) {
        return store(in, appId, formId, pkId, fileName, true);
    }

    /**
     * Copies a stored document to a new attachment of the record given by appId, formId and pkId.
     */
    public static String saveAsNew(String docUrl, String docName, Map<String, Object> filePathDataMap) {
        try (InputStream in = getDocFileInputStream(docUrl)) {
            // Map values pass through String.valueOf, so a missing appId or formId becomes the
            // text "null" in the path.
            return store(in, String.valueOf(filePathDataMap.get("appId")), String.valueOf(filePathDataMap.get("formId")),
                    filePathDataMap.get("pkId"), docName + DOCX, true);
        } catch (IOException e) {
            // The stream is closed by try-with-resources, and a read or close failure surfaces as
            // KDBizException with the same message.
            throw new KDBizException(e.getMessage());
        }
    }

    public static InputStream getDocFileInputStream(String docUrl) {
        return service().getInputStream(docUrl);
    }

    /**
     * Data of an inline image ("data:...;base64,..."); null for any other source.
     */
    public static byte[] base64ConvertToBytes(String src) {
        int at = src == null ? -1 : src.indexOf(";base64,");
        if (at < 0 || !src.startsWith("data:")) {
            return null;
        }
        try {
            // For example, "data:image/png;base64,QUJD" decodes only the text after the marker,
            // "QUJD", trimmed of surrounding blanks.
            return Base64.getDecoder().decode(src.substring(at + ";base64,".length()).trim());
        } catch (IllegalArgumentException e) {
            return null;
        }
    }

    /**
     * Data of an image stored in the file service; null when the address holds none.
     */
    public static byte[] urlConvertToBytes(String url) {
        try (InputStream in = service().getInputStream(url)) {
            // A null stream yields null, and so does an IOException or runtime failure, so callers
            // must check the result.
            return in == null ? null : IOUtils.toByteArray(in);
        } catch (IOException | RuntimeException e) {
            return null;
        }
    }

    public static String getTicket() {
        // A random UUID without hyphens: 32 hex characters, new on each call.
        return UUID.randomUUID().toString().replace("-", "");
    }

    public static String addToken(String url) {
        // For example, "x/doc" becomes "x/doc?access_token=..." and "x/doc?a=1" becomes
        // "x/doc?a=1&access_token=...".
        return url + (url.contains("?") ? "&" : "?") + "access_token=" + getTicket();
    }

    public static String getUrlPrefix() {
        return UrlService.getAttachmentFullUrl("/");
    }

    public static String getRandFileName(String name, String extension) {
        // For example, ("rep", null) gives "rep_<millis>.docx"; the extension is appended as
        // given, so it must carry its dot, and two calls in one millisecond give the same name.
        return name + "_" + System.currentTimeMillis() + (extension == null ? DOCX : extension);
    }

    /**
     * A temporary copy of the stored document for an online editor.
     */
    public static String uploadTempFile(String docUrl, String fileName, boolean withToken) {
        try (InputStream in = getDocFileInputStream(docUrl)) {
            return temp(fileName, in, withToken);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    /**
     * A temporary blank Word document for an online editor.
     */
    public static String uploadEmptyTempFile(String fileName, boolean withToken) {
        try (XWPFDocument doc = new XWPFDocument(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            // The blank document gets one empty paragraph and is written to memory before it is
            // cached.
            doc.createParagraph();
            doc.write(out);
            return temp(fileName, new ByteArrayInputStream(out.toByteArray()), withToken);
        } catch (IOException e) {
            throw new KDBizException(e.getMessage());
        }
    }

    private static String temp(String fileName, InputStream in, boolean withToken) {
        String url = CacheFactory.getCommonCacheFactory().getTempFileCache().saveAsUrl(fileName, in, TEMP_TIMEOUT);
        return withToken ? addToken(url) : url;
    }

    private static String store(InputStream in, String appId, String formId, Object pkId, String fileName, boolean createNew) {
        FileItem item = new FileItem(fileName, getAttachmentFileName(appId, formId, pkId, fileName), in);
        item.setCreateNewFileWhenExists(createNew);
        return service().upload(item);
    }

    private static FileService service() {
        return FileServiceFactory.getAttachmentFileService();
    }
}
