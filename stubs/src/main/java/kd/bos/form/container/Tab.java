/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.container;

import kd.bos.form.control.Control;

public class Tab extends Control {
}
