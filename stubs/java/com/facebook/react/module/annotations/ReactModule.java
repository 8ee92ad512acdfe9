// A plain stand-in for React Native's ReactModule annotation (the RN runtime cannot run on a JVM).
package com.facebook.react.module.annotations;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/** Names a native module class as JS finds it. */
@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface ReactModule {
  /**
   * React Native's annotation also has needsEagerInit and canOverrideExistingModule.
   */
  String name();
}
