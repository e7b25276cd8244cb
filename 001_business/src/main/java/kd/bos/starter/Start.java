// Stand-in for the host platform's part of a run, in one command: opens the store from the entity metadata, loads a
// data file (and builds the cube of each model it holds), sets the request context, then opens a form and fires the
// user's events on it, or calls a web-API plugin, or runs a scheduled task; prints what the view shows and the rows written.
// It lives beside the module's business code because it builds each model's cube through the module's own OlapServiceHelper.
//
//   Start [--data FILE] [--user ID] [--org ID] [--account ID] [--app APP_ID] [--watch ENTITY,...] MODE ...
//   MODE  form FORM_ID [param:KEY=VALUE] [pk=ID] [EVENT ...]   (the form is opened in application APP_ID, e.g. fidm)
//         webapi PLUGIN_CLASS JSON_PARAMS
//         task TASK_CLASS [JSON_PARAMS]
//   EVENT set:FIELD=VALUE          value change        click:KEY                 button click
//         item:TOOLBAR/ITEM        toolbar item click  link:LIST/FIELD/PK        hyperlink click
//         row:LIST/PK              list row click      f7:FIELD=ID               F7 select
//         confirm:CALLBACK=Yes|No  confirm answer      closed:ACTION=JSON        closed callback
//         custom:KEY/NAME=ARGS     custom event
//         tab:KEY=TAB              tab selected        node:TREE=ID              tree node click
//         search:KEY=TEXT          search entered      rows:GRID=0,1             entry rows selected
//         import:PLUGIN_CLASS=FILE import of a file    open                      opens the form last shown
//         back                     later events go to the parent view again (after open they go to the opened form)
// VALUE is JSON where it parses (integers are longs), else the text itself. A business error (KDBizException) an
// event raises is shown on the view as an error, as the host does.
// The data file (JSON): {"rows": {"<entity>": [{"<field>": value, "<entry>": [{...}]}]},
//   "cells": [{"cube": "<cube number>", "members": {"<dimension>": "<member>"}, "measure": "FMONEY", "value": 1}]}
// Each bcm_model row of the file gets its cube (measures, dimensions, members and their aggregation), as the module
// builds it, before the cells go in. An import file: {"option": {...}, "rows": [{...}]}; its rows go through the plugin's beforeSave and save.
package kd.bos.starter;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.alibaba.fastjson.serializer.SerializerFeature;
import java.io.File;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import kd.bos.bill.AbstractBillWebApiPlugin;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.Store;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.plugin.ImportLogger;
import kd.bos.exception.KDBizException;
import kd.bos.ext.form.control.CustomControl;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Label;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.plugin.impt.BatchImportPlugin;
import kd.bos.form.plugin.impt.ImportBillData;
import kd.bos.form.plugin.impt.ImportContext;
import kd.bos.list.BillList;
import kd.bos.mvc.form.FormView;
import kd.bos.mvc.form.PageCache;
import kd.bos.orm.query.QFilter;
import kd.bos.schedule.executor.AbstractTask;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.fi.bcm.business.dimension.helper.DynamicComputingServiceHelper;
import kd.fi.bcm.business.serviceHelper.OlapServiceHelper;
import kd.fi.bcm.common.Tuple;
import kd.fi.bcm.common.cache.IDNumberTreeNode;
import kd.fi.bcm.common.cache.MemberReader;
import kd.fi.bcm.common.enums.AggOprtEnum;
import org.apache.commons.io.FileUtils;

/**
 * One run: the entities it watches, their rows taken before the mode ran, and every form it
 * opened, in opening order.
 */
public final class Start {
    private final Set<String> watched = new LinkedHashSet<>();
    private final Map<String, Map<Object, Map<String, Object>>> before = new LinkedHashMap<>();
    private final List<FormView> opened = new ArrayList<>();

    private Start() {
    }

    public static void main(String[] args) throws Exception {
        new Start().run(args);
    }

