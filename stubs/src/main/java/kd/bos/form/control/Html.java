/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

/** A control showing HTML content. */
public class Html extends Control {
    private String content;

    /** Sets the HTML shown (the platform's own spelling). */
    public void setConent(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }
}
