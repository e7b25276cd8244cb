/*
 * Merges Word documents fetched from the attachment file service into one document with POI, and
 * puts a page break before each document after the first. It then turns the first run containing
 * "Table of Contents" into a localized, centered heading followed by a TOC field. The result is
 * uploaded as a .docx attachment keyed by the report id. A document that fails to merge is
 * recorded in tips; any other failure is logged and rethrown as a KDBizException.
 */
package kd.fi.bcm.formplugin.disclosure.word.poi;

import com.deepoove.poi.xwpf.NiceXWPFDocument;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileItem;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.util.FileNameUtils;
import kd.fi.bcm.common.log.BcmLogFactory;
import kd.fi.bcm.common.log.WatchLogger;

import org.apache.poi.xwpf.usermodel.BreakType;
import org.apache.poi.xwpf.usermodel.ParagraphAlignment;
import org.apache.poi.xwpf.usermodel.UnderlinePatterns;
import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTR;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTRPr;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTShd;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.CTSimpleField;
import org.openxmlformats.schemas.wordprocessingml.x2006.main.STHighlightColor;

public class MergeDocUtils {
	
	protected static WatchLogger logger = BcmLogFactory.getWatchLogInstance(MergeDocUtils.class);
	/**合并word方法，采用poi实现
	 * 失败文件不返回
	 * @param urls word 文档线上地址
	 * @param names word文档名字
	 * @param reportId  操作word的上下文
	 * @param reportName 结果名字
	 * @return 合成后的word文档线上保存路径fileid
	 * */
	public static String mergePoiDoc(final List<String> urls, final List<String> names, final String reportId, final String reportName) {
		// Delegates with a throwaway tips list, so per-file merge failures are dropped and only
		// the merged result's path comes back.
		return mergePoiDoc(urls, names, reportId, reportName, new ArrayList<String>(2));
	}

	/**合并word方法，采用poi实现
	 * 失败文件返回到tips中，告警提示
	 * @param urls word 文档线上地址
	 * @param names word文档名字
	 * @param reportId  操作word的上下文
	 * @param reportName 结果名字
	 * @param tips 合并失败的文件提示
	 * @return 合成后的word文档线上保存路径fileid
	 * */
	public static String mergePoiDoc(final List<String> urls, final List<String> names, final String reportId, final String reportName, List<String> tips) {
		String reportUrl = "";
		try {

			FileService service = FileServiceFactory.getAttachmentFileService();
			NiceXWPFDocument newDoc = null;
			// The document at index 0 becomes the base and each later one is merged into it; urls
			// and names are matched by index.
			for (int i = 0; i < urls.size(); i++) {
				// Each stream is closed at the end of its iteration; an error opening or parsing a
				// file, as opposed to merging it, escapes to the outer catch and aborts the whole
				// merge.
				try (InputStream in = service.getInputStream(urls.get(i))) {
				if (i != 0) {
					// The page break is appended before the sub document is parsed and merged, so
					// a file whose merge fails still leaves an extra break behind.
					newDoc.createParagraph().createRun().addBreak(BreakType.PAGE);
					// 要合并到这个Doc里面
					NiceXWPFDocument sub = new NiceXWPFDocument(in);
					try {
						// On failure newDoc keeps its previous value and the loop goes on with the
						// next file.
						newDoc = newDoc.merge(sub);
					} catch (Exception exception) {
						// names may be shorter than urls, so a 1-based label is the fallback; e.g.
						// a failure at i = 2 with two names is reported as "Number 3".
						String fileName = "Number " + (i + 1);
						if (names.size() > i) {
							fileName = names.get(i);
						}
						String msg = ResManager.loadKDString("按章节合并生成报告异常。", "ReportEditPlgin_14",
								"fi-bcm-formplugin", new Object[0]);
						tips.add(fileName + ":" + msg);
					}

				} else {
					newDoc = new NiceXWPFDocument(in);
				}
				}
			}
			// Reached only when urls is empty, since the first iteration either assigns newDoc or
			// throws.
			if (newDoc == null) {
				return "";
			}

			// 生成目录
			generateTOC(newDoc);

			// The whole document is serialized in memory for the upload; the stored name is built
			// from app "fidm", form "fidm_report_edit", the report id and reportName plus ".docx".
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			newDoc.write(baos);
			InputStream in = new ByteArrayInputStream(baos.toByteArray());
			FileItem fileItem = new FileItem(reportName, getAttachmentFileName("fidm", "fidm_report_edit", reportId, reportName + ".docx"), in);
			reportUrl = service.upload(fileItem);
			return reportUrl;
		} catch (Exception ex) {
			String msg = ResManager.loadKDString("按章节合并生成报告异常。", "ReportEditPlgin_14",
					"fi-bcm-formplugin", new Object[0]);
			logger.error(msg, ex);
			// The cause is only logged; callers get the localized message without it.
			throw new KDBizException(msg); 
		}
	}

