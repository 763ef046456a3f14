/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.entity.datamodel;

/** The data model of a bill form. */
public interface IBillModel extends IDataModel {
    /** The data was made by an import, not by a user on the form. */
    boolean isFromImport();
}
