/*
 * Keeps Robolectric's default Android instrumentation and adds one rule: the
 * net.sf.sevenzipjbinding package is not acquired, so its classes load once from the normal class
 * loader instead of once per sandbox.
 */
package unnamed;

import org.robolectric.config.AndroidConfigurer;
import org.robolectric.internal.bytecode.InstrumentationConfiguration;
import org.robolectric.internal.bytecode.Interceptors;
import org.robolectric.internal.bytecode.ShadowProviders;

/**
 * Robolectric picks this up through META-INF/services for every test class. It keeps
 * 7-Zip-JBinding out of the sandboxes: its native library holds process-wide (STB_GNU_UNIQUE)
 * caches of Java classes, so one copy of its classes must serve every sandbox of a run.
 */
public class SevenZipConfigurer extends AndroidConfigurer {
  public SevenZipConfigurer(ShadowProviders shadowProviders) {
    super(shadowProviders);
  }

  @Override
  public void configure(InstrumentationConfiguration.Builder builder, Interceptors interceptors) {
    // The defaults are applied first and the exclusion is added on top, so every other package is
    // still instrumented as usual.
    super.configure(builder, interceptors);
    builder.doNotAcquirePackage("net.sf.sevenzipjbinding");
  }
}
