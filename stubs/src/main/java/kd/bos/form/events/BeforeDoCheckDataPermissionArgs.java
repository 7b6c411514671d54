// Stand-in for the host's args before a data-permission check; a plug-in may cancel or skip it.
package kd.bos.form.events;

import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class BeforeDoCheckDataPermissionArgs {
    private final FormOperate formOperate;
    private Object pkId;
    private ListSelectedRowCollection listSelectedData;
    private boolean cancel;
    private String cancelMessage;
    private boolean skipCheckDataPermission;

    public BeforeDoCheckDataPermissionArgs(FormOperate formOperate) {
        this.formOperate = formOperate;
    }

    public FormOperate getFormOperate() {
        return formOperate;
    }

    public Object getPkId() {
        return pkId;
    }

    public void setPkId(Object pkId) {
        this.pkId = pkId;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }

    public void setListSelectedData(ListSelectedRowCollection listSelectedData) {
        this.listSelectedData = listSelectedData;
    }

    public boolean isCancel() {
        return cancel;
    }

    public void setCancel(boolean cancel) {
        this.cancel = cancel;
    }

    public String getCancelMessage() {
        return cancelMessage;
    }

    public void setCancelMessage(String cancelMessage) {
        this.cancelMessage = cancelMessage;
    }

    public boolean isSkipCheckDataPermission() {
        return skipCheckDataPermission;
    }

    public void setSkipCheckDataPermission(boolean skipCheckDataPermission) {
        this.skipCheckDataPermission = skipCheckDataPermission;
    }
}
