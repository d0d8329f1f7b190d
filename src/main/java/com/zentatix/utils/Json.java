package com.zentatix.utils;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Indicates that the class is supposed to serialize to json.
 */
@Retention(RetentionPolicy.CLASS)
@Inherited
@Target({ElementType.TYPE})
public @interface Json {
}
