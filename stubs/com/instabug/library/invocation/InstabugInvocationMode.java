package com.instabug.library.invocation;

// Stand-in for Instabug 4.x InstabugInvocationMode: what an invocation opens.
public enum InstabugInvocationMode {
    PROMPT_OPTION, NEW_CHAT, CHATS_LIST
}
