package com.ixdedor.util;

/** 
 * Constant values needed from the manifest file.
 * This needs to be placed in this source whenever an Activity needs access to resources from the manifest file. 
 */
public final class Manifest
{
   public static final class permission
   {
     /**
      * This must equal the permission name declared in the application manifest.
      */
     public static final String C2D_MESSAGE = "com.melvavan.android.permission.C2D_MESSAGE";
   }
}
