package com.valrotor.core;

public class CoreStateManager {

    static {
        System.loadLibrary("core");
    }

    public static native int getEcoreState();

    public static native void setDefaultInterface(String path);
    /**
     * Use this method to start lima core with ecore core.
     */
    public static native int ecoreStart(String IP, String HOSTNAME, String Username, String subdomain,
                                        String password, boolean fresh, String castingPath);

    /**
     * Use this method to suspend lima core with ecore core.
     */
   public static native int ecoreSuspend(String tag);

    /**
     * Use this method to resume lima core with ecore core.
     */
   public static native  int ecoreResume(String tag);

    /**
     * Use this method to stop lima core with ecore core.
     */
  public static native int ecoreStop();

}
