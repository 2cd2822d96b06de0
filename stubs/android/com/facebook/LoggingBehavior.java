/*
 * Stand-in for the Facebook SDK's LoggingBehavior: the kinds of SDK work that can be logged.
 */
package com.facebook;

/**
 * REQUESTS logs each Graph request the SDK runs.
 */
public enum LoggingBehavior {
	REQUESTS
}
