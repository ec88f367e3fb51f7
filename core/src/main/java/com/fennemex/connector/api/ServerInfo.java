/*
 * Carries the version string a FenneMex info response reports.
 */
package com.fennemex.connector.api;

public record ServerInfo(String serverVersion) {}
