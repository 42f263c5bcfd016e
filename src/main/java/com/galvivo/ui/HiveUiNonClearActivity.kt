package com.galvivo.ui

/**
 * The HiveUiActivity that `HiveUiActivity.launch` picks when the intent sets
 * IS_HIVE_UI_NOT_CLEAR_BACKGROUND; its manifest entry gives it its own theme.
 */
class HiveUiNonClearActivity : HiveUiActivity()
