/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel extends AbstractFormDataModel implements kd.bos.entity.datamodel.IBillModel {
    public FormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        super(dataEntity, listener);
    }

    /** A form's model is made by the form the user opened; the stand-in's imports store data without a form. */
    @Override
    public boolean isFromImport() {
        return false;
    }
}
