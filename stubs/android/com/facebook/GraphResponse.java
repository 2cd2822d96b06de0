/*
 * Stand-in for the Facebook SDK's GraphResponse: passed to the request callback alongside the
 * answered object (the callers read only the object).
 */
package com.facebook;

/**
 * The response of one Graph request.
 */
public class GraphResponse {
	GraphResponse() {
	}
}
