package com.dalriLio;

/**
 * Marks a component that reports cache status changes. It declares nothing: nothing calls
 * through it.
 */
public interface StatusListener {
}
