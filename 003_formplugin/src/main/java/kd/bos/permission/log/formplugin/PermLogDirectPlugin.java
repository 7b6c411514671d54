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


    /**
     * User logs take their field mapping from the shared utility instead of the role defaults.
     */
    @Override
    public Map<String,String> getFieldAndKey(){
        return PermLogCommUtil.getFieldAndKey();
    }

    /**
     * Unlike the role views, no users list is filtered here.
     */
    @Override
    public List<BillList> getBillList() {
        List<BillList> billlistNames = new ArrayList<>(4);
        billlistNames.add(getControl("function"));
        billlistNames.add(getControl("fieldperm"));
        billlistNames.add(getControl("datarules"));
        billlistNames.add(getControl("datarange"));
        return billlistNames;
    }
}
