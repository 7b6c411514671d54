/*
 * Configures the admin log comparison form on top of PermLogPlugin. It maps the header fields to
 * the show parameters the base copies in. It also picks which lists get the log id filter, and
 * hides the diff panels when the event is an admin add or delete.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.bos.permission.log.enums.EnumPermBusiType;

/**
 * 管理员日志差异对比界面
 */
public class PermLogAdminPlugin extends PermLogPlugin {

    /**
     * 每个界面的字段数不相同，子类可重写该方法自定义字段
     */
    @Override
    public Map<String,String> getFieldAndKey(){
        // Keys are model field names and values are show parameter names, so eventid receives the
        // value passed as number and adminnumber the one passed as itemNumber.
        Map<String,String> modelNameAndCustomParam = new HashMap<>(5);
        modelNameAndCustomParam.put("eventid","number");
        modelNameAndCustomParam.put("eventtype","type");
        modelNameAndCustomParam.put("adminnumber","itemNumber");
        modelNameAndCustomParam.put("admingroup","itemName");
        modelNameAndCustomParam.put("operationtime","operTime");
        return modelNameAndCustomParam;
    }
    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(8);
        String busiType = (String)getView().getFormShowParameter().getCustomParam("typeNum");
        // For an add or delete, only the users list is returned, so it alone gets the filter.
        if (EnumPermBusiType.ADMIN_ADD.getBusiType().equals(busiType) || EnumPermBusiType.ADMIN_DEL.getBusiType().equals(busiType)){
            getView().setVisible(false,"diff_functionction","diff_busiunit","diff_admorg","extra_affect_users","diff_app");
        }
        else{
            billLists.add(getControl("function"));
            billLists.add(getControl("busiunit"));
            billLists.add(getControl("admorg"));
            billLists.add(getControl("extrausers"));
            billLists.add(getControl("app"));
        }
        billLists.add(getControl("users"));
        return billLists;
    }
}
