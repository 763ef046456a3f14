/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.entity;

public interface ILocaleString {
    String getLocaleValue();

    void setLocaleValue(String value);

    /** Sets the text of a language; the stand-in keeps one language, so the text is the value. */
    default void put(String lang, String value) {
        setLocaleValue(value);
    }
}
