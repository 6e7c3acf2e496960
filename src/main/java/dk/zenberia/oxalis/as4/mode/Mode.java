package dk.zenberia.oxalis.as4.mode;

import com.google.inject.Inject;
import com.google.inject.Singleton;
import com.typesafe.config.Config;

/**
 * Whether this access point runs in Nemhandel e-Delivery mode (setting nemhandel.edelivery.enabled),
 * where documents carry a data-layer signature.
 */
@Singleton
public class Mode {
    private final boolean nemhandelEdeliveryMode;

    @Inject
    public Mode(Config config) {
        this.nemhandelEdeliveryMode = config.getBoolean("nemhandel.edelivery.enabled");
    }

    public boolean isNemhandelEdeliveryMode() {
        return nemhandelEdeliveryMode;
    }
}
