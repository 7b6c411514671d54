/*
 * Sets up the user log comparison form. Header fields come from the shared map in PermLogCommUtil.
 * Only the function, field permission, data rule and data range lists get the log id filter; there
 * is no users list.
 */
package kd.bos.permission.log.formplugin;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.list.BillList;
import kd.bos.permission.log.formplugin.utils.PermLogCommUtil;

/**
 * 用户日志差异对比界面
 */
public class PermLogDirectPlugin extends PermLogPlugin {


    @Override
    public Map<String,String> getFieldAndKey(){
        return PermLogCommUtil.getFieldAndKey();
    }

    @Override
    public List<BillList> getBillList() {
        List<BillList> billLists = new ArrayList<>(4);
        billLists.add(getControl("function"));
        billLists.add(getControl("fieldperm"));
        billLists.add(getControl("datarules"));
        billLists.add(getControl("datarange"));
        return billLists;
    }
}
