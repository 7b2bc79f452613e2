/*
 * Names eight endpoint kinds: four transports, each paired with an Auth-prefixed variant.
 */
package com.selmevik.workflow.core.execution.options.legalexport;

public enum EndpointType {
    HTTP,
    HTTPS,
    TCP,
    NamedPipe,
    AuthHTTP,
    AuthHTTPS,
    AuthTCP,
    AuthNamedPipe
}
