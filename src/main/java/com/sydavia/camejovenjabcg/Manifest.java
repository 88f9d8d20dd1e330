package com.sydavia.camejovenjabcg;

/**
 * Holds the C2D_MESSAGE permission name of this app package.
 */
public final class Manifest {
  public static final class permission {
    /**
     * Must match the package name for the messaging permission to apply to this app.
     */
    public static final String C2D_MESSAGE="com.sydavia.camejovenjabcg.permission.C2D_MESSAGE";
  }
  
}
