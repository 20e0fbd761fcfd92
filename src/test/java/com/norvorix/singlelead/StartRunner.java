package com.norvorix.singlelead;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.junit.runners.model.FrameworkMethod;
import org.junit.runners.model.InitializationError;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * RobolectricTestRunner that reports @GraphicsMode(NATIVE) tests as skipped, before any sandbox is built, where
 * Robolectric's native graphics library does not exist (nativeruntime-dist-compat 1.0.19: linux x86_64 only),
 * and runs @OnlyWithoutNativeGraphics tests only there (LEGACY fall-backs).
 */
public class StartRunner extends RobolectricTestRunner {
    @Retention(RetentionPolicy.RUNTIME)
    @Target(ElementType.METHOD)
    public @interface OnlyWithoutNativeGraphics {}

    public StartRunner(Class<?> testClass) throws InitializationError {
        super(testClass);
    }

    @Override
    protected boolean isIgnored(FrameworkMethod child) {
        if (super.isIgnored(child)) return true;
        boolean available = Screenshots.nativeGraphicsAvailable();
        if (child.getAnnotation(OnlyWithoutNativeGraphics.class) != null) return available;
        GraphicsMode g = child.getAnnotation(GraphicsMode.class);
        if (g == null) g = getTestClass().getJavaClass().getAnnotation(GraphicsMode.class);
        return g != null && g.value() == GraphicsMode.Mode.NATIVE && !available;
    }
}
