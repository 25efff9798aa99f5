/*
 * Empty type with no fields; an instance conveys meaning only through its class.
 */
package me.galnetra.android.longscreenshot.entity;

public class WidthNotmatchMessage {
}
