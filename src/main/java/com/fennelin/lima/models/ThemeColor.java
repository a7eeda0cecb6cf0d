/*
 * Fixed set of eight named color theme constants, in declaration order.
 */
package com.fennelin.lima.models;

public enum ThemeColor {
	EARLY_BIRD,
	BLACK,
	PINK,
	ORANGE,
	YELLOW,
	BLUE,
	PURPLE,
	GREEN
}
