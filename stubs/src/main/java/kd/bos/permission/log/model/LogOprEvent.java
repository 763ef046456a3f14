/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.permission.log.model;

import java.util.List;

/** A snapshot of a rule object for the log: its info and its directors, excepted roles, users and user groups. */
public class LogOprEvent {
    private final LogOprInfo info;
    private final List<?> directors;
    private final List<?> exceptRoles;
    private final List<?> exceptUsers;
    private final List<?> exceptUserGroups;

    public LogOprEvent(LogOprInfo info, List<?> directors, List<?> exceptRoles, List<?> exceptUsers, List<?> exceptUserGroups) {
        this.info = info;
        this.directors = directors;
        this.exceptRoles = exceptRoles;
        this.exceptUsers = exceptUsers;
        this.exceptUserGroups = exceptUserGroups;
    }

    public LogOprInfo getInfo() {
        return info;
    }

    public List<?> getDirectors() {
        return directors;
    }

    public List<?> getExceptRoles() {
        return exceptRoles;
    }

    public List<?> getExceptUsers() {
        return exceptUsers;
    }

    public List<?> getExceptUserGroups() {
        return exceptUserGroups;
    }
}
