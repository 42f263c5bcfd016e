package com.galvivo;

/**
 * The permission-view API under the name the engine bridge uses: the same categories, data
 * classes and listener as PermissionView, whose members it inherits.
 */
public class Permission extends PermissionView {
}
