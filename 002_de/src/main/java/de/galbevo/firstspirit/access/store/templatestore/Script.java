package de.galbevo.firstspirit.access.store.templatestore;

import de.galbevo.firstspirit.access.project.TemplateSet;
import de.galbevo.firstspirit.access.script.Executable;
import de.galbevo.firstspirit.access.store.IDProvider;
import de.galbevo.firstspirit.access.store.PackagePoolItem;
import de.galbevo.firstspirit.access.store.Referenceable;

/**
 * Represents a script within the template store.
 */
public interface Script extends Referenceable, GomSourceProvider, ChannelSourceProvider, PackagePoolItem, TemplateStoreElement, RulesetContainer
{
   /**
    * Plain int codes for getType and setType. Since they are ints, setType accepts any value, and
    * only 0 to 4 are defined here.
    */
   final int TEMPLATE             = 0;
   final int MENUE                = 1;
   final int CONTEXT_MENUE        = 2;
   /**
    * Deprecated, but the value 3 is still taken by this constant.
    */
   @Deprecated
   final int UNINTERPRETED        = 3;
   final int MENUE_AND_HOMEPAGE   = 4;

   /**
    * Scripts use the generic TEMPLATESTORE UID type.
    */
   final static IDProvider.UidType UID_TYPE = IDProvider.UidType.TEMPLATESTORE;

   /**
    * Returns the name of this script.
    */
   @Override
   String getName();

   /**
    * Sets the name of this script.
    */
   void setName( final String name );

   /**
    * Returns the description of this script.
    */
   String getDescription();

   /**
    * Sets the description of this script.
    */
   void setDescription( final String description );

   /**
    * Returns the comment of this script.
    */
   String getComment();

   /**
    * Sets the comment of this script.
    */
   void setComment( final String comment );

   /**
    * Returns the type of this script, one of the type constants of this interface.
    */
   int getType();

   /**
    * Sets the type of this script, one of the type constants of this interface.
    */
   void setType( final int type );

   /**
    * Determines if this script is always active.
    */
   boolean isAlwaysActive();

   /**
    * Sets whether or not this script is always active.
    *
    * @see #isAlwaysActive()
    */
   void setAlwaysActive( final boolean alwaysActive );

   /**
    * Returns the view script of this Script element.
    *
    * @return the view script as a single String object
    */
   String getViewScript();

   /**
    * Returns the view script represented as an {@link Executable}.
    */
   Executable getViewScriptExecutable();

   /**
    * Sets the view script of this Script element.
    */
   void setViewScript( final String script );

   /**
    * Returns the executable of this script for the given templateset.
    */
   Executable getExecutable( final TemplateSet templateSet );

   /**
    * Redeclared from IDProvider. Implementations are expected to return UID_TYPE.
    */
   @Override
   IDProvider.UidType getUidType();
}
