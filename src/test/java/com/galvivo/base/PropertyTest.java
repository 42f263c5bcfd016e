/*
 * Checks the settings files. A Property's file is named from the current zone's value plus its own
 * name, unless the zone is ignored. Autosave writes each change at once, while otherwise a value
 * lives only in memory until writeProperties. Deleting the file drops the in-memory values too.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.galvivo.Configuration;
import com.galvivo.example.FreshAppRunner;

import java.io.File;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RuntimeEnvironment;

/** The SDK's settings files: one per zone unless the zone is ignored, written on change with autosave, deleted on demand. */
@RunWith(FreshAppRunner.class)
public class PropertyTest {
    private Application app;

    @Before
    public void start() {
        app = RuntimeEnvironment.getApplication();
        Configuration.setContext(app);
    }

    @Test
    public void eachZoneHasItsOwnFileUnlessTheZoneIsIgnored() {
        Property shared = new Property("shared.prop");
        // The zone is ignored before any zone is set, so this object reads and writes the same
        // values in every zone.
        shared.setIgnoreZone(true);
        Configuration.setZone(Configuration.ZoneType.SANDBOX);
        Property.getInstance().setValue("k", "sandbox value");
        // Only the shared instance is written here; shared's value is kept in memory.
        Property.getInstance().writeProperties();
        shared.setValue("k", "any zone");

        Configuration.setZone(Configuration.ZoneType.REAL);
        // In the real zone the shared instance has no k, while the ignored-zone object still gives
        // its value.
        assertNull(Property.getInstance().getValue("k"));
        assertEquals("any zone", shared.getValue("k"));
        Configuration.setZone(Configuration.ZoneType.SANDBOX);
        assertEquals("sandbox value", Property.getInstance().getValue("k"));
        // The sandbox file is named from the zone value plus the instance's name, here
        // "sandbox.hive.prop".
        assertTrue(file("sandbox.hive.prop").exists());
    }

    @Test
    public void withAutosaveEachChangeIsWrittenAtOnce() {
        Property saved = new Property("saved.prop");
        saved.setIsAutosave(true);
        Property unsaved = new Property("unsaved.prop");

        saved.setValue("k", "v");
        unsaved.setValue("k", "v");

        // Fresh objects read from disk. The autosaved value is found there; the other was only
        // held in memory.
        assertEquals("v", new Property("saved.prop").getValue("k"));
        assertNull(new Property("unsaved.prop").getValue("k"));
    }

    @Test
    public void deletingTheFileForgetsItsValues() {
        Property property = new Property("gone.prop");
        property.setValue("k", "v");
        property.writeProperties();

        // Deletion removes the zone-named file and also forgets the values held in memory.
        property.deletePropertyFile();

        assertFalse(file(Configuration.getZone().getValue() + ".gone.prop").exists());
        assertNull(property.getValue("k"));
    }

    private File file(String name) {
        return new File(app.getFilesDir(), name);
    }
}
