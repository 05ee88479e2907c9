/*
 * The HTTP verbs a Request can carry.
 */
package com.solnelix.runningman.service.http;

public enum Method {
	GET, HEAD, POST
}
