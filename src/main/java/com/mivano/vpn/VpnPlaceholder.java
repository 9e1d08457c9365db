/*
 * Declares an empty abstract class with no fields, constructors or methods.
 */
package com.mivano.vpn;

public abstract class VpnPlaceholder {
}
