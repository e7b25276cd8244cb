/*
 * The page keeps all its state in the page cache: the chapter last loaded (written by subclasses
 * through setSelectNodeCache), the picked chapter waiting to load, the chapter remembered for the
 * editor, the locked chapter id and the chapter count. Creating the page fills the tree and then
 * calls dataInit. A click stores the pick, puts focus back on the loaded chapter and calls
 * isDocChanged, whose answer must reach isDocChangedResult; confirmCallBack then focuses the pick
 * and calls dataInit again. The lock from lockChapter is dropped when another chapter is locked or
 * the page is released.
 */
package kd.fi.bcm.formplugin.disclosure.base;

import java.util.EventObject;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.tree.TreeNode;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Label;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.util.StringUtils;
import kd.fi.bcm.business.disclosure.enums.WordViewEnum;
import kd.fi.bcm.business.serviceHelper.MutexServiceHelper;
import kd.fi.bcm.common.json.JacksonUtils;
import kd.fi.bcm.common.util.LongUtil;
import kd.fi.bcm.formplugin.AbstractBaseDMFormPlugin;
import kd.fi.bcm.formplugin.disclosure.chapter.DesignChapterHelper;

/**
 * Base of the template design pages: a tree of the template's chapters beside the document editor
 * (a front-end control). Picking another chapter asks the editor whether the document changed
 * before the new chapter is loaded; the editor's events reach evSave and evDocumentChanged; the
 * chapter being edited is locked for this page.
 */
public abstract class AbstractDesignPlugin extends AbstractBaseDMFormPlugin implements TreeNodeClickListener {

