// Stand-in for the host's view of a form, as plug-ins see it.
package kd.bos.form;

import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.Control;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    Object getService(Class<?> type);

    Control getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    String getPageId();

    void sendFormAction(IFormView view);

    void showForm(FormShowParameter parameter);

    void showErrorNotification(String message);

    void showTipNotification(String message);

    void showSuccessNotification(String message);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void close();
}
