package de.galbevo.firstspirit.access;

/**
 * This interface marks all members of the access-API (and API-related packages) as 'public'
 * (the interface methods of this library are not considered to be part of the API).
 * The concept like this is appicable, because regardless of the class-visibility-modifier
 * (but accessibility can be restricted!) the visibility of inherited members can be upgraded
 * to `public`.
 */
public interface Public
{

}
