package com.larvalabs.tactics;

import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.internal.DefaultManifestFactory;
import org.robolectric.internal.ManifestFactory;

import java.util.Properties;

/**
 * Runs a test as the lite build: with lite/AndroidManifest.xml and the resources that aapt packed
 * with it (lite_merged_manifest and lite_resource_apk in test_config.properties).
 */
public class LiteTestRunner extends RobolectricTestRunner {

    public LiteTestRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected ManifestFactory getManifestFactory(Config config) {
        Properties build = getBuildSystemApiProperties();
        Properties lite = new Properties();
        lite.setProperty("android_merged_manifest", build.getProperty("lite_merged_manifest"));
        lite.setProperty("android_resource_apk", build.getProperty("lite_resource_apk"));
        return new DefaultManifestFactory(lite);
    }
}
