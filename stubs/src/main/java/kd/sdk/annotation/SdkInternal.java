/* Stand-in for the form platform API, which cannot be had here: written from the calls the plug-ins make. */
package kd.sdk.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/** Marks a member as internal to the SDK. */
@Documented
@Retention(RetentionPolicy.CLASS)
public @interface SdkInternal {

}
