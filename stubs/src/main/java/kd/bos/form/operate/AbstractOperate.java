/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.operate;

/** An operation of a form, as its events see it. */
public abstract class AbstractOperate {
    public abstract String getOperateKey();
}
