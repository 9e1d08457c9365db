// Device stand-in: the tun interface that VpnService.Builder.establish() opens on a device. The
// host (Robolectric) has no tun driver and returns null; this shadow hands back a descriptor on a
// temporary file instead, so the service and the engine stand-in run as they would on a device.
package com.mivano.stubs.vpn;

import android.net.VpnService;
import android.os.ParcelFileDescriptor;
import java.io.File;
import java.io.IOException;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
  @Implementation
  protected ParcelFileDescriptor establish() throws IOException {
    // A plain temporary file replaces the tun device, so no traffic is routed through it.
    File tun = File.createTempFile("tun", ".dev");
    tun.deleteOnExit();
    return ParcelFileDescriptor.open(tun, ParcelFileDescriptor.MODE_READ_WRITE);
  }
}
