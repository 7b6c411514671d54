/*
 * Decides whether the current user may run a form operation, by checking the function permission
 * item attached to it and, for bills and lists, by firing the data-permission plugin event.
 * hasRight copies the operation's view, key, option and selected rows, plus the map entries, into
 * instance fields. It then sends control by view kind: list views to checkRightInListForm, bill
 * views to checkRightInBillForm, and all others to checkRightInDynamicForm. Each path works out
 * the dimension (organization or another) to check against, then calls doPermission for one
 * dimension id or doPermissionBatch for per-record values. Both ask PermissionService and, on
 * denial, add a fatal error to the shared OperationResult and write an over-permission log entry.
 * The fields are overwritten on every hasRight call, so the helpers always read the state of the
 * latest call.
 */
package kd.bos.permission.domainsplit.form;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.context.RequestContext;
import kd.bos.data.BusinessDataReader;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.devportal.api.BizAppService;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.PermissionControlType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.entity.validate.ValidateResult;
import kd.bos.entity.validate.ValidationErrorInfo;
import kd.bos.facade.FacadeResult;
import kd.bos.facade.form.IFormLifecycleFacade;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.IPageCache;
import kd.bos.form.events.BeforeDoCheckDataPermissionArgs;
import kd.bos.form.operate.FormOperate;
import kd.bos.form.operate.Modify;
import kd.bos.form.plugin.FormViewPluginProxy;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.log.api.AppLogInfo;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.api.PermissionService;
import kd.bos.permission.cache.helper.PermItemHelper;
import kd.bos.permission.model.CheckDimObjParam;
import kd.bos.service.ServiceFactory;
import kd.bos.service.TimeService;
import kd.bos.utils.DbTypeConverter;
import kd.bos.utils.LogPrintUtil;
import kd.bos.utils.SecurityTypeEnum;

/**
 * 表单功能权限检查
 *
 */
public class PermFormFacadeImpl implements IFormLifecycleFacade {

    private static Log log = LogFactory.getLog(PermFormFacadeImpl.class);

    /**
     * Key under which every denial or plugin-cancel ValidateResult is added to the operation's
     * validate result.
     */
    private static final String PERMISSION = "permission";
    /**
     * Resource key and project passed to ResManager.loadResFormat to localize the denial message
     * in doPermission and doPermissionBatch.
     */
    private static final String FORM_OPERATE_5 = "FormOperate_5";
    private static final String SYSTEM = "bos-mservice-permission";
    /**
     * Default denial text. %1 receives the form caption looked up by entityId, and %2 receives the
     * permission item name.
     */
    private static final String NO_OPERATE_PERMISSION_MSG_TYPE = "无“%1”的“%2”权限，请联系管理员。";
    /**
     * Per-call state that hasRight fills from the FormOperate. The check helpers and buildLogInfo
     * read it, and each hasRight call replaces it.
     */
    private FormOperate formOperate = null;
    private IFormView formView = null;
    private OperateOption option = null;

    /**
     * Result object supplied by the caller. Failed checks set it unsuccessful and append errors,
     * and hasRight reads isSuccess from it to choose its return code. The helpers receive this
     * same object as a parameter.
     */
    private OperationResult operationResult = null;

    /**
     * Entity whose metadata drives the dimension lookup and whose id is sent to PermissionService.
     * entityId is used instead for the form caption and the log's business object id.
     */
    private String realEntityId = "";

    /**
     * 权限项id,可能为空
     */
    private String permissionItemId = "";

    /**
     * 操作编码
     */
    private String operateKey = null;

    /**
     * 需要选择行数据
     */
    private boolean needSelectData = false;

    /**
     * 操作名称
     */
    private LocaleString operateName = null;

    /**
     * 业务实体标识
     */
    private String entityId = "";

    /**
     * 主组织id
     */
    private Long mainOrgId = null ;

    /**
     * 选择行数据
     */
    private ListSelectedRowCollection listSelectedData = null;

    /**
     * 校验行
     */
    private List<ListSelectedRow> checkRightRows = null;

