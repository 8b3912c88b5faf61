/*
 * Constant names are the server_action strings themselves, written with name() and read back with
 * valueOf in RecordItemElem.
 */
package com.calnotro.tessar.model;

/**
 * 记录类型，对应 server_action
 */
public enum EventActionType {
    setup,
    session,
    page,
    net,
    exception,
    routing,
    event
}
