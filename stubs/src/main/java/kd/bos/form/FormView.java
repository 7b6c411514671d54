// Stand-in for the host's view of a form: opened from a FormShowParameter, it builds the model from
// the form's fields, the controls and plug-ins from its metadata, drives the plug-ins' lifecycle,
// and offers host-side calls for what a user does and for reading what the screen shows.
package kd.bos.form;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.BillView;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.FormDataModel;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.filter.FilterContainer;
import kd.bos.form.container.Tab;
import kd.bos.form.control.Control;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.ListView;
import kd.bos.servicehelper.operation.OperationServiceHelper;

public class FormView implements IFormView {
    private static final Map<String, FormView> PAGES = new ConcurrentHashMap<>();
    private static FormView mainPage;

    protected final FormShowParameter parameter;
    protected final JSONObject metadata;
    protected FormView parent;
    protected IDataModel model;
    protected final Map<String, Control> controls = new LinkedHashMap<>();
    protected final List<AbstractFormPlugin> plugins = new ArrayList<>();
    private final Map<String, String> pageCache = new HashMap<>();
    private final Set<String> clickKeys = new HashSet<>();
    private final Map<String, Boolean> visible = new HashMap<>();
    private final List<String> notifications = new ArrayList<>();
    private final List<FormView> shownForms = new ArrayList<>();
    private boolean closed;

    protected FormView(FormShowParameter parameter, JSONObject metadata) {
        this.parameter = parameter;
        this.metadata = metadata == null ? new JSONObject() : metadata;
        if (parameter.getPageId() == null) {
            parameter.setPageId(UUID.randomUUID().toString().replace("-", ""));
        }
    }

    /** Host side: opens the form as a page of the host's main page. */
    public static FormView show(FormShowParameter parameter) {
        return open(parameter, mainPage());
    }

    /** Host side: the host's main page, which holds the tab of opened pages. */
    public static synchronized FormView mainPage() {
        if (mainPage == null || mainPage.closed) {
            FormShowParameter p = new FormShowParameter();
            p.setFormId("bos_portal");
            mainPage = new FormView(p, null);
            mainPage.model = new FormDataModel(new DynamicObject(new DynamicObjectType("bos_portal", null)));
            mainPage.controls.put("_submaintab_", new Tab("_submaintab_", mainPage));
            PAGES.put(p.getPageId(), mainPage);
        }
        return mainPage;
    }

    static FormView open(FormShowParameter parameter, FormView parent) {
        JSONObject md = parameter.getFormId() == null ? null : EntityMetadataCache.readMetadata(parameter.getFormId());
        FormView view;
        if (parameter instanceof ListShowParameter) {
            view = new ListView((ListShowParameter) parameter, md);
        } else if (parameter instanceof BillShowParameter) {
            view = new BillView((BillShowParameter) parameter, md);
        } else {
            if (md == null) {
                throw new IllegalArgumentException("No metadata of form " + parameter.getFormId());
            }
            view = new FormView(parameter, md);
        }
        view.parent = parent;
        PAGES.put(parameter.getPageId(), view);
        view.start();
        return view;
    }

    /** The new data entity of the form; a bill loads its row instead. */
    protected DynamicObject createDataEntity() {
        return new DynamicObject(EntityMetadataCache.getDataEntityType(parameter.getFormId()));
    }

    protected boolean isNewData() {
        return true;
    }

    private void start() {
        model = new FormDataModel(createDataEntity());
        JSONObject ctrls = metadata.getJSONObject("controls");
        if (ctrls != null) {
            for (String key : ctrls.keySet()) {
                controls.put(key, createControl(key, ctrls.getJSONObject(key)));
            }
        }
        addControls();
        JSONArray names = metadata.getJSONArray("plugins");
        if (names != null) {
            for (Object name : names) {
                try {
                    AbstractFormPlugin plugin = (AbstractFormPlugin) Class.forName(name.toString()).getDeclaredConstructor().newInstance();
                    plugin.setView(this);
                    plugins.add(plugin);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException("Cannot create plug-in " + name, e);
                }
            }
        }
        plugins.forEach(AbstractFormPlugin::initialize);
        plugins.forEach(p -> p.registerListener(new EventObject(this)));
        if (isNewData()) {
            plugins.forEach(p -> p.afterCreateNewData(new EventObject(model)));
        }
        plugins.forEach(p -> p.afterBindData(new EventObject(this)));
        bindLists();
    }

    /** Adds the controls every form of this kind has. */
    protected void addControls() {
    }

    /** Shows the rows of the form's lists. */
    protected void bindLists() {
        for (Control c : controls.values()) {
            if (c instanceof BillList) {
                ((BillList) c).refresh(new ArrayList<>());
            }
        }
    }

    protected Control createControl(String key, JSONObject md) {
        switch (md.getString("type") == null ? "" : md.getString("type")) {
            case "BillList":
                return new BillList(key, this, md.getString("entity"));
            case "FilterContainer":
                return new FilterContainer(key, this);
            case "Tab":
                return new Tab(key, this);
            case "FilterGrid":
                return new FilterGrid(key, this);
            default:
                return new Control(key, this);
        }
    }

    public void addClickListeners(String... keys) {
        clickKeys.addAll(List.of(keys));
    }

    // ---------------------------------------------------------------- host side: what a user does

