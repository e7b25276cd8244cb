// Stand-in for the host platform's form view: a form opened from its metadata (FormMetadata) with its plugins, data
// model, controls and page cache. It sends the plugins the host's events in the host's order (setView, initialize,
// registerListener, preOpenForm, the list columns, afterCreateNewData, beforeBindData, afterBindData, then the lists
// query their rows), records what it shows (messages, notifications, confirm boxes, shown forms, client commands, data returned to
// the parent) and hands the user's events to its controls and plugins (click, item click, value change, F7 select, link
// click, confirm answer, closed callback, custom event).
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.MessageTypes;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Button;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.Toolbar;
import kd.bos.form.control.TreeView;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.CustomEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.OnGetControlArgs;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListCardView;
import kd.bos.list.ListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.mvc.SessionManager;

public class FormView implements IFormView {
    private final FormShowParameter showParameter;
    private final FormMetadata metadata;
    private final FormView parent;
    private final FormViewPluginProxy proxy = new FormViewPluginProxy();
    private final FormDataModel model;
    private final IPageCache pageCache = new PageCache();
    private final Map<String, Control> controls = new LinkedHashMap<>();
    private final List<String[]> messages = new ArrayList<>();
    private final Map<String, ConfirmCallBackListener> confirms = new LinkedHashMap<>();
    private final List<FormShowParameter> shownForms = new ArrayList<>();
    private final List<String[]> actions = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private final List<Object[]> received = new ArrayList<>();
    private Object returnedData;
    private boolean closed;