    /**
     * Returns code 1 when the operation may proceed and 0 when any check failed. The reasons for a
     * failure are found only in operationResult, not in the FacadeResult.
     */
    @Override
    public FacadeResult hasRight(Map<String, Object> param) {
        formOperate = (FormOperate)param.get("formOperate");
        formView =  formOperate.getView();
        operateKey = formOperate.getOperateKey();
        option = formOperate.getOption();
        entityId = formOperate.getEntityId();
        needSelectData = formOperate.needSelectData();
        operateName = formOperate.getOperateName();
        listSelectedData = formOperate.getListSelectedData();
        permissionItemId = (String)param.get("permissionItemId");
        operationResult = (OperationResult)param.get("operationResult");
        realEntityId = (String)param.get("realEntityId");
        mainOrgId = (Long) param.get("mainOrgId");

        FacadeResult facadeResult = new FacadeResult();
        // The result starts as allowed. Only the failure branch at the end changes it to 0.
        facadeResult.setCode(1);

        log.info("PermFormFacadeImpl.hasRight: begin");
        if(log.isInfoEnabled()){
            log.info("OperateKey={}, permissionItemId={}", operateKey, permissionItemId);
        }

        // 本次操作已校验过权限则直接通过，否则打上已校验标记
       boolean isHasRight = Boolean.parseBoolean(option.getVariableValue("ishasright", String.valueOf(false)));
        // The marker is set before any check runs, so a second hasRight call sharing this option
        // passes at once. Every failure path removes the marker again, so a retried operation is
        // checked afresh.
        if( isHasRight ){
            log.info("PermFormFacadeImpl.hasRight: option set ishasright = true, pass");
            return facadeResult;
        }
        option.setVariableValue("ishasright", String.valueOf(true));

        // With no permission item there is nothing to check. The ishasright marker stays set on
        // this and the early returns below, so later calls with the same option also skip
        // checking.
        if( StringUtils.isBlank(permissionItemId)){
            log.info("PermFormFacadeImpl.hasRight: not permissionItemId, pass");
            return facadeResult;
        }

        MainEntityType mainEntityType = EntityMetadataCache.getDataEntityType(realEntityId);

        if (!mainEntityType.getPermissionControlType().isControlFunction()) {
            // 不校验功能权限
            return facadeResult;
        }

        // 匿名操作不校验功能权限
        if (mainEntityType.getPermissionControlType().isAnonymousUserControl() && RequestContext.get().getUserId().equalsIgnoreCase("-1")) {
            return facadeResult;
        }

        // 列表操作
         if (formView instanceof IListView) {
             // The int each branch returns is ignored here. Success or failure is read only from
             // operationResult.
             checkRightInListForm(mainEntityType, operationResult);
         } else if(formView instanceof IBillView){
             // 单据操作
             checkRightInBillForm(mainEntityType, operationResult);
         } else {
             // 动态表单
             checkRightInDynamicForm(mainEntityType, operationResult);
         }

         // Removing the marker lets a later attempt of the same operation run the full check
         // instead of passing at the top.
         if (!operationResult.isSuccess()) {
             option.removeVariable("ishasright");
             facadeResult.setCode(0);
             return facadeResult;
         }

        return facadeResult;
    }

    /**
     * Runs the function check first and the data-rule check only if that passed. It returns 0 on a
     * function failure, and otherwise the dynamic-form result even when the data-rule check later
     * fails, so callers must read operationResult.
     */
    protected int checkRightInBillForm(MainEntityType mainEntityType, OperationResult operationResult) {
        int returnType = checkRightInDynamicForm(mainEntityType, operationResult);
        if( !operationResult.isSuccess() ) {
            option.removeVariable("ishasright");
            return 0;
        }

        // 单据的数据权限校验
        doDataRuleCheckInBill(mainEntityType, operationResult);
        return returnType;
    }

    /**
     * Skipped when there is no entity type. The primary key comes from the BillShowParameter's
     * pkId first and from the model's data entity second. If neither gives a key, the data-rule
     * check is skipped.
     */
    private void doDataRuleCheckInBill(MainEntityType mainEntityType, OperationResult operationResult) {

        if( mainEntityType == null ){
            return ;
        }

        Object pkValue = null;

        FormShowParameter formShowParameter = formView.getFormShowParameter();
        if( formShowParameter instanceof BillShowParameter ){
            BillShowParameter billShowParameter = (BillShowParameter) formShowParameter;
            pkValue = billShowParameter.getPkId();
        }
        if( pkValue == null ){
            // pkId 取不到，取模型的PkValue
            pkValue = formView.getModel().getDataEntity().getPkValue();
        }
        if( pkValue == null ){
            return ;
        }

        // Converts the key to the Java type that matches the entity's primary key database type
        // before it goes into the plugin args and matchDataRule.
        int primaryKeyType = mainEntityType.getPrimaryKey().getDbType();
        pkValue = DbTypeConverter.safeConvert(primaryKeyType, pkValue);

        BeforeDoCheckDataPermissionArgs args = new BeforeDoCheckDataPermissionArgs(formOperate);
        args.setPkId(pkValue);
        commonCheckDataRule(mainEntityType, operationResult, args, pkValue);
    }