	/**
	 * Tenant and account come from the current request context, so this must run where one is set.
	 */
	private static String getAttachmentFileName(String appId, String formId, Object pkId, String filename) {
		String tenantId = RequestContext.get().getTenantId();
		String accountId = RequestContext.get().getAccountId();
		return FileNameUtils.getAttachmentFileName(tenantId, accountId, appId, formId, pkId, filename);
	}
	/**
	 * 目录设置
	 * */
	private static void generateTOC(XWPFDocument document) {
		// Errors here are logged and swallowed, so the merged document is still uploaded, just
		// without a rewritten TOC.
		try {
		String findText = "Table of Contents";
		String replaceText = ResManager.loadKDString("目  录", "MergeDocPlugin_1",
				"fi-bcm-formplugin", new Object[0]);
			boolean flag = Boolean.FALSE;
			for (XWPFParagraph p : document.getParagraphs()) {
				for (XWPFRun r : p.getRuns()) {
					// Text is read from the run's own text position, but the replacement is
					// written at position 0.
					int pos = r.getTextPosition();
					String text = r.getText(pos);
					if (text != null && text.contains(findText)) {
						text = text.replace(findText, replaceText);
						p.setAlignment(ParagraphAlignment.CENTER);
						r.setText(text, 0);
						r.setBold(Boolean.TRUE);
						r.setFontSize(24);
						r.setItalic(Boolean.FALSE);
						r.setUnderline(UnderlinePatterns.NONE);
						// Existing run properties, highlight and shading are reused when present
						// so they are overridden rather than duplicated; the highlight is forced
						// to white and the shading fill cleared.
						CTRPr rPr = r.getCTR().isSetRPr() ? r.getCTR().getRPr() : r.getCTR().addNewRPr();
						(rPr.sizeOfHighlightArray() > 0 ? rPr.getHighlightArray(0) : rPr.addNewHighlight()).setVal(STHighlightColor.WHITE);
						CTShd ctShd = rPr.sizeOfShdArray() > 0 ? rPr.getShdArray(0) : rPr.addNewShd();
						ctShd.setFill(null);

						// The TOC field goes into the same paragraph as the heading; the \o "1-3"
						// switch collects heading levels 1 to 3 and \h makes entries hyperlinks.
						addTocFields(p, "TOC \\o \"1-3\" \\h \\z \\u");
						flag = Boolean.TRUE;
						// Only the first matching run is rewritten; flag then stops the outer loop
						// as well.
						break;
					}
				}
				if (flag) {
					break;
				}
			}

			if (flag) {
				// Only when a marker was found is the document told to update fields, so Word can
				// rebuild the table.
				document.enforceUpdateFields();
			}
		} catch (Exception ex) {
			logger.error("generateTOC fail", ex);
		}
	}

	/**
	 * Appends to the paragraph a line break, a simple field with the given instruction, another
	 * line break and a page break so the body starts on a new page. Errors are logged and
	 * swallowed, keeping whatever was already added.
	 */
	private static void addTocFields(XWPFParagraph paragraph, String fieldName) {
		try {
			paragraph.getCTP().addNewR().addNewBr();
			CTSimpleField ctSimpleField = paragraph.getCTP().addNewFldSimple();
			ctSimpleField.setInstr(fieldName);
			ctSimpleField.setDirty(PoiOoxmlUpdateUtil.getOn());
			CTR ctr = ctSimpleField.addNewR();
		
			// The field's placeholder run tells the user to update the field to build the latest
			// table of contents.
			ctr.addNewInstrText().setStringValue(ResManager.loadKDString(
					"请您单击本行文本，鼠标右键选择快捷菜单中的\"更新域\"，生成最新目录", "MergeDocPlugin_2",
					"fi-bcm-formplugin", new Object[0]));
			CTRPr ctrPr = ctr.getRPr() == null ? ctr.addNewRPr() : ctr.getRPr();
			// The light gray highlight sets the placeholder apart from the heading.
			ctrPr.addNewHighlight().setVal(STHighlightColor.LIGHT_GRAY);

			paragraph.getCTP().addNewR().addNewBr();
			paragraph.createRun().addBreak(BreakType.PAGE);
		} catch (Exception ex) {
			logger.error("addTocFields fail", ex);
		}

	}

}