    /** The user clicks a button. */
    public void click(String key) {
        if (!clickKeys.contains(key)) {
            return;
        }
        Control control = getControl(key);
        BeforeClickEvent before = new BeforeClickEvent(control);
        plugins.forEach(p -> p.beforeClick(before));
        if (!before.isCancel()) {
            plugins.forEach(p -> p.click(new EventObject(control)));
        }
    }

    /** The user clicks a toolbar item. */
    public void itemClick(String itemKey) {
        plugins.forEach(p -> p.itemClick(new ItemClickEvent(this, itemKey)));
    }

    /** The entity the view's operations run on. */
    protected String operationEntityId() {
        return parameter.getFormId();
    }

    protected ListSelectedRowCollection selectedRows() {
        return null;
    }

    protected DynamicObject[] operationData() {
        return new DynamicObject[]{model.getDataEntity()};
    }

    protected Long mainOrgId() {
        return null;
    }

    /**
     * The user runs an operation of the view: every form lifecycle facade is asked first, then
     * the operation runs on the view's data.
     */
    public OperationResult invokeOperation(String operateKey, OperateOption option) {
        String entityId = operationEntityId();
        MainEntityType type = EntityMetadataCache.getDataEntityType(entityId);
        JSONObject op = type.getOperation(operateKey);
        if (op == null) {
            throw new IllegalArgumentException("Entity " + entityId + " has no operation " + operateKey);
        }
        FormOperate operate = "modify".equals(op.getString("type")) ? new Modify() : new FormOperate();
        ListSelectedRowCollection rows = selectedRows();
        ListSelectedRow focus = rows == null || rows.isEmpty() ? null : rows.get(rows.size() - 1);
        operate.initialize(this, operateKey, op.getString("name"), option, entityId,
                rows != null && !Boolean.FALSE.equals(op.getBoolean("needSelectData")), rows, focus);
        OperationResult result = new OperationResult();
        Map<String, Object> param = new HashMap<>();
        param.put("formOperate", operate);
        param.put("permissionItemId", op.getString("permission"));
        param.put("operationResult", result);
        param.put("realEntityId", entityId);
        param.put("mainOrgId", mainOrgId());
        for (IFormLifecycleFacade facade : ServiceLoader.load(IFormLifecycleFacade.class)) {
            if (facade.hasRight(param).getCode() == 0) {
                result.setSuccess(false);
                return result;
            }
        }
        DynamicObject[] data = operationData();
        // Only operation types save, delete and submit reach OperationServiceHelper in this stub.
        // Any other type, such as audit, returns the untouched successful result without running
        // anything, unlike the platform, which executes those operations too.
        if (data.length == 0 || !List.of("save", "delete", "submit").contains(op.getString("type"))) {
            return result;
        }
        return OperationServiceHelper.executeOperate(operateKey, entityId, data, option);
    }

    // ---------------------------------------------------------------- host side: what the screen shows

    public List<String> getNotifications() {
        return notifications;
    }

    public List<FormView> getShownForms() {
        return shownForms;
    }

    public boolean isVisible(String key) {
        return visible.getOrDefault(key, true);
    }

    public boolean isClosed() {
        return closed;
    }

    // ---------------------------------------------------------------- IFormView

    public FormShowParameter getFormShowParameter() {
        return parameter;
    }

    public IDataModel getModel() {
        return model;
    }

    public Object getService(Class<?> type) {
        if (type == IPageCache.class) {
            return new IPageCache() {
                public String get(String key) {
                    return pageCache.get(key);
                }

                public void put(String key, String value) {
                    pageCache.put(key, value);
                }

                public void remove(String key) {
                    pageCache.remove(key);
                }
            };
        }
        if (type == FormViewPluginProxy.class) {
            return new FormViewPluginProxy(plugins);
        }
        return null;
    }

    public Control getControl(String key) {
        return controls.get(key);
    }

    public IFormView getParentView() {
        return parent;
    }

    public IFormView getView(String pageId) {
        return PAGES.get(pageId);
    }

    public String getPageId() {
        return parameter.getPageId();
    }

    /**
     * Empty in this stub. On the platform this pushes the given view's pending client actions to
     * the browser, so updates made to another page, such as a parent, take effect.
     */
    public void sendFormAction(IFormView view) {
    }

    /**
     * This stub opens the child form at once: its model is built and its plug-ins' lifecycle runs
     * before this returns. The platform instead sends an action that has the client open the form
     * later.
     */
    public void showForm(FormShowParameter parameter) {
        shownForms.add(open(parameter, this));
    }

    /**
     * This stub only appends "error: " plus the message to a list that host-side code reads
     * through getNotifications. The platform shows the message to the user on the client.
     */
    public void showErrorNotification(String message) {
        notifications.add("error: " + message);
    }

    public void showTipNotification(String message) {
        notifications.add("tip: " + message);
    }

    public void showSuccessNotification(String message) {
        notifications.add("success: " + message);
    }

    public void setVisible(Boolean visible, String... keys) {
        for (String key : keys) {
            this.visible.put(key, visible);
        }
    }

    /**
     * Empty in this stub. On the platform this refreshes the whole form on the client from the
     * model.
     */
    public void updateView() {
    }

    /**
     * Empty in this stub. On the platform this refreshes the one control or field with this key on
     * the client.
     */
    public void updateView(String key) {
    }

    public void close() {
        closed = true;
        PAGES.remove(getPageId());
    }
}
