/*
 * Carries no fields, so only its type tells a receiver anything.
 */
package com.fennelin.lima.events;

public class EmptyEvent {
}
