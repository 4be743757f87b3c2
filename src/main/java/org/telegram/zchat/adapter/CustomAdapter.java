package org.telegram.zchat.adapter;

/**
 * NewGroups keeps a field of this type and never fills it.
 */
public class CustomAdapter {
}
