/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form;

import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.Control;
import kd.bos.dataentity.OperateOption;

public interface IFormView {
    FormShowParameter getFormShowParameter();

    IDataModel getModel();

    String getPageId();

    String getEntityId();

    IPageCache getPageCache();

    <T extends Control> T getControl(String key);

    IFormView getParentView();

    IFormView getView(String pageId);

    void showForm(FormShowParameter parameter);

    void showMessage(String message);

    void showTipNotification(String message);

    void showErrorNotification(String message);

    void showSuccessNotification(String message);

    void showConfirm(String message, MessageBoxOptions options, ConfirmCallBackListener listener);

    void setEnable(Boolean enable, String... keys);

    void setVisible(Boolean visible, String... keys);

    void updateView();

    void updateView(String key);

    void setFormTitle(ILocaleString title);

    void returnDataToParent(Object data);

    void close();

    void sendFormAction(IFormView view);

    OperationResult invokeOperation(String operateKey);

    OperationResult invokeOperation(String operateKey, OperateOption option);

    void showTipNotification(String message, int duration);

    <T> T getService(Class<T> serviceClass);

    void cacheFormShowParameter();

    IFormView getViewNoPlugin(String pageId);

    IFormView getMainView();

    void showErrMessage(String errorCode, String message);

    void showSuccessNotification(String message, int duration);

    void setStatus(kd.bos.bill.OperationStatus status);

    void activate();

    void showLoading(ILocaleString text);

    void hideLoading();

    void showTipNotification(String message, Integer duration);

    void showSuccessNotification(String message, Integer duration);

    void showConfirm(String message, MessageBoxOptions options);

    void showConfirm(String message, MessageBoxOptions options, ConfirmTypes confirmTypes, ConfirmCallBackListener listener);

    /** Changes what a control shows (its text, ...). */
    void updateControlMetadata(String key, java.util.Map<String, Object> properties);

    /** The user's browser downloads the file of a URL. */
    void download(String url);

    /** Enables or locks the fields in one row of their entry. */
    void setEnable(Boolean enable, int row, String... keys);

    void showOperationResult(OperationResult result, String operationName);

    void showConfirm(String message, String detail, MessageBoxOptions options, ConfirmTypes types,
            ConfirmCallBackListener listener, java.util.Map<Integer, String> btnNames, String customValue);
}