    private void run(String[] args) throws Exception {
        Map<String, String> opts = new LinkedHashMap<>();
        int i = 0;
        // Options come in "--name value" pairs until the first argument without "--", which is the
        // mode. A repeated option keeps its last value. A lone "--x" at the end is read as the
        // mode.
        while (i + 1 < args.length && args[i].startsWith("--")) {
            opts.put(args[i].substring(2), args[i + 1]);
            i += 2;
        }
        // No mode is left after the options.
        if (i >= args.length) {
            throw new IllegalArgumentException("usage: Start [--data FILE] [--user ID] [--org ID] [--account ID] [--app APP_ID] [--watch ENTITY,...] form|webapi|task ...");
        }
        // The store is opened before the context and data, since loading and every lookup below
        // query it.
        Store.init();
        RequestContext rc = RequestContext.create(true);
        // The defaults are user 1, org 1 and account "demo".
        rc.setUserId(opts.getOrDefault("user", "1"));
        rc.setOrgId(Long.parseLong(opts.getOrDefault("org", "1")));
        rc.setAccountId(opts.getOrDefault("account", "demo"));
        if (opts.containsKey("data")) {
            watched.addAll(loadData(opts.get("data")));
        }
        // The user name is looked up only after the data is loaded, so a user row from the data
        // file is found.
        rc.setUserName(UserServiceHelper.getUsernameByUserid(rc.getCurrUserId()));
        if (opts.containsKey("watch")) {
            Collections.addAll(watched, opts.get("watch").split(","));
        }
        // Snapshots are taken after loading, so "written" shows only what the mode itself writes,
        // not the file's rows.
        for (String entity : watched) {
            before.put(entity, snapshot(entity));
        }
        String mode = args[i];
        List<String> rest = new ArrayList<>();
        for (int k = i + 1; k < args.length; k++) {
            rest.add(args[k]);
        }
        switch (mode) {
            case "form":
                runForm(rest, opts.get("app"));
                break;
            case "webapi":
                // A missing plugin class or parameter argument fails here with an index error. The
                // parameters must parse as a JSON object for the cast.
                AbstractBillWebApiPlugin api = (AbstractBillWebApiPlugin) Class.forName(rest.get(0)).newInstance();
                print("web API answer", api.doCustomService((Map<String, Object>) value(rest.get(1))));
                break;
            case "task":
                AbstractTask task = (AbstractTask) Class.forName(rest.get(0)).newInstance();
                // A task without parameters gets an empty map.
                task.execute(rc, rest.size() > 1 ? JSON.parseObject(rest.get(1)) : new LinkedHashMap<>());
                print("task", rest.get(0) + " done");
                break;
            default:
                throw new IllegalArgumentException("unknown mode " + mode + " (form, webapi or task)");
        }
        printWritten();
    }

    private static String read(String path) throws java.io.IOException {
        return FileUtils.readFileToString(new File(path), StandardCharsets.UTF_8);
    }

    /** Saves the rows of the data file at the path (tests load it too), builds the cube of each model among them, then
     * writes its cells into the cube store. Answers the entities written. */
    public static Set<String> loadData(String path) throws java.io.IOException {
        // All rows are saved before any cube is built, because buildCube reads the model,
        // dimensions and members back from the store. Cubes are built before the cells go in, so
        // each cell's cube exists.
        JSONObject data = JSON.parseObject(read(path));
        Set<String> entities = new LinkedHashSet<>();
        JSONObject rows = data.getJSONObject("rows");
        if (rows != null) {
            for (String entity : rows.keySet()) {
                entities.add(entity);
                JSONArray list = rows.getJSONArray(entity);
                List<DynamicObject> objs = new ArrayList<>();
                for (int k = 0; k < list.size(); k++) {
                    // Each entity's rows are saved in one call, in file order. Every entity key is
                    // answered, even one with an empty list.
                    DynamicObject o = BusinessDataServiceHelper.newDynamicObject(entity);
                    fill(o, list.getJSONObject(k));
                    objs.add(o);
                }
                SaveServiceHelper.save(objs.toArray(new DynamicObject[0]));
            }
        }
        // Only the file's bcm_model rows get cubes. A row without an id fails inside the try and
        // is reported like any other model without a cube.
        JSONArray models = rows == null ? null : rows.getJSONArray("bcm_model");
        for (int k = 0; models != null && k < models.size(); k++) {
            try {
                buildCube(models.getJSONObject(k).getLong("id"));
            } catch (RuntimeException e) {
                // A file may hold a model with only the dimensions its screens need; such a model has no cube.
                System.err.println("no cube for model " + models.getJSONObject(k).getString("number") + ": " + e);
            }
        }
        JSONArray cells = data.getJSONArray("cells");
        if (cells != null && !cells.isEmpty()) {
            CubeCells.load(cells);
        }
        return entities;
    }

