/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.UploadEvent;
import kd.bos.form.control.events.UploadListener;

/** A panel the user uploads files to. */
public class AttachmentPanel extends Control {
    private final List<UploadListener> uploadListeners = new ArrayList<>();

    public void addUploadListener(UploadListener listener) {
        uploadListeners.add(listener);
    }

    /** The user uploaded a file, kept at its URL: the listeners hear it. */
    public Map<String, Object> upload(String url, String name) {
        Map<String, Object> attachment = new HashMap<>();
        attachment.put("url", url);
        attachment.put("name", name);
        for (UploadListener l : new ArrayList<>(uploadListeners)) {
            l.upload(new UploadEvent(this, new Object[]{attachment}));
        }
        return attachment;
    }
}
