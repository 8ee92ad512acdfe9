// A plain stand-in for React Native's ReactProp annotation (the RN runtime cannot run on a JVM).
package com.facebook.react.uimanager.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Marks a view manager setter {@code (view, value)} for the JS prop of this name. A prop reset to
 * null gives defaultBoolean for a boolean, 0 for a number, null for an object parameter.
 */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.METHOD)
public @interface ReactProp {
  String name();

  /**
   * React Native's annotation also has defaultInt, defaultFloat, defaultDouble and customType.
   */
  boolean defaultBoolean() default false;
}
