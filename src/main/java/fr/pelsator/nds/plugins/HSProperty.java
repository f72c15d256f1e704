/*
 * Runtime-retained field annotation whose name is the properties key under which CheckGuichetNyx
 * saves and reloads that field.
 */
package fr.pelsator.nds.plugins;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Property attributes
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
public @interface HSProperty
{
   String name();
}
