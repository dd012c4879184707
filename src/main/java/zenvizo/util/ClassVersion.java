package zenvizo.util;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Change log of a class: date[i] (dd/MM/yyyy) goes with reason[i].
 */
@Documented
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ClassVersion
{
	/** dates of the changes, dd/MM/yyyy */
	String[] date();

	/** reason of each change, in the order of date */
	String[] reason();
}
