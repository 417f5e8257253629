// Stand-in for the phone's NFC-V radio: a Robolectric shadow of android.nfc.tech.NfcV that hands each command to the flow meter stand-in.
package standin;

import android.nfc.Tag;
import android.nfc.tech.NfcV;

import java.io.IOException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowBasicTagTechnology;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

@Implements(NfcV.class)
public class ShadowNfcV extends ShadowBasicTagTechnology {

    /** The meter whose tag the phone sees; null while there is none. */
    private static volatile FlowMeter meter;

    /** The technology number of NFC-V in a Tag. */
    static final int NFC_V = 5;

    public static void setMeter(FlowMeter flowMeter) {
        meter = flowMeter;
    }

    private static boolean tagInField() {
        FlowMeter current = meter;
        return current != null && current.isInField();
    }

    @Implementation
    protected static NfcV get(Tag tag) {
        if (!tag.hasTech(NFC_V)) return null;
        return ReflectionHelpers.callConstructor(NfcV.class, ClassParameter.from(Tag.class, tag));
    }

    @Override
    @Implementation
    protected void connect() throws IOException {
        if (!tagInField()) throw new IOException("Tag was lost.");
        super.connect();
    }

    /** As on a phone, a connection to a tag that left the field is no longer there. */
    @Override
    @Implementation
    protected boolean isConnected() {
        return super.isConnected() && tagInField();
    }

    @Implementation
    protected byte[] transceive(byte[] data) throws IOException {
        if (!super.isConnected()) throw new IllegalStateException("Call connect() first!");
        FlowMeter current = meter;
        if (current == null) throw new IOException("Tag was lost.");
        return current.transceive(data);
    }
}
