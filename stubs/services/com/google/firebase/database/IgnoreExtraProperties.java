// Stand-in for Firebase Realtime Database's IgnoreExtraProperties: marks a class whose stored
// keys without a matching field are skipped (the stand-in DataSnapshot always skips them).
package com.google.firebase.database;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.RUNTIME)
@Target(ElementType.TYPE)
public @interface IgnoreExtraProperties {
}