    /** The model's cube, as the module builds it: the cube and its measures, each dimension with its members and their
     * aggregation under their parents, the entities under each parent, and the scenarios' storage types. */
    private static void buildCube(long modelId) {
        // A model id with no row leaves model null; the failure is reported by the caller as no
        // cube.
        DynamicObject model = QueryServiceHelper.queryOne("bcm_model", "id,number,name,shownumber,issourcemeasure,islockmeasure,datasource.id",
                new QFilter("id", "=", modelId).toArray());
        String cube = model.getString("number");
        OlapServiceHelper.createCubeSchemes(model);
        for (DynamicObject dim : MemberReader.getDimDyoByModelId(modelId).values()) {
            String dimNum = dim.getString("number");
            List<Tuple<String, Integer, String>> members = new ArrayList<>();
            for (IDNumberTreeNode n : MemberReader.getAllNodeByDimNum(dimNum, cube)) {
                // Top members, with no parent or the not-found node as parent, are created with a
                // null parent.
                String parent = n.getParent() == null || n.getParent() == IDNumberTreeNode.NotFoundTreeNode ? null : n.getParent().getNumber();
                members.add(Tuple.create(n.getNumber(), AggOprtEnum.getAggOprtEnumByname(n.getAggOprt()).getIntSign(), parent));
            }
            OlapServiceHelper.batchCreateDimensionSchemes(cube, dimNum, dim.getString("shortnumber"), members);
        }
        // Once every dimension is built, each Entity member that has a parent is created again by
        // its parent-son number. Top entities are skipped.
        for (IDNumberTreeNode n : MemberReader.getAllNodeByDimNum("Entity", cube)) {
            if (n.getParent() != null && n.getParent() != IDNumberTreeNode.NotFoundTreeNode) {
                OlapServiceHelper.createMember(cube, "Entity", n.getParent_SonNumber());
            }
        }
        // Runs last, after the cube and all its members exist.
        DynamicComputingServiceHelper.syncModel(modelId);
    }

    private static void fill(DynamicObject o, JSONObject row) {
        for (String key : row.keySet()) {
            DynamicProperty p = o.getDynamicObjectType().getProperty(key);
            // Entry keys are filled recursively, one new entry row per array item.
            if (p != null && p.isCollection()) {
                DynamicObjectCollection entries = o.getDynamicObjectCollection(key);
                JSONArray items = row.getJSONArray(key);
                for (int k = 0; k < items.size(); k++) {
                    fill(entries.addNew(), items.getJSONObject(k));
                }
            } else if (p != null && "date".equals(p.getType()) && row.get(key) instanceof String) {
                o.set(key, date(row.getString(key)));
            } else {
                o.set(key, plain(row.get(key)));
            }
        }
    }

    private static Date date(String text) {
        try {
            // Text longer than 10 characters is read with the time part, otherwise as a bare date.
            // Both use the default time zone and a lenient parser.
            return new SimpleDateFormat(text.length() > 10 ? "yyyy-MM-dd HH:mm:ss" : "yyyy-MM-dd").parse(text);
        } catch (java.text.ParseException e) {
            throw new IllegalArgumentException("date " + text, e);
        }
    }

    /** The value with its integers as longs, in nested maps and lists too (ids are longs). */
    private static Object plain(Object v) {
        // Changes maps and lists in place. Integer and BigInteger become Long at any depth, so ids
        // compare with the platform's long keys.
        if (v instanceof Map) {
            ((Map<Object, Object>) v).replaceAll((k, x) -> plain(x));
        } else if (v instanceof List) {
            ((List<Object>) v).replaceAll(Start::plain);
        }
        return v instanceof Integer || v instanceof BigInteger ? (Object) ((Number) v).longValue() : v;
    }

