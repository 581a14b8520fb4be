/*
 * Marks methods with a canVeto flag that is false unless set; runtime retention keeps it readable
 * through reflection.
 */
package com.ixvitec.eventbus;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
public @interface EventHandler {

    boolean canVeto() default false;

}
