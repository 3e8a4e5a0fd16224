package com.daldalia.linghang.util;

/**
 * Marks the start of a connection attempt; the app only creates it.
 */
public class AppState {
}
