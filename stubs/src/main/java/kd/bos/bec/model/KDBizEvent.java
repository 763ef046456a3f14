/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.bec.model;

/** An event of the business event centre. */
public class KDBizEvent {
    private final String eventNumber;

    public KDBizEvent(String eventNumber) {
        this.eventNumber = eventNumber;
    }

    public String getEventNumber() {
        return eventNumber;
    }
}
