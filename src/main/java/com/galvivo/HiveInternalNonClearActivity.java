/*
 * A subclass of HiveInternalActivity that adds no members of its own.
 */
package com.galvivo;

public class HiveInternalNonClearActivity extends HiveInternalActivity {
}