    /** A command-line value or web-API parameter map: JSON where it parses (integers as longs), else the text. */
    public static Object value(String text) {
        // Empty text is returned as it is, without parsing.
        if (text.isEmpty()) {
            return text;
        }
        try {
            // For example, "12" gives 12L, "true" a Boolean, "{\"a\":1}" a map with 1L, and "abc",
            // which does not parse, the text.
            return plain(JSON.parse(text));
        } catch (RuntimeException e) {
            return text;
        }
    }

    private void runForm(List<String> args, String appId) throws Exception {
        FormShowParameter p = new FormShowParameter();
        List<String> events = new ArrayList<>();
        // The first argument is the form id. param:, pk= and events may follow in any order, and
        // events fire in the order given.
        for (String a : args.subList(1, args.size())) {
            if (a.startsWith("param:")) {
                // Splits at the first "=" only, so a value may hold "=". A param without "=" fails
                // with an index error.
                String[] kv = a.substring(6).split("=", 2);
                p.setCustomParam(kv[0], value(kv[1]));
            } else if (a.startsWith("pk=")) {
                // pk= swaps in a bill parameter in edit status that carries the params gathered so
                // far. Later params go onto the bill parameter.
                BillShowParameter bill = new BillShowParameter();
                bill.setPkId(value(a.substring(3)));
                bill.setStatus(OperationStatus.EDIT);
                bill.setCustomParams(p.getCustomParams());
                p = bill;
            } else {
                events.add(a);
            }
        }
        // The form and app ids are set after the loop, because pk= may have replaced p.
        p.setFormId(args.get(0));
        p.setAppId(appId);
        // The form opens under a blank "home" view, which takes what the form returns and is
        // printed last.
        FormView home = FormView.blank("home", null);
        FormView view = FormView.open(p, home);
        opened.add(view);
        String entity = view.getEntityId();
        // The form's own entity is watched when it is stored. It is snapshotted now, before the
        // events, so their writes show.
        if (!watched.contains(entity) && isStored(entity)) {
            watched.add(entity);
            before.put(entity, snapshot(entity));
        }
        for (String e : events) {
            System.out.println("> " + e);
            try {
                // open and back change which view the later events go to.
                view = fire(view, e);
            } catch (KDBizException ex) {
                // The host shows a business error raised by a plugin's event handler, and the page stays open.
                view.showErrorNotification(ex.getMessage());
            }
        }
        for (FormView v : opened) {
            printView(v);
        }
        printView(home);
    }

    private static boolean isStored(String entity) {
        try {
            // Any failure while looking up the metadata counts as not stored.
            return EntityMetadataCache.getDataEntityType(entity) != null;
        } catch (RuntimeException e) {
            return false;
        }
    }

    private FormView fire(FormView view, String event) throws Exception {
        if ("open".equals(event)) {
            // Opens the last form the current view showed, as its child. If it showed none, this
            // fails with an index error.
            List<FormShowParameter> shown = view.getShownForms();
            FormView child = FormView.open(shown.get(shown.size() - 1), view);
            opened.add(child);
            return child;
        }
        if ("back".equals(event)) {
            // back from the first form leads to home.
            return (FormView) view.getParentView();
        }
        // Every other event needs "kind:". Without a colon, the substring fails.
        int colon = event.indexOf(':');
        String kind = event.substring(0, colon);
        String body = event.substring(colon + 1);
        // kv splits at the first "=", path splits the left side at "/". For example,
        // link:list/billno/100 gives path [list, billno, 100]. custom:KEY/NAME=ARGS gives path
        // [KEY, NAME], and ARGS stays raw text.
        String[] kv = body.split("=", 2);
        String[] path = kv[0].split("/");
        switch (kind) {
            case "set": view.setValue(kv[0], value(kv[1])); break;
            // click takes the whole body, "=" included.
            case "click": view.click(body); break;
            case "item": view.itemClick(path[0], path[1]); break;
            case "link": view.hyperLinkClick(path[0], path[1], value(path[2])); break;
            case "row": view.listRowClick(path[0], value(path[1])); break;
            case "f7": view.f7Select(kv[0], value(kv[1])); break;
            case "confirm": view.answerConfirm(kv[0], MessageBoxResult.valueOf(kv[1])); break;
            case "closed": view.closedCallBack(kv[0], kv.length > 1 ? value(kv[1]) : null); break;
            case "custom": view.customEvent(path[0], path[1], kv.length > 1 ? kv[1] : null); break;
            case "tab": view.<Tab>getControl(kv[0]).select(kv[1]); break;
            case "node": view.<TreeView>getControl(kv[0]).clickNode(kv[1]); break;
            case "search": view.<Search>getControl(kv[0]).enter(kv[1]); break;
            // rows:entry=0,2 selects entry rows 0 and 2.
            case "rows": view.<EntryGrid>getControl(kv[0]).selectRows(Arrays.stream(kv[1].split(",")).mapToInt(Integer::parseInt).toArray()); break;
            // The import file path is read relative to the working directory.
            case "import": runImport(view, kv[0], JSON.parseObject(read(kv[1]))); break;
            default: throw new IllegalArgumentException("unknown event " + event);
        }
        return view;
    }

