/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel;

import kd.bos.entity.MainEntityType;

/** The model of a list: the type of the entity it lists. */
public interface IListModel {
    MainEntityType getDataEntityType();
}