    /**
     * Works out which dimension value of the current form data to check against. It reads the
     * dimension type, dimension field and assist field from the entity's permission settings and
     * reads their values from the form model.
     */
    protected int checkRightInDynamicForm(MainEntityType mainEntityType, OperationResult operationResult) {
        long dimObjId = 0;
        long dimAssitObjId = 0;

        String dimType = mainEntityType.getPermissionControlType().getDimension();
        String dimFldKey = mainEntityType.getPermissionControlType().getDataDimensionField();
        String dimAssistFldKey = mainEntityType.getPermissionControlType().getDataAssistDimensionField();
        // Configured field keys that name no property of the entity are dropped, so getValue is
        // called only with fields the model has.
        if (StringUtils.isNotBlank(dimFldKey) && mainEntityType.findProperty(dimFldKey) == null ){
            dimFldKey = null;
        }

        if( StringUtils.isNotBlank(dimAssistFldKey) && mainEntityType.findProperty(dimAssistFldKey) == null ){
            dimAssistFldKey = null;
        }

        List<CheckDimObjParam> dimObjParamList = new ArrayList<CheckDimObjParam>();
        CheckDimObjParam dimObjParam = new CheckDimObjParam();

        // An empty assist field yields assist id 0 on the parameter.
        if(StringUtils.isNotBlank(dimAssistFldKey)){
            DynamicObject assistDimObject = (DynamicObject)formView.getModel().getValue(dimAssistFldKey);
            dimAssitObjId = assistDimObject == null ? 0 : assistDimObject.getLong("id");
            dimObjParam.setAssistDimensionOrg(dimAssitObjId);
        }

        // For the organization dimension with no dimension field configured, the entity's main
        // organization field is used instead.
        if (StringUtils.equalsIgnoreCase(dimType, "DIM_ORG") && StringUtils.isBlank(dimFldKey) && StringUtils.isNotBlank(mainEntityType.getMainOrg())) {
            dimFldKey = mainEntityType.getMainOrg();
        }

        // Example: type DIM_NULL, or no usable field, leads to one check with dimension id 0 and a
        // null type, which checkFunctionPermission turns into DIM_ORG.
        if(StringUtils.equalsIgnoreCase(dimType, "DIM_NULL") || StringUtils.isBlank(dimFldKey)){
            doPermission(operationResult, permissionItemId, 0L, null);
        }else{
            // Organization values are read by primary key and also record the bill's own key on
            // the parameter. Other dimensions read the "id" property and record no bill key.
            if(StringUtils.equalsIgnoreCase(dimType, "DIM_ORG") || StringUtils.isBlank(dimFldKey)){
                DynamicObject orgObject = (DynamicObject)formView.getModel().getValue(dimFldKey);
                dimObjId = orgObject == null ? 0 : ((Long) orgObject.getPkValue()).longValue();
                dimObjParam.setDimensionOrg(dimObjId);
                dimObjParam.setId(formView.getModel().getDataEntity().getPkValue());

            }else{
                DynamicObject dimObject = (DynamicObject)formView.getModel().getValue(dimFldKey);
                dimObjId = dimObject == null ? 0 : dimObject.getLong("id");
                dimObjParam.setDimensionOrg(dimObjId);
            }

            // An empty dimension field gives 0, which falls back to a single check with id 0 and
            // the configured type. Otherwise the one parameter goes to the batch check, which
            // fails if any entry comes back.
            if(dimObjParam.getDimensionOrg() == null || dimObjParam.getDimensionOrg() <= 0 ){
                doPermission(operationResult, permissionItemId, 0L, dimType);
            }else {
                dimObjParamList.add(dimObjParam);
                doPermissionBatch(operationResult, permissionItemId, dimObjParamList);
            }
        }

        // Always returns 1. Whether the check passed shows only in operationResult.
        return 1;
    }

