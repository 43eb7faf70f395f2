package org.openintents.distribution;

import android.app.Activity;

/**
 * Base class of the app's screens; they use only the plain Activity API.
 */
public abstract class DistributionLibraryActionBarActivity extends Activity {
}
