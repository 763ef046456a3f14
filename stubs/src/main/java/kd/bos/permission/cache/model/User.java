/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.cache.model;

/** A user's main job: position and department. */
public class User {
    private final Long id;
    private final String position;
    private final Long dpId;

    public User(Long id, String position, Long dpId) {
        this.id = id;
        this.position = position;
        this.dpId = dpId;
    }

    public String getPosition() {
        return position;
    }

    public Long getDpId() {
        return dpId;
    }
}
