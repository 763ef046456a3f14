/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.bec;

import java.util.List;

import com.alibaba.fastjson.JSONArray;

import kd.bos.bec.api.IEventServicePlugin;
import kd.bos.bec.model.EntityEvent;
import kd.bos.bec.model.KDBizEvent;
import kd.bos.metadata.FormMetadata;
import kd.bos.mvc.FormRuntime;
import kd.bos.mvc.form.FormView;

/**
 * The business event centre: an event goes to the subscribers the metadata bec_subscriptions.json
 * names ({"subscriptions": [{"event": "entity", "plugin": "class"}]}); an operation done on an
 * entity raises an entity event.
 */
public class EventCenter {
    public static void publish(KDBizEvent event) {
        FormMetadata meta = FormMetadata.get("bec_subscriptions");
        JSONArray subscriptions = meta == null ? null : (JSONArray) meta.getValue("subscriptions");
        if (subscriptions == null) {
            return;
        }
        for (int i = 0; i < subscriptions.size(); i++) {
            String kind = subscriptions.getJSONObject(i).getString("event");
            if ("entity".equals(kind) == event instanceof EntityEvent) {
                IEventServicePlugin plugin = FormView.create(subscriptions.getJSONObject(i).getString("plugin"));
                FormRuntime.log("event " + event.getEventNumber() + " to " + plugin.getClass().getSimpleName());
                plugin.handleEvent(event);
            }
        }
    }

    public static void publishEntityEvent(String entityNumber, String operation, List<String> businessKeys) {
        publish(new EntityEvent(entityNumber, operation, businessKeys));
    }
}
