/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.mvc;

import java.util.function.Consumer;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;

public class FormDataModel extends AbstractFormDataModel {
    public FormDataModel(DynamicObject dataEntity, Consumer<PropertyChangedArgs> listener) {
        super(dataEntity, listener);
    }
}
