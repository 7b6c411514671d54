/*
 * Shared base for the log comparison forms. On initialize it asks the subclass for its lists
 * through getBillList and filters them to the log id parsed from the eventId show parameter. On
 * new data it copies header fields using the map from getFieldAndKey, which subclasses may
 * override.
 */
package kd.bos.permission.log.formplugin;

import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.BillList;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;
import kd.bos.util.StringUtils;

public abstract class PermLogPlugin extends AbstractFormPlugin {

    /**
     * 获取要设置过滤条件的billList
     */
    public abstract List<BillList> getBillList() ;


    @Override
    public void initialize() {
        super.initialize();
        addSetFilterListeners();
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        Long logId = getLogId();
        // With no eventId the header stays empty, though the lists are still filtered with
        // perm_logid = 0.
        if(logId != 0L){
            fillBasicInformation();
        }
    }

    /**
     * 为billList设置过滤条件
     */
    private void addSetFilterListeners() {
        List<BillList> billList = getBillList();
        // A subclass that returns null or an empty list gets no filter.
        if(CollectionUtils.isEmpty(billList)){
            return;
        }
        Long logId = getLogId();
        QFilter qFilter = new QFilter("perm_logid","=",logId);
        PermLogCommUtil.setFilter(billList,qFilter);
    }

    private Long getLogId() {
        String eventId = (String) this.getView().getFormShowParameter().getCustomParam("eventId");
        // An empty or missing eventId yields 0, which afterCreateNewData treats as no log.
        // Non-numeric text throws NumberFormatException.
        Long logId = 0L;
        if (StringUtils.isNotEmpty(eventId)) {
            logId = Long.valueOf(eventId);
        }
        return logId;
    }

    /**
     * 填充基础信息
     */
    private void fillBasicInformation() {
        PermLogCommUtil.fillField(getModel(),getView(),getFieldAndKey());
    }


    /**
     * 每个界面的字段数不相同，子类可重写该方法自定义字段
     */
    public Map<String,String> getFieldAndKey(){
        // Maps model field to show parameter name. This default targets role forms through roleid
        // and rolename.
        Map<String,String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid","number");
        modelNameAndCustomParam.put("eventtype","type");
        modelNameAndCustomParam.put("roleid","itemNumber");
        modelNameAndCustomParam.put("rolename","itemName");
        modelNameAndCustomParam.put("operationtime","operTime");
        return modelNameAndCustomParam;
    }

}
