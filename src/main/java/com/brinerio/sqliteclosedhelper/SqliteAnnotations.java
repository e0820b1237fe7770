/*
 * Runtime-retained field marker that SqliteClosedHelper.createTable reads to append PRIMARY KEY to
 * that field's column.
 */
package com.brinerio.sqliteclosedhelper;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

public class SqliteAnnotations {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.FIELD)
    public @interface Primary {
    }
}
