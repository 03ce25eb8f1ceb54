/*
 * System message subtype with no fields of its own beyond MessageSystem.
 */
package com.yx.flybox.model;

public class MessageInvite extends MessageSystem{
}
