/*
 * Replacement of the host program's proxy API (com.ti.et.education.commproxy): only the members
 * that NavNetCommProxy calls or overrides.
 */
package com.ti.et.education.commproxy;

/**
 * An input event that a caller sends to a node.
 */
public interface IEvent {
}
