// Robolectric shadow of IsoDep (registered in robolectric.properties): keeps ShadowIsoDep's connect,
// timeout and close fakes and hands each transceive to the stand-in card behind the tag.
package org.alnovel.mobile.stubs;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowIsoDep;

@Implements(IsoDep.class)
public class ShadowCardIsoDep extends ShadowIsoDep {

    @RealObject
    private IsoDep realIsoDep;

    @Override
    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!isConnected()) {
            throw new IllegalStateException("Call connect() first!");
        }
        return DESFireCardStub.transceive(realIsoDep.getTag(), data);
    }
}
