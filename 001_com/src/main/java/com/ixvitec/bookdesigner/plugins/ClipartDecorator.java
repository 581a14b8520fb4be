/*
 * Marks a type; kept at runtime, so its presence can be checked by reflection.
 */
package com.ixvitec.bookdesigner.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)

public @interface ClipartDecorator {

}
