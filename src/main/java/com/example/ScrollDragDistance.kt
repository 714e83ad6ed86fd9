/*
 * Holds one mutable pixel count, zero unless given, updated in place.
 */
package com.example

internal class ScrollDragDistance(var pixels: Float = 0f)
