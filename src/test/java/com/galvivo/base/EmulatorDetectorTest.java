/*
 * Checks the emulator check on one context in three states. A default Robolectric device gives
 * null. An installed package from the known list gives that emulator's name with cause "package="
 * plus the package name. A build whose hardware is "ranchu" is reported as the Android Emulator.
 */
package com.galvivo.base;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.pm.PackageInfo;


import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBuild;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {

    @Test
    public void findsEmulatorByBuildOrPackage() {
        Context context = RuntimeEnvironment.getApplication();
        // The default Robolectric build with no extra packages reports no emulator.
        assertNull(new EmulatorDetector(context).checkEmulator());

        PackageInfo nox = new PackageInfo();
        nox.packageName = "com.bignox.app";
        shadowOf(context.getPackageManager()).installPackage(nox);
        EmulatorDetector.Emulator byPackage = new EmulatorDetector(context).checkEmulator();
        assertEquals("Nox", byPackage.getEmulatorName());
        assertEquals("package=com.bignox.app", byPackage.getCause());

        // The package is still installed, yet the name reported is the one for the build's
        // hardware, so the build check's result is the one returned here.
        ShadowBuild.setHardware("ranchu");
        assertEquals("Android Emulator", new EmulatorDetector(context).checkEmulator().getEmulatorName());
    }
}
