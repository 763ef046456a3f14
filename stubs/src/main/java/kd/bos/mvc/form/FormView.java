/*
 * Stand-in for the form platform's form runtime, which cannot be had here: a form opened from its
 * metadata, its plug-ins created by class name and called in the platform's order, and the user's
 * actions (set a field, click, toolbar item, operation, confirm answer, close) reaching them.
 * Messages and notifications are kept to be read.
 */
package kd.bos.mvc.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.IOperateInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeClosedEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.PreOpenFormEventArgs;
import kd.bos.form.field.BasedataEdit;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.LargeTextEdit;
import kd.bos.form.field.TextEdit;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.OperationService;
import kd.bos.mvc.PageCache;
import kd.bos.orm.DataStore;
import kd.bos.form.IClientViewProxy;
import kd.bos.form.events.ClientCallBackEvent;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.datamodel.events.AfterDeleteRowEventArgs;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.AbstractGrid;
import kd.bos.form.control.TreeView;
import kd.bos.form.field.MulBasedataEdit;

/**
 * Runs a form in memory from its metadata: open creates the plug-ins by class name, builds
 * controls from the field, entry and control types, makes the data model, calls initialize,
 * registerListener and preOpenForm, then loads, copies or creates the data and binds it. User
 * actions such as setValue, click, itemClick, answerConfirm and close reach the plug-ins through
 * each, which walks a copy of the list so a plug-in may change it. invokeOperation builds a
 * FormOperate, lets beforeDoOperation cancel it, hands the data to OperationService and turns
 * errors and success into messages. Messages, enable and visible flags, client calls and control
 * metadata are kept for describe and the getters to read.
 */
public class FormView implements IFormView {
    private static final String[] CONTROL_PACKAGES = {"kd.bos.form.control.", "kd.bos.form.field.", "kd.bos.list.",
        "kd.bos.form.container.", "kd.bos.filter."};

    protected final FormMetadata meta;
    protected final FormShowParameter showParameter;
    protected final FormView parent;
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected AbstractFormDataModel model;
    private final PageCache pageCache = new PageCache();
    private final List<String> messages = new ArrayList<>();
    private final Map<String, Boolean> enabled = new LinkedHashMap<>();
    private final Map<String, Boolean> visible = new LinkedHashMap<>();
    private ConfirmCallBackListener pendingConfirm;
    private Object returnData;
    private boolean closed;
    private boolean closing;
    private String title;

    public FormView(FormMetadata meta, FormShowParameter showParameter, FormView parent) {
        this.meta = meta;
        this.showParameter = showParameter;
        this.parent = parent;
    }

    @SuppressWarnings("unchecked")
    public static <T> T create(String className) {
        try {
            return (T) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("cannot create plug-in " + className, e);
        }
    }

    public FormMetadata getMetadata() {
        return meta;
    }

    /** Opens the form: false where a plug-in cancelled the open. */
    public boolean open() {
        for (String className : meta.getPlugins()) {
            AbstractFormPlugin p = create(className);
            p.setView(this);
            plugins.add(p);
        }
        buildControls();
        model = new FormDataModel(new DynamicObject(meta.getDataType()), this::firePropertyChanged);
        each(AbstractFormPlugin::initialize);
        each(p -> p.registerListener(new EventObject(this)));
        PreOpenFormEventArgs pre = new PreOpenFormEventArgs(showParameter, showParameter);
        each(p -> p.preOpenForm(pre));
        if (pre.isCancel()) {
            if (pre.getCancelMessage() != null && parent != null) {
                parent.showErrorNotification(pre.getCancelMessage());
            } else if (pre.getCancelMessage() != null) {
                say("error: " + pre.getCancelMessage());
            }
            return false;
        }
        openData();
        return true;
    }

