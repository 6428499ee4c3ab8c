package com.ti.common.core.internal;

/**
 * A pending change of IDE settings, returned by {@link IIDESettings#newPendingSettingsChange()}.
 */
public interface IPendingIDESettingsChange {

}