    /**
     * 列表中获取待校验的选中行
     */
    protected List<ListSelectedRow> getCheckRightRowsInList() {
        // Builds a new list, so callers can change it without altering the operation's selection.
        // A null selection gives an empty list.
        List<ListSelectedRow> list = new ArrayList<ListSelectedRow>();
        if( listSelectedData != null ){
            list.addAll(listSelectedData);
        }
        return list;
    }

    /**
     * List表单校验功能权限
     * @param mainEntityType 主实体类型
     * @param operationResult 结果
     */
    protected int checkRightInListForm(MainEntityType mainEntityType, OperationResult operationResult) {

        // 获取校验数据
        if( !needSelectData ){
            // Operations that need no selected rows are checked once, against dimension 0.
            doPermission(operationResult, permissionItemId, 0L, null);
        }else{
            // An operation that needs a selection but has none also falls back to one check
            // against dimension 0.
            checkRightRows = getCheckRightRowsInList();
            if (CollectionUtils.isEmpty(checkRightRows)) {
                doPermission(operationResult, permissionItemId, 0, null);
            } else {

                PermissionControlType permissionControlType = mainEntityType.getPermissionControlType();
                String dimType = permissionControlType.getDimension();
                String dimFldKey = permissionControlType.getDataDimensionField();
                String dimAssitFldKey = permissionControlType.getDataAssistDimensionField();
                if (StringUtils.isNotBlank(dimFldKey) && mainEntityType.findProperty(dimFldKey) == null ){
                    dimFldKey = null;
                }

                if( StringUtils.isNotBlank(dimAssitFldKey) && mainEntityType.findProperty(dimAssitFldKey) == null ){
                    dimAssitFldKey = null;
                }

                // 获取数据维度值
                Set<Long> dimFldValues = new HashSet<Long>();

                // 1.检查是否有缓存，根据缓存做特殊处理
                IPageCache pageCache = (IPageCache) formView.getService(IPageCache.class);
                // A non-blank "verifyOrg" page-cache entry replaces the per-row lookup. The check
                // runs once against that organization id and the method returns straight away,
                // which skips the data-rule check at the end. A non-numeric value makes
                // Long.parseLong throw.
                String verifyOrg = pageCache.get("verifyOrg");
                if (verifyOrg != null && verifyOrg.trim().length() > 0) {
                    // 检查缓存中的主业务组织ID
                    dimFldValues.add(Long.parseLong(verifyOrg));

                    for (Long dimensionId : dimFldValues){
                        doPermission(operationResult, permissionItemId, dimensionId, null);
                    }

                    return 1;
                }
                // 没有缓存时按组织维度校验，校验字段取主组织
                if (StringUtils.equalsIgnoreCase(dimType, "DIM_ORG") || StringUtils.isBlank(dimFldKey)) {
                    dimType = "DIM_ORG";
                    if (StringUtils.isNotBlank(mainEntityType.getMainOrg())) {
                        dimFldKey = mainEntityType.getMainOrg();
                    }
                }

                // If no field could be found, including no main organization, one check against
                // dimension 0 decides.
                if(StringUtils.equalsIgnoreCase(dimType, "DIM_NULL") || StringUtils.isBlank(dimFldKey)){
                    doPermission(operationResult, permissionItemId, 0L, null);
                }else{
                    // Duplicate keys among the selected rows collapse in the set, so each record
                    // is queried and checked only once.
                    Set<Object> pkIds = new HashSet<Object>(16);
                    for (ListSelectedRow row : checkRightRows) {
                        Object pkId = row.getPrimaryKeyValue();

                        pkIds.add(pkId);
                    }

                    QFilter[] filters = new QFilter[1];
                    // A single key uses an equality filter and several keys use an "in" filter.
                    if (pkIds.size() == 1) {
                        filters[0] = new QFilter("id", "=",  pkIds.iterator().next());
                    } else {
                        filters[0] = new QFilter("id", "in",  pkIds.toArray());
                    }

                    String algoKey = mainEntityType.getName();
                    String entityName = mainEntityType.getName();
                    // Selects the key, the dimension field, and the assist field when it differs
                    // from the dimension field. Example: dimension "org" and assist "org" give
                    // "id,org".
                    String selectFields = "id" ;
                    if( StringUtils.isNotBlank(dimFldKey)){
                        selectFields += "," + dimFldKey;
                    }
                    if( dimAssitFldKey != null && StringUtils.isNotBlank(dimAssitFldKey) && !dimAssitFldKey.equals(dimFldKey)){
                        selectFields += "," + dimAssitFldKey;
                    }
                    String orderBys = null;

                    ORM orm = ORM.create();

                    List<CheckDimObjParam> dimObjParamList = new ArrayList<CheckDimObjParam>();

                    // try-with-resources closes the DataSet after its rows are copied into a plain
                    // collection.
                    try (DataSet ds = orm.queryDataSet(algoKey, entityName, selectFields, filters, orderBys)) {
                        DynamicObjectCollection objs = orm.toPlainDynamicObjectCollection(ds);

                        for (DynamicObject obj : objs) {
                            CheckDimObjParam dimObjParam = new CheckDimObjParam();
                            if( StringUtils.isNotBlank(dimFldKey)) {
                                dimObjParam.setDimensionOrg(obj.getLong(dimFldKey));
                                // 请求的单据数据主键封装
                                dimObjParam.setId(obj.getPkValue());
                            }
                            if(dimAssitFldKey != null && StringUtils.isNotBlank(dimAssitFldKey) && !dimAssitFldKey.equals(dimFldKey)){
                                dimObjParam.setAssistDimensionOrg(obj.getLong(dimAssitFldKey));
                            }
                            // Only parameters with a dimension value set join the batch. When none
                            // do, one check against dimension 0 with the resolved type decides.
                            if( dimObjParam.getDimensionOrg() != null  )
                                dimObjParamList.add(dimObjParam);
                        }
                    }

                    // Example: three selected records in organizations 100, 100 and 200 give three
                    // parameters and one batch call. If any of them fails, the whole operation is
                    // denied.
                    if( !dimObjParamList.isEmpty() ){
                        doPermissionBatch(operationResult, permissionItemId, dimObjParamList);
                    }else{
                        doPermission(operationResult, permissionItemId, 0L, dimType);
                    }
                }

            }
        }
        // Data-rule checks run only after every function check has passed.
        if (!operationResult.isSuccess()) {
            option.removeVariable("ishasright");

            return 0;
        }

        doDataRuleCheckInList(mainEntityType, operationResult);

        return 1;
    }

