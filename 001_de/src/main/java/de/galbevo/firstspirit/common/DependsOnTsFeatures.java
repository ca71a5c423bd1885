/*
 * Holds several DependsOnTsFeature annotations so one element can name more than one feature.
 */
package de.galbevo.firstspirit.common;

public @interface DependsOnTsFeatures
{
  DependsOnTsFeature[] value();
}
