package com.instabug.library.invocation;

// Stand-in for Instabug 4.x InstabugInvocationEvent: the gesture that invokes it (NONE: only Instabug.invoke()).
public enum InstabugInvocationEvent {
    NONE
}