    /** An import started from {@code view}: the rows go through the plugin in an import dialog under it. */
    private void runImport(FormView view, String pluginClass, JSONObject file) throws Exception {
        BatchImportPlugin plugin = (BatchImportPlugin) Class.forName(pluginClass).newInstance();
        // A file without "option" gets an empty option map.
        Map<String, Object> option = file.getJSONObject("option") == null ? new LinkedHashMap<>() : file.getJSONObject("option");
        // The import dialog is a blank view under the view the import started from, as the host
        // opens it.
        FormView dialog = FormView.blank("bos_importentity", view);
        plugin.setContext(RequestContext.get(), new ImportContext(dialog, view.getEntityId(), option), new ArrayList<>());
        List<ImportBillData> rows = new ArrayList<>();
        // A file without "rows" fails here.
        JSONArray list = file.getJSONArray("rows");
        for (int k = 0; k < list.size(); k++) {
            rows.add(new ImportBillData(list.getJSONObject(k)));
        }
        ImportLogger logger = new ImportLogger();
        print("import results", plugin.importData(rows, logger));
        print("import failed rows", logger.getErrors());
    }

    private static void printView(FormView view) {
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("caption", view.getFormShowParameter().getCaption());
        // List forms have no data entity, so they print no values.
        if (!"list".equals(view.getFormType())) {
            out.put("values", values(view.getModel().getDataEntity()));
        }
        Map<String, Object> controls = new LinkedHashMap<>();
        for (Map.Entry<String, Control> c : view.getControls().entrySet()) {
            Object state = controlState(c.getValue());
            if (state != null) {
                controls.put(c.getKey(), state);
            }
        }
        out.put("controls", controls);
        out.put("enabled", view.getEnabled());
        out.put("visible", view.getVisible());
        out.put("pageCache", ((PageCache) view.getPageCache()).getValues());
        List<String> messages = new ArrayList<>();
        for (String[] m : view.getMessages()) {
            messages.add("[" + m[0] + "] " + m[1]);
        }
        out.put("messages", messages);
        List<Map<String, Object>> shown = new ArrayList<>();
        for (FormShowParameter s : view.getShownForms()) {
            Map<String, Object> f = new LinkedHashMap<>();
            f.put("formId", s.getFormId());
            f.put("caption", s.getCaption());
            f.put("showType", s.getOpenStyle().getShowType());
            f.put("customParams", s.getCustomParams());
            f.put("closeCallBack", s.getCloseCallBack() == null ? null : s.getCloseCallBack().getActionId());
            shown.add(f);
        }
        out.put("shownForms", shown);
        List<String> actions = new ArrayList<>();
        for (String[] a : view.getActions()) {
            actions.add(a[0] + " " + a[1]);
        }
        out.put("clientCommands", actions);
        out.put("returnedToParent", view.getReturnedData());
        out.put("receivedFromClosedForms", view.getReceived());
        out.put("closed", view.isClosed());
        // Null, false and empty entries are dropped, so an absent key means one of these.
        out.values().removeIf(v -> v == null || Boolean.FALSE.equals(v) || v instanceof Map && ((Map<?, ?>) v).isEmpty()
                || v instanceof List && ((List<?>) v).isEmpty());
        print("form " + view.getFormShowParameter().getFormId() + " (page " + view.getPageId() + ")", out);
    }