    /**
     * 列表单据服务端数据规则权限校验
     * @param entityType 主实体类型
     * @param operationResult 结果
     */
    private void doDataRuleCheckInList(MainEntityType entityType, OperationResult operationResult) {
        // Only operations on a non-empty selection are checked. All selected rows go into the
        // event args, while only the focused row's key is passed as pkValue, and with no focused
        // row or key the check is skipped.
        if( !needSelectData || listSelectedData == null || listSelectedData.isEmpty() ) {
            return ;
        }

        // 行选择
        BeforeDoCheckDataPermissionArgs args = new BeforeDoCheckDataPermissionArgs(formOperate);
        args.setListSelectedData(listSelectedData);

        if( formOperate != null && formOperate.getListFocusRow() != null ){
            Object pkValue = formOperate.getListFocusRow().getPrimaryKeyValue();
            if( pkValue != null ){
                commonCheckDataRule(entityType, operationResult, args, pkValue);
            }
        }
    }

    // 单据与列表的公共逻辑
    private void commonCheckDataRule(MainEntityType mainEntityType, OperationResult operationResult, BeforeDoCheckDataPermissionArgs args, Object pkValue) {
        // 启用老数据规则时不在此校验
        if( !hasEnableOldDataRule() ){
            // Form plugins see the args first. A cancel becomes a fatal error carrying the
            // plugin's message. A skip request is stored as the option variable
            // skipCheckDataPermission.
            FormViewPluginProxy proxy = (FormViewPluginProxy) formView.getService(FormViewPluginProxy.class);
            proxy.fireBeforeCheckDataPermission(args);

            // 自身逻辑：
            if (args.isCancel()) {
                ValidateResult vr = new ValidateResult();
                ValidationErrorInfo errorInfo = new ValidationErrorInfo("", "", 0, 0, "001", "", args.getCancelMessage(),
                    ErrorLevel.FatalError);
                vr.addErrorInfo(errorInfo);
                operationResult.setSuccess(false);
                operationResult.getValidateResult().addValidateError(PERMISSION, vr);
            }
            if( args.isSkipCheckDataPermission() ){
                option.getVariables().put("skipCheckDataPermission", "true");
            }

            // 修改操作额外匹配数据规则权限
            if(!args.isSkipCheckDataPermission() && !args.isCancel() && "4715a0df000000ac".equals(this.permissionItemId) && formOperate instanceof Modify) {
                long userId = RequestContext.get().getCurrUserId();
                String bizAppId = formView.getFormShowParameter().getAppId();
                PermissionService permissionService = (PermissionService)ServiceFactory.getService(PermissionService.class);
                boolean hasDataRulePerm = permissionService.matchDataRule(userId, bizAppId, mainEntityType.getName(), this.permissionItemId, pkValue, null);
                if(!hasDataRulePerm) {
                    ValidateResult vr = new ValidateResult();
                    String entityName = mainEntityType.getDisplayName().getLocaleValue();
                    String msg = String.format(ResManager.loadKDString("很抱歉，您没有[%s][%s]的数据规则权限，请联系管理员。", "OperateDataPermValidator_0", "bos-mservice-operation", new Object[0]), this.getLocaleOperateName(), entityName);
                    ValidationErrorInfo errorInfo = new ValidationErrorInfo("", "", 0, 0, "001", "", msg, ErrorLevel.FatalError);
                    vr.addErrorInfo(errorInfo);
                    operationResult.setSuccess(false);
                    operationResult.getValidateResult().addValidateError(PERMISSION, vr);
                }
            }
        }
    }