    private FormView(FormShowParameter showParameter, FormMetadata metadata, FormView parent) {
        this.showParameter = showParameter;
        this.metadata = metadata;
        this.parent = parent;
        if (showParameter.getPageId() == null) {
            showParameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
        if (parent != null && showParameter.getParentPageId() == null) {
            showParameter.setParentPageId(parent.getPageId());
        }
        MainEntityType type = metadata == null ? new MainEntityType(showParameter.getFormId()) : metadata.getEntityType();
        this.model = new FormDataModel(type, this::firePropertyChanged);
        SessionManager.getCurrent().put(this);
    }

    /** A view with no form metadata behind it (a home page, an import dialog) under {@code parent}. */
    public static FormView blank(String formId, FormView parent) {
        FormShowParameter p = new FormShowParameter();
        p.setFormId(formId);
        FormView view = new FormView(p, null, parent);
        view.model.createNewData();
        return view;
    }

    /** Opens the form of {@code parameter} under {@code parent}, running its plugins up to afterBindData. */
    public static FormView open(FormShowParameter parameter, FormView parent) {
        FormMetadata md = FormMetadata.get(parameter.getFormId());
        if (parameter.getCaption() == null) {
            parameter.setCaption(md.getCaption());
        }
        FormView view = new FormView(parameter, md, parent);
        for (String className : md.getPlugins()) {
            try {
                view.proxy.getPlugIns().add((IFormPlugin) Class.forName(className).newInstance());
            } catch (ReflectiveOperationException e) {
                throw new IllegalStateException("plugin " + className + " of form " + md.getFormId() + ": " + e, e);
            }
        }
        md.getControls().forEach((key, type) -> view.controls.put(key, view.newControl(key, type)));
        EventObject e = new EventObject(view);
        for (IFormPlugin p : view.plugins()) {
            p.setView(view);
        }
        view.plugins().forEach(IFormPlugin::initialize);
        view.plugins().forEach(p -> p.registerListener(e));
        view.plugins().forEach(p -> p.preOpenForm(new PreOpenFormEventArgs(parameter)));
        view.createListColumns();
        if ("bill".equals(md.getType()) && parameter.getStatus() == OperationStatus.EDIT && parameter instanceof BillShowParameter
                && ((BillShowParameter) parameter).getPkId() != null) {
            view.model.load(((BillShowParameter) parameter).getPkId());
        } else {
            view.model.createNewData();
            view.plugins().forEach(p -> p.afterCreateNewData(e));
        }
        view.plugins().forEach(p -> p.beforeBindData(e));
        view.plugins().forEach(p -> p.afterBindData(e));
        view.controls.values().stream().filter(c -> c instanceof BillList).forEach(c -> ((BillList) c).refresh());
        return view;
    }

    private List<IFormPlugin> plugins() {
        return new ArrayList<>(proxy.getPlugIns());
    }

    private Control newControl(String key, String type) {
        Control c;
        switch (type) {
            case "button": c = new Button(); break;
            case "toolbar": c = newToolbar(); break;
            case "label": c = new Label(); break;
            case "search": c = new Search(); break;
            case "entrygrid": c = new EntryGrid(); break;
            case "treeview": c = new TreeView(); break;
            case "tab": c = new Tab(); break;
            case "custom": c = new CustomControl(); break;
            case "basedata": c = new BasedataEdit(); break;
            case "combo": c = new ComboEdit(); break;
            case "billlist": c = newBillList(); break;
            case "cardview": c = new ListCardView(); break;
            default: c = type.startsWith("tab:") ? newTab(type.substring(4)) : new Control(); break;
        }
        c.setKey(key);
        c.setView(this);
        return c;
    }

    /** A tab container showing its first tab page {@code first}. */
    private static Tab newTab(String first) {
        Tab tab = new Tab();
        tab.activeTab(first);
        return tab;
    }

    /** A toolbar; on a list form the list plugins get its item clicks without asking. */
    private Toolbar newToolbar() {
        Toolbar toolbar = new Toolbar();
        if ("list".equals(getFormType())) {
            plugins().stream().filter(p -> p instanceof AbstractListPlugin).forEach(p -> toolbar.addItemClickListener((AbstractListPlugin) p));
        }
        return toolbar;
    }

    private BillList newBillList() {
        BillList list = new BillList(metadata.getEntityId());
        for (String col : metadata.getListColumns()) {
            ListColumn c = new ListColumn();
            c.setKey(col);
            c.setListFieldKey(col);
            list.getColumns().add(c);
        }
        for (IFormPlugin p : plugins()) {
            if (p instanceof AbstractListPlugin) {
                AbstractListPlugin lp = (AbstractListPlugin) p;
                list.addSetFilterListener(lp::setFilter);
                list.addBeforePackageDataListener(lp::beforePackageData);
                list.addPackageDataListener(lp::packageData);
                list.addListRowClickListener(lp);
            }
        }
        return list;
    }

    /** The list plugins adjust the columns of the lists. */
    private void createListColumns() {
        for (Control c : new ArrayList<>(controls.values())) {
            if (c instanceof BillList) {
                List<IListColumn> cols = ((BillList) c).getColumns();
                for (IFormPlugin p : plugins()) {
                    if (p instanceof AbstractListPlugin) {
                        ((AbstractListPlugin) p).beforeCreateListColumns(new BeforeCreateListColumnsArgs(c, cols));
                    }
                }
            }
        }
    }

    private void firePropertyChanged(PropertyChangedArgs e) {
        plugins().forEach(p -> p.propertyChanged(e));
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    /** form, bill or list (FormMetadata); a view without metadata is a form. */
    public String getFormType() {
        return metadata == null ? "form" : metadata.getType();
    }

    @Override
    public String getEntityId() {
        return metadata == null ? showParameter.getFormId() : metadata.getEntityId();
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T extends Control> T getControl(String key) {
        Control c = controls.get(key);
        if (c == null && key != null && !key.equals(key.toLowerCase(java.util.Locale.ENGLISH))) {
            return getControl(key.toLowerCase(java.util.Locale.ENGLISH)); // control keys are lower case; callers may write them in capitals
        }
        if (c == null) {
            OnGetControlArgs e = new OnGetControlArgs(this, key);
            plugins().forEach(p -> p.onGetControl(e));
            c = e.getControl();
            if (c == null && key != null && model.getDataEntityType().getProperty(key) != null) {
                c = newControl(key, model.getDataEntityType().getProperty(key).isRef() ? "basedata" : "field");
            }
            if (c != null) {
                controls.put(key, c);
            }
        }
        return (T) c;
    }

    @Override
    public IPageCache getPageCache() {
        return pageCache;
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getMainView() {
        FormView v = this;
        while (v.parent != null) {
            v = v.parent;
        }
        return v;
    }

    @Override
    public IFormView getView(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return SessionManager.getCurrent().getView(pageId);
    }

    @SuppressWarnings("unchecked")
    @Override
    public <T> T getService(Class<T> type) {
        if (type == FormViewPluginProxy.class) {
            return (T) proxy;
        }
        if (type == IClientViewProxy.class) {
            // Client actions are only appended to actions as action and parameter text, and
            // nothing reaches a browser, unlike the platform's view, which sends them to the
            // client.
            return (T) (IClientViewProxy) (action, param) -> actions.add(new String[]{action, String.valueOf(param)});
        }
        throw new IllegalArgumentException("view service " + type.getName() + " is not available");
    }

    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getParentPageId() == null) {
            parameter.setParentPageId(getPageId());
        }
        // The form is only recorded in shownForms: no view is opened and none of its plugins run,
        // unlike the platform, which opens the form on the client.
        shownForms.add(parameter);
    }

    @Override
    public void showMessage(String msg, String detail, MessageTypes type) {
        // Kept in messages as a kind and text pair instead of being shown on the client as the
        // platform does; the message type is not used.
        messages.add(new String[]{"message", msg + (detail == null ? "" : " / " + detail)});
    }

    @Override
    public void showTipNotification(String msg) {
        messages.add(new String[]{"tip", msg});
    }

    @Override
    public void showTipNotification(String msg, Integer duration) {
        showTipNotification(msg);
    }

    @Override
    public void showSuccessNotification(String msg) {
        messages.add(new String[]{"success", msg});
    }

    @Override
    public void showErrorNotification(String msg) {
        messages.add(new String[]{"error", msg});
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options) {
        // The confirm box is only recorded, not shown to a user as on the platform; its answer
        // comes later through answerConfirm.
        messages.add(new String[]{"confirm", msg + " [" + options + "]"});
    }

    @Override
    public void showConfirm(String msg, MessageBoxOptions options, ConfirmCallBackListener listener) {
        showConfirm(msg, options);
        confirms.put(listener.getCallBackId(), listener);
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            // Enabled and visible states are only noted per key in these maps; the controls
            // themselves do not change, whereas the platform applies the state to them on the
            // client.
            enabled.put(key, enable);
        }
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    @Override
    public void updateView(String key) {
        actions.add(new String[]{"updateView", key});
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnedData = data;
    }

    /** Closes the view; the parent's close callback for it gets the data returned to the parent. */
    @Override
    public void close() {
        if (closed) {
            return;
        }
        closed = true;
        plugins().forEach(p -> p.pageRelease(new EventObject(this)));
        SessionManager.getCurrent().remove(getPageId());
        CloseCallBack cb = showParameter.getCloseCallBack();
        if (parent != null) {
            parent.received.add(new Object[]{showParameter.getFormId(), returnedData});
        }
        if (parent != null && cb != null) {
            parent.deliverClosed(cb, returnedData);
        }
    }

    @Override
    public void activate() {
        // Activating the page, opening a URL and sending form actions are only recorded in actions
        // here; the platform carries them out on the client.
        actions.add(new String[]{"activate", getPageId()});
    }

    @Override
    public void openUrl(String url) {
        actions.add(new String[]{"openUrl", url});
    }

    @Override
    public void sendFormAction(IFormView view) {
        actions.add(new String[]{"sendFormAction", view.getPageId()});
    }

    private void deliverClosed(CloseCallBack cb, Object data) {
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, cb.getActionId(), data);
        if (cb.getPlugin() instanceof IFormPlugin) {
            ((IFormPlugin) cb.getPlugin()).closedCallBack(e);
        } else {
            plugins().forEach(p -> p.closedCallBack(e));
        }
    }

    // The user's events, as the start gives them.

    public void click(String key) {
        this.<Control>getControl(required(key)).click();
    }

    public void itemClick(String toolbarKey, String itemKey) {
        this.<Toolbar>getControl(required(toolbarKey)).itemClick(itemKey);
    }

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    /** The user picks the record {@code id} in the F7 lookup of field {@code key}. */
    public void f7Select(String key, Object id) {
        DynamicProperty p = model.getDataEntityType().getProperty(key);
        // The lookup list from beforeF7Select is only recorded, not shown for the user to pick
        // from as on the platform, and the given id goes straight into the model.
        ListShowParameter lookup = this.<BasedataEdit>getControl(required(key)).beforeF7Select(p, p == null ? null : p.getRefEntity());
        shownForms.add(lookup);
        model.setValue(key, id);
    }

    public void hyperLinkClick(String listKey, String fieldName, Object pk) {
        this.<BillList>getControl(required(listKey)).clickHyperLink(fieldName, pk);
    }

    public void listRowClick(String listKey, Object pk) {
        this.<BillList>getControl(required(listKey)).clickRow(pk);
    }

    /** The user answers the confirm box {@code callBackId}. */
    public void answerConfirm(String callBackId, MessageBoxResult result) {
        ConfirmCallBackListener l = confirms.remove(callBackId);
        if (l == null) {
            throw new IllegalStateException("no confirm box " + callBackId + " is open on " + showParameter.getFormId());
        }
        l.getPlugin().confirmCallBack(new MessageBoxClosedEvent(this, callBackId, result));
    }

    /** A form this view showed with close callback {@code actionId} closes, returning {@code data}. */
    public void closedCallBack(String actionId, Object data) {
        for (FormShowParameter p : shownForms) {
            if (p.getCloseCallBack() != null && actionId.equals(p.getCloseCallBack().getActionId())) {
                deliverClosed(p.getCloseCallBack(), data);
                return;
            }
        }
        throw new IllegalStateException("no form shown by " + showParameter.getFormId() + " has close callback " + actionId);
    }

    public void customEvent(String key, String eventName, String eventArgs) {
        CustomEventArgs e = new CustomEventArgs(getControl(key), eventName, eventArgs);
        plugins().forEach(p -> p.customEvent(e));
    }

    private String required(String key) {
        if (getControl(key) == null) {
            throw new IllegalArgumentException("form " + showParameter.getFormId() + " has no control " + key);
        }
        return key;
    }

    // What the view shows.

    public List<String[]> getMessages() {
        return messages;
    }

    public List<FormShowParameter> getShownForms() {
        return shownForms;
    }

    public List<String[]> getActions() {
        return actions;
    }

    public Object getReturnedData() {
        return returnedData;
    }

    /** What the forms opened under this view returned when they closed: form id and data. */
    public List<Object[]> getReceived() {
        return received;
    }

    public boolean isClosed() {
        return closed;
    }

    public Map<String, Control> getControls() {
        return controls;
    }

    public Map<String, Boolean> getEnabled() {
        return enabled;
    }

    public Map<String, Boolean> getVisible() {
        return visible;
    }
}
