/*
 * Settings are sets of strings keyed by name; persisting them is a separate call, and file lookup
 * is split into reading and writing per bundle.
 */
package com.ti.common.core.internal;

import java.io.File;
import java.util.Set;

import org.osgi.framework.Bundle;

public interface IIDESettings {

    Set<String> getSetting(String key);

    void setSetting(String key, Set<String> value);

    void persistSettings();

    IPendingIDESettingsChange newPendingSettingsChange();

    boolean hasP2ProfileChanged();

    File findFile_forReading(String fileName, Bundle bundle);

    File getFile_forWriting(String fileName, Bundle bundle);

}