    private static final String CHAPTER_TREE = "chaptertree";
    private static final String CTL_EDITOR = "customcontrolap";
    /**
     * TreeNode JSON of the chapter last loaded; treeNodeClick compares each click with it and
     * refocuses it while a change is pending.
     */
    private static final String KEY_SELECTNODE = "KEY_DESIGN_SELECTNODE";
    /**
     * TreeNode JSON of the picked node not yet loaded, which confirmCallBack focuses on Yes.
     */
    private static final String KEY_SELECTNODE_NEW = "KEY_DESIGN_SELECTNODE_NEW";
    private static final String KEY_CHAPTER_VUE = "KEY_CHAPTER_VUE";
    /**
     * Id of the chapter this page holds the lock on; lockChapter and pageRelease release it with
     * the same entity and operation.
     */
    private static final String KEY_LOCKED = "KEY_LOCKED_CHAPTER";
    private static final String CALLBACK_CHANGE_CHAPTER = "changechapter";
    private static final String LOCK_ENTITY = "fidm_webdesign";
    private static final String LOCK_OPERATION = "modify";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        TreeView tree = getControl(CHAPTER_TREE);
        // Without this registration treeNodeClick never runs, and a new pick skips the change
        // check.
        tree.addTreeNodeClickListener(this);
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // dataInit loads the selected chapter, so the tree and its focus must exist before it
        // runs.
        refreshChapterTree();
        dataInit();
    }

    @Override
    public Long getDMModelId() {
        return getDmModelId();
    }

    public Long getDmModelId() {
        return LongUtil.toLong(getFormCustomParam("KEY_MODEL_ID"));
    }

    protected Long getTemplateId() {
        return LongUtil.toLong(getFormCustomParam("templateID"));
    }

    /**
     * Fills the chapter tree under a root "0" and focuses the first chapter.
     */
    private void refreshChapterTree() {
        // Each map gives a chapter's "id" and "text", and every chapter becomes a direct child of
        // the root, so the tree is one level deep.
        List<Map<String, String>> chapters = DesignChapterHelper.getChapterTreeList(getDmModelId(), getTemplateId(), "chapter_all", getUserId());
        TreeView tree = getControl(CHAPTER_TREE);
        tree.deleteAllNodes();
        TreeNode root = node("0", String.valueOf(getFormCustomParam("fileName")), "");
        chapters.forEach(chapter -> root.addChild(node(chapter.get("id"), chapter.get("text"), "0")));
        tree.addNode(root);
        // With no chapters the root "0" keeps focus, which getSelectChapterId reads as no chapter.
        tree.focusNode(chapters.isEmpty() ? root : root.getChildren().get(0));
        // Chapter count read by getNoChapterMsg.
        getPageCache().put("KEY_CHAPTER_SIZE", String.valueOf(chapters.size()));
    }

    private static TreeNode node(String id, String text, String parentId) {
        TreeNode node = new TreeNode();
        node.setId(id);
        node.setText(text);
        node.setParentid(parentId);
        return node;
    }

    protected String getNoChapterMsg() {
        String size = getPageCache().get("KEY_CHAPTER_SIZE");
        // Empty text means chapters exist; the message appears only when the count is missing or
        // zero.
        return StringUtils.isEmpty(size) || "0".equals(size)
                ? ResManager.loadKDString("无章节数据，请重新选择章节。", "AbstractDesignPlugin_16", "fi-bcm-formplugin") : "";
    }

    protected Map<String, Object> getSelectNode() {
        TreeView tree = getControl(CHAPTER_TREE);
        return tree.getTreeState().getFocusNode();
    }

    protected Long getSelectChapterId() {
        TreeView tree = getControl(CHAPTER_TREE);
        String id = tree.getTreeState().getFocusNodeId();
        // Any id other than empty or "0" goes through Long.valueOf, so a non-numeric node id
        // throws NumberFormatException.
        return StringUtils.isEmpty(id) || "0".equals(id) ? null : Long.valueOf(id);
    }

    protected void setSelectNodeCache(Object selectNode) {
        getPageCache().put(KEY_SELECTNODE, JacksonUtils.toJson(selectNode));
    }

    /**
     * Shows the number and name of the chapter being edited.
     */
    protected void displayChapterInfo() {
        Long chapterId = getSelectChapterId();
        DynamicObject chapter = chapterId == null ? null : DesignChapterHelper.getChapterInfo(chapterId);
        Label label = getControl("chapterinfo");
        if (label != null) {
            // For example, number "1.2" and name "Scope" show as "1.2 Scope"; with no chapter the
            // label is cleared.
            label.setText(chapter == null ? "" : chapter.getString("number") + " " + chapter.getString("name"));
        }
    }

    protected void SendToVue(Object data) {
        CustomControl editor = getView().getControl(CTL_EDITOR);
        editor.setData(data);
    }

    protected void cacheChapterIdForVue() {
        Long chapterId = getSelectChapterId();
        getPageCache().put(KEY_CHAPTER_VUE, chapterId == null ? null : chapterId.toString());
    }

    protected Long getChapterIdForVue() {
        Long chapterId = getSelectChapterId();
        // The focused chapter wins; when focus is on the root (null) or the id is 0, the id cached
        // by cacheChapterIdForVue is used. For example, with the root focused and "105" cached,
        // the result is 105.
        return chapterId == null || chapterId == 0 ? LongUtil.toLong(getPageCache().get(KEY_CHAPTER_VUE)) : chapterId;
    }

    /**
     * Locks the chapter being edited for this page, releasing the one locked before; a chapter
     * another user holds stays readable only.
     */
    protected void lockChapter() {
        Long chapterId = getSelectChapterId();
        String locked = getPageCache().get(KEY_LOCKED);
        // There is nothing to do without a chapter, or when this page already holds this chapter's
        // lock.
        if (chapterId == null || String.valueOf(chapterId).equals(locked)) {
            return;
        }
        // Releasing the old lock first keeps the page at no more than one chapter lock.
        if (StringUtils.isNotEmpty(locked)) {
            MutexServiceHelper.release(locked, LOCK_ENTITY, LOCK_OPERATION);
            getPageCache().remove(KEY_LOCKED);
        }
        // Only a granted lock is cached, so a failed request leaves nothing for pageRelease to
        // release.
        if (MutexServiceHelper.request(String.valueOf(chapterId), LOCK_ENTITY, LOCK_OPERATION)) {
            getPageCache().put(KEY_LOCKED, String.valueOf(chapterId));
        } else {
            getView().showTipNotification(ResManager.loadKDString("当前章节已锁定，请使用查看方式查看。", "AbstractReportPlugin_1", "fi-bcm-formplugin"));
        }
    }

    @Override
    public void pageRelease(EventObject e) {
        String locked = getPageCache().get(KEY_LOCKED);
        // The lock is released so the chapter is not left locked after the page closes.
        if (StringUtils.isNotEmpty(locked)) {
            MutexServiceHelper.release(locked, LOCK_ENTITY, LOCK_OPERATION);
        }
        super.pageRelease(e);
    }

    /**
     * Another chapter picked: the old one stays focused until the editor tells whether its
     * document changed (isDocChangedResult).
     */
    @Override
    public void treeNodeClick(TreeNodeEvent evt) {
        Long chapterId = getSelectChapterId();
        TreeNode old = JacksonUtils.fromJson(getPageCache().get(KEY_SELECTNODE), TreeNode.class);
        // A click on the root, or on the chapter already loaded, changes nothing.
        if (chapterId == null || old != null && String.valueOf(chapterId).equals(old.getId())) {
            return;
        }
        // The pick is cached before focus moves back, because the focus is the only other place
        // that holds it.
        getPageCache().put(KEY_SELECTNODE_NEW, JacksonUtils.toJson(getSelectNode()));
        // With a real chapter loaded, its document may hold unsaved edits, so focus returns to it
        // until the editor answers; with no chapter or the root, there is nothing to lose.
        if (old != null && !"0".equals(old.getId())) {
            TreeView tree = getControl(CHAPTER_TREE);
            tree.focusNode(old);
            isDocChanged();
        } else {
            isDocChangedResult(false);
        }
    }

    /**
     * Asks before a changed document is left; unchanged, goes on to the picked chapter at once.
     */
    protected void isDocChangedResult(boolean isChanged) {
        if (isChanged) {
            getView().showConfirm(ResManager.loadKDString("数据已修改，本操作会丢失修改的内容，是否确认继续？", "AbstractDesignPlugin_18", "fi-bcm-formplugin"),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener(CALLBACK_CHANGE_CHAPTER, this));
        } else {
            // The unchanged case fakes a Yes close event, so both paths load the pick through
            // confirmCallBack.
            confirmCallBack(new MessageBoxClosedEvent(this, CALLBACK_CHANGE_CHAPTER, MessageBoxResult.Yes.getValue()));
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        // Cancel, or any other callback, leaves the old chapter focused and loaded.
        if (CALLBACK_CHANGE_CHAPTER.equals(evt.getCallBackId()) && evt.getResult() == MessageBoxResult.Yes) {
            TreeNode next = JacksonUtils.fromJson(getPageCache().get(KEY_SELECTNODE_NEW), TreeNode.class);
            if (next != null) {
                TreeView tree = getControl(CHAPTER_TREE);
                tree.focusNode(next);
            }
            dataInit();
        }
    }

    @Override
    public void customEvent(CustomEventArgs evt) {
        super.customEvent(evt);
        String eventName = evt.getEventName();
        // Event names are compared with the constant names through toString; no other event is
        // handled here.
        if (DisclosureConstants.CallBackType.EVENT_SAVE.toString().equals(eventName)) {
            evSave(evt.getEventArgs());
        } else if (DisclosureConstants.CallBackType.EVENT_DOCUMENT_CHANGED.toString().equals(eventName)) {
            evDocumentChanged(evt.getEventArgs());
        }
    }

    @Override
    protected abstract WordViewEnum getWordView();

    /**
     * Loads the selected chapter into the editor.
     */
    protected abstract void dataInit();

    protected abstract void evSave(String eventArgs);

    /**
     * Asks the editor whether the document changed; it answers through evDocumentChanged.
     */
    protected abstract void isDocChanged();

    protected abstract void evDocumentChanged(String eventArgs);
}
