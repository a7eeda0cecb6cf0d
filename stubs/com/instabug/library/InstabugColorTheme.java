package com.instabug.library;

// Stand-in for Instabug 4.x InstabugColorTheme.
public enum InstabugColorTheme {
    InstabugColorThemeLight, InstabugColorThemeDark
}
