// Stand-in for the host's operation of a view, built by the host when the user runs it.
package kd.bos.form.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public class FormOperate {
    private IFormView view;
    private String operateKey;
    private LocaleString operateName;
    private OperateOption option;
    private String entityId;
    private boolean needSelectData;
    private ListSelectedRowCollection listSelectedData;
    private ListSelectedRow listFocusRow;

    /** Host side: binds the operation to its view and rows. */
    public void initialize(IFormView view, String operateKey, String operateName, OperateOption option, String entityId,
                           boolean needSelectData, ListSelectedRowCollection listSelectedData, ListSelectedRow listFocusRow) {
        this.view = view;
        this.operateKey = operateKey;
        this.operateName = new LocaleString(operateName);
        this.option = option;
        this.entityId = entityId;
        this.needSelectData = needSelectData;
        this.listSelectedData = listSelectedData;
        this.listFocusRow = listFocusRow;
    }

    public IFormView getView() {
        return view;
    }

    public String getOperateKey() {
        return operateKey;
    }

    public LocaleString getOperateName() {
        return operateName;
    }

    public OperateOption getOption() {
        return option;
    }

    public String getEntityId() {
        return entityId;
    }

    public boolean needSelectData() {
        return needSelectData;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public ListSelectedRow getListFocusRow() {
        return listFocusRow;
    }
}