    /**
     * Only labels, custom controls, bill lists and trees print a state. Any other control gives
     * null and is left out.
     */
    private static Object controlState(Control c) {
        if (c instanceof Label) {
            return ((Label) c).getText();
        }
        if (c instanceof CustomControl) {
            return ((CustomControl) c).getData();
        }
        if (c instanceof BillList) {
            Map<String, Object> list = new LinkedHashMap<>();
            list.put("rows", ((BillList) c).getShownRows());
            list.put("selected", ((BillList) c).getSelectedRows().getPrimaryKeyValues());
            return list;
        }
        if (c instanceof TreeView) {
            return ((TreeView) c).getNodes();
        }
        return null;
    }

    private static Map<String, Object> values(DynamicObject o) {
        Map<String, Object> out = new LinkedHashMap<>();
        if (o == null) {
            return out;
        }
        for (IDataEntityProperty p : o.getDynamicObjectType().getProperties()) {
            Object v = o.get(p.getName());
            if (v instanceof DynamicObject) {
                DynamicObject ref = (DynamicObject) v;
                // A reference prints as "pk number" when it has a number, otherwise as its pk
                // alone.
                v = ref.containsProperty("number") ? ref.getPkValue() + " " + ref.getString("number") : ref.getPkValue();
            } else if (v instanceof LocaleString) {
                v = ((LocaleString) v).getLocaleValue();
            } else if (v instanceof DynamicObjectCollection) {
                List<Object> rows = new ArrayList<>();
                for (DynamicObject row : (DynamicObjectCollection) v) {
                    rows.add(values(row));
                }
                v = rows;
            }
            out.put(p.getName(), v);
        }
        return out;
    }

    private static Map<Object, Map<String, Object>> snapshot(String entity) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entity);
        StringBuilder fields = new StringBuilder();
        for (IDataEntityProperty p : type.getProperties()) {
            // Only non-collection fields are queried, so entry rows take no part in the written
            // diff.
            if (!((DynamicProperty) p).isCollection()) {
                fields.append(fields.length() == 0 ? "" : ",").append(p.getName());
            }
        }
        Map<Object, Map<String, Object>> rows = new LinkedHashMap<>();
        for (DynamicObject row : QueryServiceHelper.query(entity, fields.toString(), new QFilter[0])) {
            // Keys are the pk as text, so both snapshots key alike whatever the pk's type.
            rows.put(String.valueOf(row.getPkValue()), values(row));
        }
        return rows;
    }

    /** The watched entities' rows added, changed or removed since the data was loaded. */
    private void printWritten() {
        Map<String, Object> out = new LinkedHashMap<>();
        for (String entity : watched) {
            Map<Object, Map<String, Object>> old = before.get(entity);
            Map<Object, Map<String, Object>> now = snapshot(entity);
            Map<String, Object> changes = new LinkedHashMap<>();
            for (Map.Entry<Object, Map<String, Object>> r : now.entrySet()) {
                Map<String, Object> was = old.get(r.getKey());
                if (was == null) {
                    changes.put("added " + r.getKey(), r.getValue());
                } else if (!JSON.toJSONString(was).equals(JSON.toJSONString(r.getValue()))) {
                    changes.put("changed " + r.getKey(), r.getValue());
                }
            }
            for (Object pk : old.keySet()) {
                if (!now.containsKey(pk)) {
                    // A removed row shows its values from before the mode ran.
                    changes.put("removed " + pk, old.get(pk));
                }
            }
            if (!changes.isEmpty()) {
                out.put(entity, changes);
            }
        }
        print("written", out);
    }

    private static void print(String title, Object value) {
        System.out.println("== " + title);
        // Nulls are kept, and a repeated object prints in full instead of as a reference.
        System.out.println(JSON.toJSONString(value, SerializerFeature.PrettyFormat, SerializerFeature.WriteMapNullValue,
                SerializerFeature.WriteDateUseDateFormat, SerializerFeature.DisableCircularReferenceDetect));
    }
}
