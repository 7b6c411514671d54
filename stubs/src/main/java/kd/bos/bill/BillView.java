// Stand-in for the host's view of a bill: a form over a row of the entity (new when no pk).
package kd.bos.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.MainEntityType;
import kd.bos.form.FormView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * In this stub a pk without a stored row opens new data; no main org gives null.
 */
public class BillView extends FormView implements IBillView {

    public BillView(BillShowParameter parameter, JSONObject metadata) {
        super(parameter, metadata);
    }

    @Override
    protected DynamicObject createDataEntity() {
        Object pk = ((BillShowParameter) parameter).getPkId();
        DynamicObject row = pk == null ? null : BusinessDataServiceHelper.loadSingle(pk, parameter.getFormId());
        return row != null ? row : super.createDataEntity();
    }

    @Override
    protected boolean isNewData() {
        return !model.getDataEntity().getDataEntityState().getFromDatabase();
    }

    @Override
    protected Long mainOrgId() {
        String mainOrg = ((MainEntityType) model.getDataEntity().getDataEntityType()).getMainOrg();
        return mainOrg.isEmpty() ? null : model.getDataEntity().getLong(mainOrg);
    }
}