    /**
     * Loads the settings record with key 1 from the business data cache. When that record is
     * missing the old data rule counts as enabled, which turns off all checks in
     * commonCheckDataRule.
     */
    private static boolean hasEnableOldDataRule() {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType("perm_olddataruleenable");

        Map<Object, DynamicObject> rets = BusinessDataReader.loadFromCache( new Object[]{ 1L }, type, false);

        DynamicObject dObj = rets.get(1L);
        if( dObj == null ){
            // 默认开启
            return true;
        }
        return dObj.getBoolean("enable_olddatarule");
    }

    /**
     * Any result other than 1 counts as denial. The fatal error names the form caption and
     * permission item, and the security log records mainOrgId.
     */
    private void doPermission(OperationResult operationResult, String permissionItemId, long dimId, String dimType) {
        if (checkFunctionPermission(dimId, dimType, permissionItemId) != 1) {
            String msg = ResManager.loadResFormat(NO_OPERATE_PERMISSION_MSG_TYPE, FORM_OPERATE_5, SYSTEM,
                    FormMetadataCache.getFormConfig(entityId).getCaption().toString(), PermItemHelper.getPermItemNameById(permissionItemId));
            ValidateResult vr = new ValidateResult();
            ValidationErrorInfo errorInfo = new ValidationErrorInfo("", "", 0, 0, "001", "", msg, ErrorLevel.FatalError);
            vr.addErrorInfo(errorInfo);
            operationResult.setSuccess(false);
            operationResult.getValidateResult().addValidateError(PERMISSION, vr);

            LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION, buildLogInfo(msg, mainOrgId));
        }

    }

    private void doPermissionBatch(OperationResult operationResult, String permissionItemId,
        List<CheckDimObjParam> dimObjParamList) {
        List<CheckDimObjParam> checkList = checkFunctionPermissionBatch(permissionItemId, dimObjParamList);
        // A null result is treated as denial, as is a non-empty list of entries that failed.
        if (checkList == null || !checkList.isEmpty()) {
            String msg = ResManager.loadResFormat(NO_OPERATE_PERMISSION_MSG_TYPE, FORM_OPERATE_5, SYSTEM,
                    FormMetadataCache.getFormConfig(entityId).getCaption().toString(), PermItemHelper.getPermItemNameById(permissionItemId));
            ValidateResult vr = new ValidateResult();
            ValidationErrorInfo errorInfo = new ValidationErrorInfo("", "", 0, 0, "001", "", msg, ErrorLevel.FatalError);
            vr.addErrorInfo(errorInfo);
            operationResult.setSuccess(false);
            operationResult.getValidateResult().addValidateError(PERMISSION, vr);

            LogPrintUtil.writeLog(SecurityTypeEnum.OVERPERMISSION, buildLogInfo(msg, mainOrgId));
        }

    }

    /**
     * 构建越权业务日志
     * @param msg 权限异常信息
     * @param orgId 主组织
     * @return 返回业务日志对象
     */
    protected AppLogInfo buildLogInfo(String msg, Long orgId) {
        AppLogInfo logInfo = new AppLogInfo();
        logInfo.setUserID(RequestContext.get().getCurrUserId());
        // 根据当前应用编码查找应用id
        String appNumber = formView.getFormShowParameter().getAppId();
        String appId = " ";
        if(StringUtils.isNotEmpty(appNumber)) {
            AppInfo appInfo = AppMetadataCache.getAppInfo(appNumber);
            if(null != appInfo) {
                appId = appInfo.getId();
            }
        }
        // Fallback step: the bill form id taken from a list or bill show parameter is mapped to
        // its app through BizAppService. Other show parameters leave the id as a single space.
        if(StringUtils.isBlank(appId)) {
            BizAppService bizAppService = (BizAppService)ServiceFactory.getService(BizAppService.class);

            String billFormId = "";
            if(formView.getFormShowParameter() instanceof ListShowParameter) {
                ListShowParameter param = (ListShowParameter)formView.getFormShowParameter();
                billFormId = param.getBillFormId();
            } else if(formView.getFormShowParameter() instanceof BillShowParameter) {
                BillShowParameter param = (BillShowParameter)formView.getFormShowParameter();
                billFormId = param.getFormId();
            }
            if(StringUtils.isNotBlank(billFormId)) {
                appId = bizAppService.getAppIdByFormNum(billFormId);
            }
        }
        logInfo.setBizAppID(appId);
        logInfo.setBizObjID(entityId);
        // A missing or zero organization id falls back to the request's current organization.
        if(orgId == null || Long.compare(0L, orgId) == 0) {
            logInfo.setOrgID(RequestContext.get().getOrgId());
        }else {
            logInfo.setOrgID(orgId);
        }
        TimeService timeService = new TimeService();
        logInfo.setOpTime(timeService.getCurrentSystemTime());
        logInfo.setClientType(RequestContext.get().getClient());
        logInfo.setClientIP(RequestContext.get().getLoginIP());
        logInfo.setOpName(this.getLocaleOperateName());
        logInfo.setOpDescription(msg);
        return logInfo;
    }

    private String getLocaleOperateName() {
        // A null localized text becomes an empty string, so messages and logs never show the word
        // null.
        String localeName = operateName.toString();
        return localeName == null ? "" : localeName;
    }

    protected int checkFunctionPermission(long dimId, String dimType, String permissionItemId) {
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permissionService = (PermissionService)ServiceFactory.getService(PermissionService.class);

        String bizAppId = getCheckRightAppId();

        // A blank dimension type defaults to DIM_ORG. Callers that pass null therefore check
        // against the organization dimension with the given id, which is 0 when no dimension
        // applies.
        return permissionService.checkPermission(userId, StringUtils.isEmpty(dimType) ? "DIM_ORG" : dimType, dimId, bizAppId,
                realEntityId, permissionItemId);
    }

    /**
     * 操作权限批量校验，过滤通过的对象
     * @param permissionItemId 权限项
     * @param dimObjParamList 待校验对象
     * @return 返回校验未通过的对象
     */
    protected List<CheckDimObjParam> checkFunctionPermissionBatch(String permissionItemId,List<CheckDimObjParam> dimObjParamList) {
        long userId = RequestContext.get().getCurrUserId();
        PermissionService permissionService = (PermissionService)ServiceFactory.getService(PermissionService.class);
        String bizAppId = getCheckRightAppId();
        // The service returns the entries that did not pass, and doPermissionBatch treats any
        // returned entry as denial.
        return permissionService.checkPermissionBatch(userId, bizAppId, realEntityId, permissionItemId, dimObjParamList);
    }

    private String getCheckRightAppId(){
        // The app id comes from the show parameter's check-right app number, resolved through
        // AppMetadataCache. Without that number, null is sent to PermissionService.
        String  bizAppNumber =   this.formView.getFormShowParameter().getCheckRightAppId();
        if (StringUtils.isNotBlank(bizAppNumber)){
            AppInfo appInfo = AppMetadataCache.getAppInfo(bizAppNumber);
            return appInfo.getId();
        }

        return null;
    }
}
