package android.support.annotation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Stand-in for a parameter annotation that the app names and no library holds (support-annotations
 * 28.0.0 has no such class). Its uses mark parameters that must not be null; it only documents
 * that, like the support library's own nullness annotations.
 */
@Documented
@Retention(RetentionPolicy.CLASS)
@Target({ElementType.PARAMETER})
public @interface ae {
}
