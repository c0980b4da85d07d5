/*
 * Categories that tag tuning entries; each one maps to an icon and a color.
 */
package com.evtato.ui

enum class TuningEntryKind {
    STANDARD, CURRENT, FAVORITE, RECENT, CUSTOM, BUILTIN
}