    protected void openData() {
        Object pk = showParameter instanceof BillShowParameter ? ((BillShowParameter) showParameter).getPkId() : null;
        model.beginInit();
        if (copySource != null) {
            model.setDataEntity(copySource);
            model.endInit();
            each(p -> p.afterCopyData(new EventObject(this)));
        } else if (pk != null && showParameter.getStatus() != OperationStatus.ADDNEW) {
            DynamicObject stored = DataStore.get().load(meta.getEntityId(), pk);
            if (stored == null) {
                throw new IllegalStateException("The data of " + meta.getEntityId() + " with key " + pk + " does not exist.");
            }
            // the rows of an entry the form's plug-ins fill on opening ("load": false) are not loaded
            meta.getEntryKeys().stream().filter(entry -> Boolean.FALSE.equals(meta.getEntrySpec(entry).getBoolean("load")))
                    .forEach(entry -> stored.getDynamicObjectCollection(entry).clear());
            model.setDataEntity(stored);
            model.endInit();
            each(p -> p.afterLoadData(new EventObject(this)));
        } else {
            meta.getDefaults().forEach(model::setValue);
            loadParameters();
            // a new object's data is made in init mode: values set then raise no change events
            each(p -> p.afterCreateNewData(new EventObject(this)));
            model.endInit();
        }
        model.setDataChanged(false);
        each(p -> p.beforeBindData(new EventObject(this)));
        each(p -> p.afterBindData(new EventObject(this)));
        bindListControls();
        bound = true;
        fireClientCallBacks();
    }

    protected void buildControls() {
        meta.getFieldTypes().forEach((key, type) -> {
            String t = type.split(":")[0];
            Control c = "largetext".equals(t) ? new LargeTextEdit()
                    : "text".equals(t) || "localetext".equals(t) ? new TextEdit()
                    : "mulbasedata".equals(t) ? new kd.bos.form.field.MulBasedataEdit()
                    : t.endsWith("basedata") ? new BasedataEdit() : t.endsWith("combo") ? new ComboEdit() : new FieldEdit();
            addControl(key, c);
        });
        for (String entry : meta.getEntryKeys()) {
            EntryGrid grid = new EntryGrid();
            for (String field : meta.getEntryFields(entry)) {
                grid.getItems().add(controls.get(field));
            }
            addControl(entry, grid);
        }
        meta.getControls().forEach((key, type) -> {
            String[] spec = type.split(":", 2);
            Control c = controlOf(spec[0]);
            if (c instanceof BillList && spec.length > 1) {
                ((BillList) c).setEntityId(spec[1]);
            }
            addControl(key, c);
        });
    }

    private static Control controlOf(String type) {
        for (String pkg : CONTROL_PACKAGES) {
            try {
                return (Control) Class.forName(pkg + type.split(":")[0]).getDeclaredConstructor().newInstance();
            } catch (ReflectiveOperationException e) {
                // not in this package
            }
        }
        return new Control();
    }

    protected void addControl(String key, Control c) {
        c.setKey(key);
        c.setView(this);
        controls.put(key, c);
    }

