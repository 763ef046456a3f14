/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.bos.dataentity.entity;

import java.util.Objects;

/** A text in the current language; the stand-in keeps one language. */
public class LocaleString implements ILocaleString {
    private String value;

    public LocaleString() {
    }

    public LocaleString(String value) {
        this.value = value;
    }

    @Override
    public String getLocaleValue() {
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        this.value = value;
    }

    @Override
    public String toString() {
        return value == null ? "" : value;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ILocaleString && Objects.equals(value, ((ILocaleString) o).getLocaleValue());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(value);
    }

    public LocaleString(String lang, String value) {
        this.value = value;
    }

    /** The text of a language map {"zh_CN": text}, the stand-in's one language. */
    public void setZh_CN(String value) {
        this.value = value;
    }

    /** The text in a language: the stand-in's one language serves every language asked for. */
    public String get(String lang) {
        return value;
    }
}