    protected void each(Consumer<AbstractFormPlugin> event) {
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            event.accept(p);
        }
    }

    private void firePropertyChanged(PropertyChangedArgs e) {
        each(p -> p.propertyChanged(e));
    }

    public List<AbstractFormPlugin> getPlugins() {
        return plugins;
    }

    @Override
    public FormShowParameter getFormShowParameter() {
        return showParameter;
    }

    @Override
    public IDataModel getModel() {
        return model;
    }

    @Override
    public String getPageId() {
        return showParameter.getPageId();
    }

    @Override
    public String getEntityId() {
        return meta.getEntityId();
    }

    @Override
    public IPageCache getPageCache() {
        pageCache.setPageId(getPageId());
        return pageCache;
    }

    @Override
    @SuppressWarnings("unchecked")
    public <T extends Control> T getControl(String key) {
        return (T) controls.get(key);
    }

    @Override
    public IFormView getParentView() {
        return parent;
    }

    @Override
    public IFormView getView(String pageId) {
        return FormRuntime.getView(pageId);
    }

    /** Opens a form as this page's child; one shown in the current form takes this page's place. */
    @Override
    public void showForm(FormShowParameter parameter) {
        if (parameter.getOpenStyle().getShowType() == kd.bos.form.ShowType.InCurrentForm) {
            FormRuntime.replaced(this);
            FormRuntime.show(parameter, parent);
            return;
        }
        FormRuntime.show(parameter, this);
    }

    @Override
    public void showMessage(String message) {
        say("message: " + message);
    }

    @Override
    public void showTipNotification(String message) {
        say("tip: " + message);
    }

    @Override
    public void showErrorNotification(String message) {
        say("error: " + message);
    }

    @Override
    public void showSuccessNotification(String message) {
        say("success: " + message);
    }

    @Override
    public void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener) {
        say("confirm: " + message);
        pendingConfirm = listener;
    }

    @Override
    public void setEnable(Boolean enable, String... keys) {
        for (String key : keys) {
            enabled.put(key, enable);
        }
    }

    public boolean isEnabled(String key) {
        return enabled.getOrDefault(key, Boolean.TRUE);
    }

    @Override
    public void setVisible(Boolean show, String... keys) {
        for (String key : keys) {
            visible.put(key, show);
        }
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, Boolean.TRUE);
    }

    /**
     * Does nothing in this stub, whereas the platform's view sends the form's changed data to the
     * client.
     */
    @Override
    public void updateView() {
    }

    /**
     * Does nothing in this stub, whereas the platform's view refreshes the named control on the
     * client.
     */
    @Override
    public void updateView(String key) {
    }

    @Override
    public void setFormTitle(ILocaleString title) {
        this.title = title.getLocaleValue();
    }

    public String getTitle() {
        return title != null ? title : showParameter.getCaption() != null ? showParameter.getCaption() : meta.getName();
    }

    @Override
    public void returnDataToParent(Object data) {
        this.returnData = data;
    }

    public Object getReturnData() {
        return returnData;
    }

    @Override
    public void close() {
        if (closed || closing) {
            return;
        }
        // a plug-in may ask the client to close the page while it hears the page closing: that is this close
        closing = true;
        BeforeClosedEvent beforeClosed = new BeforeClosedEvent(this);
        try {
            each(p -> p.beforeClosed(beforeClosed));
        } finally {
            closing = false;
        }
        if (beforeClosed.isCancel()) {
            return;
        }
        closed = true;
        each(p -> p.pageRelease(new EventObject(this)));
        FormRuntime.closed(this);
        CloseCallBack callBack = showParameter.getCloseCallBack();
        if (callBack != null && parent != null) {
            parent.fireClosedCallBack(callBack, returnData);
        }
    }

    public boolean isClosed() {
        return closed;
    }

    /** A child form closed: the plug-in of the callback hears it. */
    public void fireClosedCallBack(CloseCallBack callBack, Object data) {
        if (callBack.getClassName() == null && controls.get(callBack.getActionId()) instanceof BasedataEdit) {
            ((BasedataEdit) controls.get(callBack.getActionId())).closedF7(data);
            return;
        }
        ClosedCallBackEvent e = new ClosedCallBackEvent(this, callBack.getActionId(), data);
        IFormPlugin target = callBack.getPlugin();
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (target == null ? p.getClass().getName().equals(callBack.getClassName()) : p == target) {
                p.closedCallBack(e);
            }
        }
    }

    /**
     * Does nothing in this stub, whereas the platform sends the given view's pending actions to
     * the client.
     */
    @Override
    public void sendFormAction(IFormView view) {
    }

    public List<String> getMessages() {
        return messages;
    }

    private void say(String message) {
        messages.add(message);
        FormRuntime.log(meta.getId() + " " + message);
    }

    // ---- what the user does ----

    public void setValue(String key, Object value) {
        model.setValue(key, value);
    }

    public void click(String key) {
        control(key).click();
    }

    /** A toolbar item: its click listeners, then the operation of that key where there is one. */
    public void itemClick(String toolbarKey, String itemKey) {
        kd.bos.form.control.events.BeforeItemClickEvent before =
                new kd.bos.form.control.events.BeforeItemClickEvent(control(toolbarKey), itemKey, itemKey);
        // the toolbar's listeners hear it from the toolbar, the other plug-ins here
        java.util.Set<kd.bos.form.control.events.ItemClickListener> listeners = control(toolbarKey).getItemClickListeners(itemKey);
        each(p -> {
            if (!listeners.contains(p)) {
                p.beforeItemClick(before);
            }
        });
        if (before.isCancel()) {
            return;
        }
        if (!control(toolbarKey).itemClick(itemKey, itemKey)) {
            return;
        }
        if (meta.getOperation(itemKey) != null) {
            invokeOperation(itemKey);
        }
    }

    protected Control control(String key) {
        Control c = controls.get(key);
        if (c == null) {
            throw new IllegalArgumentException("The form " + meta.getId() + " has no control " + key);
        }
        return c;
    }

    public void answerConfirm(MessageBoxResult result) {
        ConfirmCallBackListener listener = pendingConfirm;
        if (listener == null) {
            throw new IllegalStateException("no confirm is open on " + meta.getId());
        }
        pendingConfirm = null;
        MessageBoxClosedEvent e = new MessageBoxClosedEvent(this, listener.getCallBackId(), result);
        e.setCustomVaule(confirmCustomValue);
        confirmCustomValue = null;
        for (AbstractFormPlugin p : new ArrayList<>(plugins)) {
            if (listener.getPlugin() == null || listener.getPlugin() == p) {
                p.confirmCallBack(e);
            }
        }
    }

    /**
     * Gives null in this stub, so the operation gets no list selection, whereas a list view on the
     * platform passes its selected rows.
     */
    protected ListSelectedRowCollection getOperationRows() {
        return null;
    }

    protected DynamicObject[] getOperationData(String type) {
        return new DynamicObject[]{model.getDataEntity()};
    }

    @Override
    public OperationResult invokeOperation(String operateKey) {
        return invokeOperation(operateKey, OperateOption.create());
    }

    /** An operation with the variables of an option. */
    @Override
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String type = OperationService.getType(meta, operateKey);
        FormOperate operate = "donothing".equals(type) ? new Donothing() : "save".equals(type) ? new Save()
                : "refresh".equals(type) ? new kd.bos.form.operate.formop.Refresh()
                : "delete".equals(type) ? new kd.bos.entity.operate.Delete() : new FormOperate();
        operate.init(operateKey, type, this, getOperationRows());
        if (option != null) {
            operate.getOption().getVariables().putAll(option.getVariables());
        }
        BeforeDoOperationEventArgs before = new BeforeDoOperationEventArgs(operate, operate.getListSelectedData());
        each(p -> p.beforeDoOperation(before));
        if (before.isCancel() || !canExecute(type)) {
            return null;
        }
        String entry = "deleteentry".equals(type) ? meta.getOperation(operateKey).getString("entry") : null;
        if (entry != null) {
            deleteEntryRows(entry);
        }
        OperationResult result = OperationService.execute(meta, operateKey, getOperationData(type), operate.getOption());
        // an operation that names its entry has removed that entry's rows: the rows selected in other grids stay
        afterOperation(entry == null ? type : "donothing", result);
        if (result.isSuccess() && "newentry".equals(type)) {
            selectNewEntryRow(meta.getOperation(operateKey).getString("entry"));
        }
        each(p -> p.afterDoOperation(new AfterDoOperationEventArgs(operate, operateKey, result)));
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            say("error: " + info.getMessage());
        }
        if (result.isSuccess() && !"donothing".equals(type)) {
            say("success: " + operateKey);
        }
        return result;
    }

    protected void afterOperation(String type, OperationResult result) {
        if (result.isSuccess() && "deleteentry".equals(type)) {
            deleteSelectedEntryRows();
        }
        if (result.isSuccess() && "copy".equals(type)) {
            FormRuntime.copy(this);
        }
        if (result.isSuccess() && "save".equals(type)) {
            showParameter.setStatus(OperationStatus.EDIT);
            model.setDataChanged(false);
        }
    }

    /** What the user sees: the form and its status, its field values and its messages. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        sb.append("form ").append(meta.getId()).append(" \"").append(getTitle()).append("\"")
                .append(showParameter.getStatus() == null ? "" : " status " + showParameter.getStatus()).append('\n');
        DynamicObject data = model.getDataEntity();
        for (String key : meta.getFieldTypes().keySet()) {
            if (data.getDynamicObjectType().getProperty(key) != null) {
                sb.append("  ").append(key).append(" = ").append(show(data.get(key))).append('\n');
            }
        }
        for (String entry : meta.getEntryKeys()) {
            if (data.getDynamicObjectType().getProperty(entry) == null) {
                continue;
            }
            int i = 0;
            for (DynamicObject row : data.getDynamicObjectCollection(entry)) {
                sb.append("  ").append(entry).append('[').append(i++).append("]");
                for (String field : meta.getEntryFields(entry)) {
                    sb.append(' ').append(field).append('=').append(show(row.get(field)));
                }
                sb.append('\n');
            }
        }
        enabled.forEach((key, on) -> sb.append(on ? "" : "  " + key + " disabled\n"));
        visible.forEach((key, on) -> sb.append(on ? "" : "  " + key + " hidden\n"));
        for (Control c : controls.values()) {
            if (c instanceof kd.bos.form.control.TreeView) {
                for (kd.bos.entity.tree.TreeNode root : ((kd.bos.form.control.TreeView) c).getRoots()) {
                    describeNode(sb, c.getKey(), root, 0, ((kd.bos.form.control.TreeView) c).getTreeState().getFocusNodeId());
                }
            }
            if (c instanceof kd.bos.form.control.FilterGrid) {
                for (kd.bos.entity.filter.SimpleFilterRow row : ((kd.bos.form.control.FilterGrid) c).getFilterGridState().getFilterCondition().getFilterRow()) {
                    sb.append("  ").append(c.getKey()).append(": ").append(row.getFieldName()).append(' ').append(row.getCompareType())
                            .append(' ').append(row.getValue()).append('\n');
                }
            }
            if (c instanceof BillList && ((BillList) c).getEntityId() != null) {
                sb.append("  rows of ").append(c.getKey()).append(": ").append(((BillList) c).getRows().size()).append('\n');
                for (DynamicObject row : ((BillList) c).getRows()) {
                    sb.append("   ");
                    for (kd.bos.dataentity.metadata.IDataEntityProperty p : row.getDynamicObjectType().getProperties()) {
                        sb.append(' ').append(p.getName()).append('=').append(show(row.get(p.getName())));
                    }
                    sb.append('\n');
                }
            }
        }
        describeListControls(sb);
        if (!showParameter.getCustomParams().isEmpty()) {
            sb.append("  params ").append(new java.util.TreeMap<>(showParameter.getCustomParams())).append('\n');
        }
        for (String m : messages) {
            sb.append("  ").append(m).append('\n');
        }
        return sb.toString();
    }

    protected static String show(Object v) {
        if (v instanceof DynamicObjectCollection && !((DynamicObjectCollection) v).isEmpty()
                && ((DynamicObjectCollection) v).get(0).containsProperty("fbasedataid")) {
            List<String> refs = new ArrayList<>();
            for (DynamicObject row : (DynamicObjectCollection) v) {
                refs.add(show(row.get("fbasedataid")));
            }
            return refs.toString();
        }
        if (v instanceof DynamicObject) {
            DynamicObject o = (DynamicObject) v;
            return o.getPkValue() + (o.containsProperty("name") ? "(" + o.getString("name") + ")" : "");
        }
        if (v instanceof ILocaleString) {
            return ((ILocaleString) v).getLocaleValue();
        }
        return String.valueOf(v);
    }

    /**
     * The duration is ignored in this stub and the tip is only recorded as a message, whereas the
     * platform shows it on the client for that time.
     */
    @Override
    public void showTipNotification(String message, int duration) {
        showTipNotification(message);
    }

    /**
     * Only the page cache, the client view proxy and a form controller that fires a child's close
     * callback are served; any other service type gives null in this stub.
     */
    @Override
    @SuppressWarnings("unchecked")
    public <T> T getService(Class<T> type) {
        if (type == kd.bos.form.IPageCache.class) {
            return (T) getPageCache();
        }
        if (type == kd.bos.form.IClientViewProxy.class) {
            return (T) clientViewProxy;
        }
        if (type == kd.bos.mvc.form.IFormController.class) {
            return (T) (kd.bos.mvc.form.IFormController) child -> {
                CloseCallBack callBack = child.getFormShowParameter().getCloseCallBack();
                if (callBack != null && !(child instanceof FormView && ((FormView) child).isClosed())) {
                    fireClosedCallBack(callBack, child instanceof FormView ? ((FormView) child).getReturnData() : null);
                }
            };
        }
        return null;
    }

    /** The show parameter lives with the page here, so there is nothing more to keep. */
    @Override
    public void cacheFormShowParameter() {
    }

    /** The page of this id; the stand-in keeps one view per page. */
    @Override
    public IFormView getViewNoPlugin(String pageId) {
        return FormRuntime.getView(pageId);
    }

    /** The page the others open in: the first of this one's openers. */
    @Override
    public IFormView getMainView() {
        return parent == null ? this : parent.getMainView();
    }

    @Override
    public void showErrMessage(String errorCode, String message) {
        say("error: " + message + " " + errorCode);
    }

    /**
     * The duration is ignored in this stub and the notice is only recorded, whereas the platform
     * shows it on the client for that time.
     */
    @Override
    public void showSuccessNotification(String message, int duration) {
        showSuccessNotification(message);
    }

    @Override
    public void setStatus(OperationStatus status) {
        showParameter.setStatus(status);
    }

    /**
     * What the page sends to the client. The client calls back what the plug-ins ask for (an
     * "addClientCallBack" action): once the page is shown, or at once on a page already shown.
     */
    private final IClientViewProxy clientViewProxy = new IClientViewProxy() {
        @Override
        public void addAction(String actionName, Object param) {
            clientCalls.add(actionName + "(" + param + ")");
            if ("addClientCallBack".equals(actionName) && param instanceof Map) {
                clientCallBacks.add(String.valueOf(((Map<?, ?>) param).get("name")));
                if (bound) {
                    fireClientCallBacks();
                }
            } else if ("closeWindow".equals(actionName)) {
                // the page named (this one where none is) closes as the user closing it would:
                // its plug-ins hear it, its parent's callback runs
                Object pageId = param instanceof Map ? ((Map<?, ?>) param).get("pageId") : null;
                FormView target = pageId == null ? FormView.this : FormRuntime.getView(String.valueOf(pageId));
                if (target != null) {
                    target.close();
                }
            } else {
                FormRuntime.log(meta.getId() + " action " + actionName + " " + param);
            }
        }

        @Override
        public AbstractGrid.GridState getEntryState(String key) {
            return ((AbstractGrid) getControl(key)).getEntryState();
        }

        @Override
        public void invokeControlMethod(String key, String methodName, Object... args) {
            clientCalls.add(key + "." + methodName + java.util.Arrays.toString(args));
            controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).put(methodName, args);
            FormRuntime.log(meta.getId() + " " + key + "." + methodName + java.util.Arrays.toString(args));
        }
    };

    private boolean bound;

    /** Brings this page to the front: the user works in it. */
    @Override
    public void activate() {
        FormRuntime.activate(getPageId());
    }

    /**
     * Does nothing in this stub, whereas the platform shows a loading mask with the message on the
     * client.
     */
    @Override
    public void showLoading(ILocaleString message) {
    }

    /**
     * Does nothing in this stub, whereas the platform removes the loading mask from the client.
     */
    @Override
    public void hideLoading() {
    }

    /** An entry-row delete: the rows selected in the entry grids go, the last first. */
    private void deleteSelectedEntryRows() {
        for (Control c : controls.values()) {
            if (c instanceof EntryGrid && meta.getEntryKeys().contains(c.getKey())) {
                int[] rows = ((EntryGrid) c).getEntryState().getSelectedRows();
                if (rows.length > 0) {
                    model.deleteEntryRows(c.getKey(), rows);
                    ((EntryGrid) c).selectRows();
                }
            }
        }
    }

    private final Map<String, Map<String, Object>> controlMetadata = new LinkedHashMap<>();
    private final List<String> clientCallBacks = new ArrayList<>();

    /** A tip shown for a while; the stand-in keeps it with the others. */
    @Override
    public void showTipNotification(String message, Integer duration) {
        showTipNotification(message);
    }

    /**
     * The duration is ignored in this stub and the notice is only recorded, whereas the platform
     * shows it on the client for that time.
     */
    @Override
    public void showSuccessNotification(String message, Integer duration) {
        showSuccessNotification(message);
    }

    /**
     * This stub only records the message and sets no listener, so answerConfirm does not reach a
     * plug-in for this confirm.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options) {
        say("confirm: " + message);
    }

    /**
     * The confirm type is ignored in this stub and the box is recorded like any other confirm.
     */
    @Override
    public void showConfirm(String message, MessageBoxOptions options, kd.bos.form.ConfirmTypes confirmTypes,
                            ConfirmCallBackListener listener) {
        showConfirm(message, options, listener);
    }

    @Override
    public void updateControlMetadata(String key, Map<String, Object> properties) {
        controlMetadata.computeIfAbsent(key, k -> new LinkedHashMap<>()).putAll(properties);
    }

    /** The control's metadata the plug-ins changed at run time (caption, style). */
    public Map<String, Object> getControlMetadata(String key) {
        return controlMetadata.getOrDefault(key, new LinkedHashMap<>());
    }

    /** The client calls back what the plug-ins asked for (an "addClientCallBack" action), in order. */
    public void fireClientCallBacks() {
        while (!clientCallBacks.isEmpty()) {
            String name = clientCallBacks.remove(0);
            kd.bos.form.events.ClientCallBackEvent e = new kd.bos.form.events.ClientCallBackEvent(this, name, null);
            each(p -> p.clientCallBack(e));
        }
    }

    /** A tree's node and those below it, one a line. */
    private DynamicObject copySource;

    /** The data a copy opens with: the form then hears afterCopyData instead of afterCreateNewData. */
    public void setCopySource(DynamicObject copySource) {
        this.copySource = copySource;
    }

    /** A bill parameter form ("parameterof": entity) opens on the entity's stored parameters. */
    private void loadParameters() {
        Object entity = meta.getValue("parameterof");
        if (entity != null) {
            kd.bos.param.ParameterWriter.getBillParameters(String.valueOf(entity)).forEach((k, v) -> {
                if (model.getDataEntity().containsProperty(k)) {
                    model.setValue(k, v);
                }
            });
        }
    }

    /**
     * No file is sent in this stub: the link is only passed to FormRuntime and recorded as a
     * message.
     */
    @Override
    public void download(String url) {
        FormRuntime.downloaded(url);
        say("download: " + url);
    }

    /** A field locked in one row is kept as "field[row]". */
    @Override
    public void setEnable(Boolean enable, int row, String... keys) {
        for (String key : keys) {
            enabled.put(key + "[" + row + "]", enable);
        }
    }

    /** An operation's outcome: its message, then each error. */
    @Override
    public void showOperationResult(OperationResult result, String operationName) {
        if (result.getMessage() != null) {
            say("result: " + operationName + " " + result.getMessage());
        }
        for (IOperateInfo info : result.getAllErrorOrValidateInfo()) {
            say("error: " + info.getMessage());
        }
    }

    /** A tree node and its children, one a line, the focused one marked. */
    private static void describeNode(StringBuilder sb, String tree, TreeNode node, int depth, String focus) {
        sb.append("  ").append(tree).append(' ').append("  ".repeat(depth)).append(node.getId().equals(focus) ? "* " : "- ")
                .append(node.getText()).append(" [").append(node.getId()).append("]\n");
        if (node.getChildren() != null) {
            for (TreeNode child : node.getChildren()) {
                describeNode(sb, tree, child, depth + 1, focus);
            }
        }
    }

    /** The selected rows of an entry deleted, the plug-ins hearing it before and after. */
    protected void deleteEntryRows(String entryKey) {
        EntryGrid grid = (EntryGrid) control(entryKey);
        int[] rows = grid.getSelectRows();
        if (rows.length == 0) {
            return;
        }
        each(p -> p.beforeDeleteRow(new BeforeDeleteRowEventArgs(entryKey, rows)));
        model.deleteEntryRows(entryKey, rows);
        grid.getEntryState().setSelectedRows(new int[0]);
        each(p -> p.afterDeleteRow(new AfterDeleteRowEventArgs(entryKey, rows)));
    }

    /** The list controls placed on the form read their rows. */
    private void bindListControls() {
        for (Control c : controls.values()) {
            if (c instanceof kd.bos.list.BillList && ((kd.bos.list.BillList) c).getEmbeddedList() != null) {
                ((kd.bos.list.BillList) c).getEmbeddedList().bind();
            }
        }
    }

    /** The rows of the list controls placed on the form, one a line. */
    protected void describeListControls(StringBuilder sb) {
        for (Control c : controls.values()) {
            kd.bos.mvc.list.EmbeddedList list = c instanceof kd.bos.list.BillList ? ((kd.bos.list.BillList) c).getEmbeddedList() : null;
            if (list == null) {
                continue;
            }
            sb.append("  ").append(c.getKey()).append(" rows: ").append(list.getRows().size()).append('\n');
            for (DynamicObject row : list.getRows()) {
                sb.append("   ");
                for (kd.bos.list.IListColumn col : list.getColumns()) {
                    sb.append(' ').append(col.getKey()).append('=').append(show(row.get(col.getKey())));
                }
                sb.append('\n');
            }
        }
    }

    /** Whether an operation of this type, past the plug-ins' beforeDoOperation, can be done; a view that cannot says why. */
    protected boolean canExecute(String type) {
        return true;
    }

    private String confirmCustomValue;

    /**
     * The detail text and button names are ignored in this stub; only the message is recorded, and
     * the custom value is passed on to the next answerConfirm event.
     */
    @Override
    public void showConfirm(String message, String detail, MessageBoxOptions options, kd.bos.form.ConfirmTypes types,
            ConfirmCallBackListener listener, Map<Integer, String> btnNames, String customValue) {
        showConfirm(message, options, listener);
        confirmCustomValue = customValue;
    }

    private final List<String> clientCalls = new ArrayList<>();

    /** What the view asked the client to do to its controls: "control.method(args)". */
    public List<String> getClientCalls() {
        return clientCalls;
    }

    /** The row a newentry operation added is the one its grid selects. */
    private void selectNewEntryRow(String entryKey) {
        if (controls.get(entryKey) instanceof EntryGrid) {
            ((EntryGrid) controls.get(entryKey)).selectRows(model.getEntryRowCount(entryKey) - 1);
        }
    }
}
